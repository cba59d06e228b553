/*
 * Robolectric tests that drive MainActivity's update cycle against a local HTTP server: a version
 * check, a download into files/updates, an install through PackageInstaller sessions, the answers
 * the installer broadcasts, the relaunch alarm and the timed retries. Each test writes the APK
 * bytes first, then calls serve before starting the app, because the server computes the
 * manifest's size and hash from the file as it is at that moment. The main looper is paused, so
 * the tests move time on with idle, idleFor and runOneTask. The sessions list, filled by a
 * callback registered in start, counts the install attempts.
 */
package com.renbedor.hub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * Contents of the served APK; the download test compares the saved file byte for byte with
     * this.
     */
    private static final byte[] BUILD = "HUB 2.2.0".getBytes(StandardCharsets.US_ASCII);
    private final Application context = Launch.context();
    /**
     * The port of this base address is where serve listens, so the app's own requests reach the
     * test server.
     */
    private final String base = context.getString(R.string.hub_remote_base);
    /**
     * Session ids in creation order; its size is how the tests count install attempts.
     */
    private final List<Integer> sessions = new ArrayList<>();
    private File apk;
    private HttpServer server;

    /**
     * Runs before each test, so every test starts with a fresh file holding BUILD.
     */
    @Before public void apkToServe() throws Exception {
        apk = File.createTempFile("HUB", ".apk");
        Files.write(apk.toPath(), BUILD);
    }

    /** Starts the app as the launcher does, noting each install session it creates. */
    private MainActivity start() {
        MainActivity activity = Launch.start();
        // The callback runs on a main-looper Handler, so onCreated is recorded only after the
        // looper is idled.
        activity.getPackageManager().getPackageInstaller().registerSessionCallback(
                new PackageInstaller.SessionCallback() {
                    @Override public void onCreated(int sessionId) { sessions.add(sessionId); }
                    @Override public void onBadgingChanged(int sessionId) { }
                    @Override public void onActiveChanged(int sessionId, boolean active) { }
                    @Override public void onProgressChanged(int sessionId, float progress) { }
                    @Override public void onFinished(int sessionId, boolean success) { }
                }, new Handler(getMainLooper()));
        return activity;
    }

    @After public void stopServer() {
        if (server != null) server.stop(0);
        apk.delete();
    }

    private void serve(String version, long versionCode) throws Exception {
        // Size and hash are fixed here from the current file, while each download rereads it;
        // rewriting apk after this call makes the download disagree with the manifest.
        server = UpdateServer.start(Uri.parse(base).getPort(), apk, version, versionCode);
    }

    /** Starts the app and lets its first check run to its end; what the check posts waits. */
    private MainActivity startAndCheck() throws Exception {
        MainActivity activity = start();
        // Advances the paused main looper by 15 seconds so the app's delayed start-up work can
        // run; awaitCheck then waits for the check itself.
        idle(Duration.ofSeconds(15));
        Launch.awaitCheck(activity);
        return activity;
    }

    private static void idle(Duration duration) {
        shadowOf(getMainLooper()).idleFor(duration);
    }

    /**
     * The answer the system sends to the session's status receiver. Robolectric itself answers
     * each commit once with no status, which resultReceiver takes as a failure; this plays the
     * system's real answer after it.
     */
    private void installerAnswers(int status, Intent confirm) {
        // Scoped to the app's own package; the status and the optional confirmation intent travel
        // as the extras the receiver reads.
        context.sendBroadcast(new Intent("com.example.hub.INSTALL_RESULT").setPackage(context.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        // The broadcast is delivered on the main looper, so it must be idled before any state is
        // asserted.
        shadowOf(getMainLooper()).idle();
    }

    private static ShadowAlarmManager alarms(MainActivity activity) {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    /** A downloaded build that is installed at once: the page is on the home page. */
    private MainActivity installing() throws Exception {
        serve("2.2.0", 2002000);
        MainActivity activity = startAndCheck();
        assertEquals("ready", Launch.state(activity));
        // The install itself: the relaunch alarm is armed before the session is committed.
        shadowOf(getMainLooper()).runOneTask();
        assertEquals("installing", Launch.state(activity));
        assertNotNull(alarms(activity).peekNextScheduledAlarm());
        // Lets the commit run, creating exactly one session.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, sessions.size());
        return activity;
    }

    @Test public void newerVersionIsDownloadedAndInstalledOnHomePage() throws Exception {
        installing();
        // The saved name carries the versionCode from the manifest: 2002000 gives HUB-2002000.apk.
        File downloaded = new File(context.getFilesDir(), "updates/HUB-2002000.apk");
        assertTrue(Arrays.equals(BUILD, Files.readAllBytes(downloaded.toPath())));
    }

    @Test public void successSetsRelaunchAlarmAndEndsTheCycle() throws Exception {
        MainActivity activity = installing();
        installerAnswers(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("success", Launch.state(activity));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(activity).peekNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Measured against the wall clock after arming, so the window tolerates elapsed time:
        // armed at T with trigger T+20000 and read at T+300 gives 19700.
        long delay = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(delay > 19_000 && delay <= 20_000);
        // Three minutes later there is still one session, so success starts no further install.
        idle(Duration.ofMinutes(3));
        assertEquals(1, sessions.size());
    }

    @Test public void failureCancelsAlarmAndRetriesAfterTwoMinutes() throws Exception {
        MainActivity activity = installing();
        installerAnswers(PackageInstaller.STATUS_FAILURE, null);
        assertEquals("error", Launch.state(activity));
        assertNull(alarms(activity).peekNextScheduledAlarm());
        // The retry fires at exactly two minutes: none after 119 s, a second session after the
        // 120th.
        idle(Duration.ofSeconds(119));
        assertEquals(1, sessions.size());
        idle(Duration.ofSeconds(1));
        assertEquals(2, sessions.size());
    }

    @Test public void confirmationIsHeldDuringBlackout() throws Exception {
        MainActivity activity = installing();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Launch.bridge(activity).setBlackout(true);
        // Idled and cleared before the answer so that activities started earlier are not mistaken
        // for the confirmation.
        shadowOf(getMainLooper()).idle();
        shadowOf(context).clearNextStartedActivities();
        installerAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals("pending", Launch.state(activity));
        // While the blackout is on, the confirmation is held and nothing is started.
        assertNull(shadowOf(context).getNextStartedActivity());

        Launch.bridge(activity).setBlackout(false);
        // Lifting the blackout releases the held intent, which is then started.
        shadowOf(getMainLooper()).idle();
        assertEquals("confirm", Launch.state(activity));
        assertEquals(confirm.getAction(), shadowOf(context).getNextStartedActivity().getAction());
    }

    @Test public void confirmationKeepsItsSessionWhenTheAppResumes() throws Exception {
        MainActivity activity = installing();
        installerAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        assertEquals("confirm", Launch.state(activity));
        // No relaunch alarm stays armed while the user has still to confirm.
        assertNull(alarms(activity).peekNextScheduledAlarm());
        // Pause and resume go through the system instrumentation, as a real return to the app
        // would; resuming must not open a second session.
        Instrumentation system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        system.callActivityOnPause(activity);
        system.callActivityOnResume(activity);
        idle(Duration.ofMinutes(3));
        assertEquals(1, sessions.size());
    }

    @Test public void updateNowInstallsAwayFromHomePage() throws Exception {
        serve("2.2.0", 2002000);
        MainActivity activity = start();
        // Away from the home page the downloaded build waits in pending instead of installing.
        Launch.webView(activity).loadUrl(base + "/mapa.html");
        idle(Duration.ofSeconds(15));
        Launch.awaitCheck(activity);
        shadowOf(getMainLooper()).idle();
        assertEquals("pending", Launch.state(activity));
        assertTrue(sessions.isEmpty());

        // The bridge call starts the install without returning to the home page.
        Launch.bridge(activity).updateNow();
        Launch.awaitCheck(activity);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, sessions.size());
    }

    @Test public void downloadFoundAtStartIsResumed() throws Exception {
        File updates = new File(context.getFilesDir(), "updates");
        updates.mkdirs();
        // Two complete builds and one partial download; with no server running, start-up installs
        // one of them and leaves only HUB-2002000.apk in the folder.
        for (String name : new String[] { "HUB-2002000.apk", "HUB-2000500.apk", "HUB-2003000.apk.part" }) {
            Files.write(new File(updates, name).toPath(), BUILD);
        }
        start();
        idle(Duration.ofSeconds(3));
        assertEquals(1, sessions.size());
        assertEquals(Arrays.asList("HUB-2002000.apk"), Arrays.asList(updates.list()));
    }

    @Test public void badManifestIsErrorAndEqualVersionIsUpToDate() throws Exception {
        // A version with two parts instead of three is rejected as an error.
        serve("2.2", 2002000);
        MainActivity activity = startAndCheck();
        assertEquals("error", Launch.state(activity));
        // Stopped first so the new server can bind the same port.
        server.stop(0);
        serve("2.1.0", 2001000);
        // Five minutes brings the next scheduled check, which reads the new manifest.
        idle(Duration.ofMinutes(5));
        Launch.awaitCheck(activity);
        assertEquals("uptodate", Launch.state(activity));
        // An up-to-date result leaves no file behind in updates.
        assertEquals(0, new File(context.getFilesDir(), "updates").list().length);
    }

    @Test public void wrongSizeOrHashIsErrorRetriedInFiveMinutes() throws Exception {
        serve("2.2.0", 2002000);
        // Longer than BUILD, so the size check fails first and the message begins with "Tamaño".
        Files.write(apk.toPath(), "HUB 2.2.0 changed".getBytes(StandardCharsets.US_ASCII));
        MainActivity activity = startAndCheck();
        assertEquals("error", Launch.state(activity));
        assertTrue(new JSONObject(Launch.bridge(activity).updateStatus()).getString("message").startsWith("Tamaño"));

        // Same length as BUILD (9 bytes), so the size matches and only the hash differs; the bad
        // file is then removed.
        Files.write(apk.toPath(), "HUB 2.2.1".getBytes(StandardCharsets.US_ASCII));
        idle(Duration.ofMinutes(5));
        Launch.awaitCheck(activity);
        assertEquals("SHA-256 no coincide", new JSONObject(Launch.bridge(activity).updateStatus()).getString("message"));
        assertFalse(new File(context.getFilesDir(), "updates/HUB-2002000.apk").exists());

        // Restored to the bytes the manifest was computed from, so the next check reaches ready.
        Files.write(apk.toPath(), BUILD);
        idle(Duration.ofMinutes(5));
        Launch.awaitCheck(activity);
        assertEquals("ready", Launch.state(activity));
    }
}
