/*
 * Checks MainActivity's start-up wiring through Launch: the home URL, JavaScript, the bridge and
 * an install-result receiver. It also covers the display profile, the blackout cover, relaunch on
 * boot or package replacement, device-owner lock task and the device admin's manifest entry. Each
 * test starts its own activity, and the profile test starts a second one to compare the
 * installation code.
 */
package com.renbedor.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application context = Launch.context();
    /**
     * The same resource onCreate builds the home URL from.
     */
    private final String base = context.getString(R.string.hub_remote_base);

    /** Also what the README's start command prints: the loaded URL, the update status, the profile. */
    @Test public void launcherStartsHomePageWithBridgeAndUpdates() throws Exception {
        MainActivity activity = Launch.start();
        WebView webView = Launch.webView(activity);
        assertEquals(base + "/", webView.getUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(Launch.bridge(activity));
        // Set when any receiver on the application has exactly one action ending in
        // .INSTALL_RESULT.
        boolean receiver = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            receiver |= filter.countActions() == 1 && filter.getAction(0).endsWith(".INSTALL_RESULT");
        }
        assertTrue(receiver);

        // Runs main-looper work scheduled within 15 s of virtual time. awaitCheck then waits until
        // the status has left "checking" and "downloading", so the printed status is settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Launch.awaitCheck(activity);
        System.out.println("URL: " + webView.getUrl());
        System.out.println("Update: " + Launch.bridge(activity).updateStatus());
        System.out.println("Device: " + Launch.bridge(activity).deviceProfile());
    }

    @Test public void bridgeReturnsDeviceProfileWithBestModeAndHdr() throws Exception {
        Display display = ShadowDisplay.getDefaultDisplay();
        Display.Mode current = display.getMode();
        int width = current.getPhysicalWidth(), height = current.getPhysicalHeight();
        // Supported modes are the current one, the same size at 120 Hz, and twice the size at 144
        // Hz. The expected answer is 120 for both the reported maximum and the window's preferred
        // rate, so the 144 Hz mode is not chosen.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current,
                new Display.Mode(2, width, height, 120f), new Display.Mode(3, width * 2, height * 2, 144f));
        // HDR10 is the only type listed, so hdrFormats must hold exactly that one name.
        shadowOf(display).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f,
                Display.HdrCapabilities.HDR_TYPE_HDR10, 99);
        MainActivity activity = Launch.start();

        JSONObject profile = new JSONObject(Launch.bridge(activity).deviceProfile());
        // "HUB-" followed by 36 lower-case hex digits and hyphens.
        assertTrue(profile.getString("installationCode").matches("HUB-[0-9a-f-]{36}"));
        assertEquals(120.0, profile.getDouble("maxHz"), 0.01);
        assertEquals(120f, activity.getWindow().getAttributes().preferredRefreshRate, 0.01f);
        assertEquals("[\"HDR10\"]", profile.getJSONArray("hdrFormats").toString());
        assertTrue(profile.getBoolean("hdrRequested"));
        // The code is kept for the installation, so the next start reports the same one.
        assertEquals(profile.getString("installationCode"), new JSONObject(
                Launch.bridge(Launch.start()).deviceProfile()).getString("installationCode"));
    }

    @Test public void blackoutCoversPageThenRestores() {
        MainActivity activity = Launch.start();
        ViewGroup root = (ViewGroup) Launch.webView(activity).getParent();
        // The bridge posts to the UI thread, so nothing changes until the looper is idled.
        Launch.bridge(activity).setBlackout(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isBlackout());
        // The cover is the last child, drawn above the WebView, and it must fill the root's width.
        View cover = root.getChildAt(root.getChildCount() - 1);
        assertEquals(context.getString(R.string.hub_blackout_content_description), cover.getContentDescription());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, cover.getLayoutParams().width);

        Launch.bridge(activity).setBlackout(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isBlackout());
        // Only the WebView remains, so the cover was removed and nothing else was added.
        assertEquals(1, root.getChildCount());
        assertEquals(context.getString(R.string.hub_blackout_restored), ShadowToast.getTextOfLatestToast());
    }

    @Test public void relaunchesAfterBootOrReplaceOnly() {
        // getNextStartedActivity consumes what it returns, so each action is checked against its
        // own start. NEW_TASK is needed because the start comes from a receiver, not from an
        // activity.
        for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
            context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(context).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // Called directly, so the receiver's manifest filter plays no part. The receiver's own
        // code must ignore this action.
        new RelaunchReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test public void deviceOwnerKeepsLockTaskToThisPackage() {
        ComponentName admin = new ComponentName(context, HubDeviceAdmin.class);
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        // Makes the app device owner before start, so onCreate takes the lock-task branch.
        shadowOf(dpm).setDeviceOwner(admin);
        MainActivity activity = Launch.start();
        // The list holds this package alone, and the activity is in lock task right after start.
        assertArrayEquals(new String[] { context.getPackageName() }, dpm.getLockTaskPackages(admin));
        assertTrue(shadowOf(activity).isLockTask());
    }

    @Test public void deviceAdminIsRegisteredWithItsPolicies() throws Exception {
        Intent enable = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.getPackageName());
        // Finds the receiver through the same action the system uses to enable an admin.
        ResolveInfo info = context.getPackageManager()
                .queryBroadcastReceivers(enable, PackageManager.GET_META_DATA).get(0);
        assertEquals(HubDeviceAdmin.class.getName(), info.activityInfo.name);
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, info.activityInfo.permission);
        assertEquals(R.xml.device_admin, info.activityInfo.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA));
        // DeviceAdminInfo's constructor reads the device_admin metadata, so the test fails if that
        // cannot be parsed.
        assertEquals(HubDeviceAdmin.class.getName(), new DeviceAdminInfo(context, info).getComponent().getClassName());
    }
}
