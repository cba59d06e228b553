package com.renbedor.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = Launch.context();
    private final String base = context.getString(R.string.hub_remote_base);

    /** Also what the README's start command prints: the loaded URL, the update status, the profile. */
    @Test public void launcherStartsHomePageWithBridgeAndUpdates() throws Exception {
        MainActivity activity = Launch.start();
        WebView webView = Launch.webView(activity);
        assertEquals(base + "/", webView.getUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(Launch.bridge(activity));
        boolean receiver = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            receiver |= filter.countActions() == 1 && filter.getAction(0).endsWith(".INSTALL_RESULT");
        }
        assertTrue(receiver);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Launch.await(() -> !Arrays.asList("checking", "downloading").contains(Launch.state(activity)));
        System.out.println("URL: " + webView.getUrl());
        System.out.println("Update: " + Launch.bridge(activity).updateStatus());
        System.out.println("Device: " + Launch.bridge(activity).deviceProfile());
    }
}
