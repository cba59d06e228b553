package com.renbedor.hub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts MainActivity as the launcher does and reaches its WebView and bridge. */
final class Launch {
    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity start() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static WebView webView(MainActivity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(webView(activity)).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    static String state(MainActivity activity) {
        try {
            return new JSONObject(bridge(activity).updateStatus()).getString("state");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to 10 s for work on another thread; what it posts to the main looper waits too. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits for the update check that is running to end, downloads included. */
    static void awaitCheck(MainActivity activity) throws InterruptedException {
        await(() -> !Arrays.asList("checking", "downloading").contains(state(activity)));
    }
}
