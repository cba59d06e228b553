/*
 * Keeps the app current by polling a remote version.json, downloading a newer APK into private
 * storage after checking its size and SHA-256, and installing it through a PackageInstaller
 * session. Checks run on a background thread, while every install attempt, retry and relaunch is
 * posted to a main-looper handler, so the shared flags and the pending file pass from that thread
 * to the UI thread. An install waits until the WebView shows the home page, until six hours have
 * passed since the download, or until installNow forces it, and every entry point checks again for
 * the blackout reported by MainActivity. The installer's outcome comes back as a broadcast to
 * resultReceiver, which clears the pending update, asks for confirmation or schedules a retry. A
 * 20 s alarm reopens MainActivity after a successful install and is cancelled on failure or when
 * the installer asks for confirmation.
 */
package com.renbedor.hub;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Actualiza el HUB sin interacción del conductor.
 *
 * Flujo:
 *   1. Consulta version.json (sin caché).
 *   2. Si el versionCode remoto supera al instalado, descarga el APK y comprueba que
 *      coincide con el tamaño + SHA-256 del manifiesto; lo deja listo.
 *   3. Instala con PackageInstaller cuando el HUB está en la portada, cuando han pasado
 *      6 h desde la descarga o cuando se pulsa "Actualizar ahora". Nunca durante la
 *      negra horaria.
 *   4. Tras instalar, una alarma reabre la app (se cancela si la instalación falla).
 */
final class UpdateManager {
    private static final String TAG = "HubUpdate";
    /**
     * Private action for the session's result broadcast; the PendingIntent built in installApk
     * targets this package, and the receiver is registered for this action alone.
     */
    private static final String ACTION_INSTALL_RESULT = "com.example.hub.INSTALL_RESULT";
    /**
     * Subfolder of the app's files dir that holds finished "HUB-<code>.apk" files and in-progress
     * ".part" downloads.
     */
    private static final String UPDATE_DIR = "updates";

    /** Primera comprobación: poco después del arranque. */
    private static final long FIRST_CHECK_DELAY_MS = 15_000L;
    /** Comprobación periódica normal: una vez por hora (version.json es minúsculo). */
    private static final long CHECK_INTERVAL_MS = 60L * 60L * 1000L;
    /** Reintento de comprobación tras un error. */
    private static final long CHECK_RETRY_MS = 5L * 60L * 1000L;
    /** Reintento mientras se espera el momento de instalar (cada 2 min). */
    private static final long INSTALL_RETRY_MS = 2L * 60L * 1000L;

    private final Activity activity;
    private final WebView webView;
    private final String remoteBase;
    /**
     * Bound to the main looper, so checkRunnable, installRunnable, the lock-task reset and all
     * retries run on the UI thread, even when they are posted from the check thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile boolean checking = false;     // comprobación/descarga en curso
    private volatile boolean installing = false;   // instalación en curso
    private volatile boolean forceInstall = false; // no esperar a la portada (botón)
    /**
     * Wall-clock start time of the last doCheck; zero means no check has run in this process,
     * which onResume treats as due.
     */
    private volatile long lastCheck = 0;
    private long pendingSince = 0;                 // cuándo se descargó el APK pendiente
    /**
     * APK waiting to be installed, set by doCheck or loadPendingFromDisk and cleared only on
     * STATUS_SUCCESS; while it is null, tryInstallPending does nothing.
     */
    private File pendingApk = null;
    private Intent pendingConfirm = null; // confirmación postpuesta
    /**
     * True from the moment an install is launched until it fails or asks for confirmation (and
     * again on success), so that leaving the blackout re-arms the relaunch alarm the blackout
     * cancelled.
     */
    private boolean relaunchPending = false;
    /**
     * Lets destroy unregister only a receiver that registerReceiver actually registered.
     */
    private boolean receiverRegistered = false;

    /** idle | checking | downloading | ready | pending | installing | confirm | success | uptodate | error */
    private volatile String state = "idle";
    /**
     * Version string of the last valid manifest, reported by statusJson.
     */
    private volatile String remoteVersion = "";
    /**
     * Message of the latest failure, also reported; it is cleared when a check or a forced install
     * starts.
     */
    private volatile String lastError = "";

    /**
     * Both runnables are single instances, so removeCallbacks can drop a queued copy before a new
     * post, keeping at most one check and one install attempt queued.
     */
    private final Runnable checkRunnable = new Runnable() {
        @Override public void run() { checkNow(); }
    };
    private final Runnable installRunnable = new Runnable() {
        @Override public void run() { tryInstallPending(); }
    };

    /**
     * Receives the PackageInstaller result for each committed session; a missing status extra
     * counts as STATUS_FAILURE, so an unexpected broadcast lands in the failure branch.
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // La instalación pide confirmación: se muestra salvo en la negra horaria.
                // The session stays in progress until its final result, so no resume or check
                // starts a second one, and the relaunch alarm is removed so it cannot cover the
                // confirmation.
                installing = true;
                relaunchPending = false;
                cancelRelaunchAlarm();
                state = "confirm";
                // The session no longer proceeds on its own; the system's confirmation intent goes
                // to launchInstaller, which holds it back during the blackout.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) launchInstaller(confirm);
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                installing = false;
                state = "success";
                // Success ends the update cycle: the pending file is forgotten, the forced flag is
                // cleared, and the relaunch alarm is set again for 20 s from now.
                pendingApk = null;
                pendingSince = 0;
                forceInstall = false;
                relaunchPending = true;
                scheduleRelaunch();
            } else {
                // Any other status is a failure: the relaunch alarm is removed so the app is not
                // reopened for an install that did not happen, and the same pendingApk is retried
                // after INSTALL_RETRY_MS (2 min).
                installing = false;
                forceInstall = false;
                relaunchPending = false;
                cancelRelaunchAlarm();
                state = "error";
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                lastError = String.valueOf(message);
                Log.w(TAG, "Instalación falló (" + status + "): " + message);
                handler.removeCallbacks(installRunnable);
                handler.postDelayed(installRunnable, INSTALL_RETRY_MS);
            }
        }
    };

    UpdateManager(Activity activity, WebView webView, String remoteBase) {
        this.activity = activity;
        this.webView = webView;
        this.remoteBase = remoteBase;
        // The receiver is registered before loadPendingFromDisk can queue an install (3 s later),
        // so a committed session's result always has a listener; the first check follows after
        // FIRST_CHECK_DELAY_MS.
        registerReceiver();
        loadPendingFromDisk();
        handler.postDelayed(checkRunnable, FIRST_CHECK_DELAY_MS);
    }

    void onResume() {
        long now = System.currentTimeMillis();
        // When no check has run yet, or the last one started at least an hour ago, a check is
        // queued 2 s out, replacing any later one already queued.
        if (lastCheck == 0 || now - lastCheck >= CHECK_INTERVAL_MS) {
            handler.removeCallbacks(checkRunnable);
            handler.postDelayed(checkRunnable, 2_000L);
        }
        // Resume is handled like leaving the blackout; the install paths reached from here call
        // isBlackout themselves, so they postpone again if the blackout is still on.
        onBlackoutChanged(false);
    }

    void onBlackoutChanged(boolean blackout) {
        if (blackout) {
            // Durante la negra todo lo que pueda instalar (incluida la alarma del
            // relanzamiento) queda en reposo. Si había algo listo, se muestra como en
            // espera; al salir de la negra se aplica solo.
            handler.removeCallbacks(installRunnable);
            cancelRelaunchAlarm();
            // "pending" is shown only when something is actually waiting; an install already under
            // way keeps its own state.
            if (!installing && (pendingApk != null || pendingConfirm != null || relaunchPending)) {
                state = "pending";
            }
            return;
        }
        // On leaving the blackout, only the first outstanding item resumes, in this order: a saved
        // confirmation, then a downloaded APK (after 500 ms), then the relaunch alarm.
        if (pendingConfirm != null) {
            Intent confirm = pendingConfirm;
            // The field is cleared before launching so the same confirmation cannot be shown
            // twice; launchInstaller stores it again if the blackout is still on.
            pendingConfirm = null;
            launchInstaller(confirm);
        } else if (pendingApk != null && pendingApk.exists() && !installing) {
            // Quedó una actualización lista durante la negra: aplicarla al salir.
            state = "ready";
            handler.removeCallbacks(installRunnable);
            handler.postDelayed(installRunnable, 500L);
        } else if (relaunchPending) {
            scheduleRelaunch();
        }
    }

    void destroy() {
        // Drops every queued runnable, including the 3 min lock-task reset; errors from
        // unregistering are ignored.
        handler.removeCallbacksAndMessages(null);
        if (receiverRegistered) {
            try { activity.unregisterReceiver(resultReceiver); } catch (Exception ignored) { }
            receiverRegistered = false;
        }
    }

    // ---- Comprobación -------------------------------------------------------

    /** Comprueba la versión remota (descarga si hay novedad). */
    void checkNow() {
        // Skipped while a check or an install is already running; during an install the next
        // check is still queued an hour out, as a finished check would queue it.
        if (installing) {
            handler.removeCallbacks(checkRunnable);
            handler.postDelayed(checkRunnable, CHECK_INTERVAL_MS);
        }
        if (checking || installing) return;
        checking = true;
        state = "checking";
        lastError = "";
        // Network work runs on its own thread; doCheck hands the install back to the main thread
        // through handler.post.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    doCheck();
                } catch (Exception e) {
                    // Exceptions from doCheck (network, JSON, invalid manifest, failed rename) end
                    // here and also cancel a forced install.
                    state = "error";
                    lastError = String.valueOf(e.getMessage());
                    forceInstall = false;
                    Log.w(TAG, "No se pudo comprobar la actualización: " + e);
                } finally {
                    checking = false;
                    // The next check is always rescheduled here: after 5 min when the run ended in
                    // "error", including errors doCheck sets without throwing, and otherwise after
                    // an hour.
                    handler.removeCallbacks(checkRunnable);
                    handler.postDelayed(checkRunnable,
                            "error".equals(state) ? CHECK_RETRY_MS : CHECK_INTERVAL_MS);
                }
            }
        }, "hub-update-check").start();
    }

    /** Botón "Actualizar ahora": fuerza la instalación y comprueba si hay novedad. */
    void installNow() {
        // Ignored while an install runs or a confirmation is waiting, so the button cannot start a
        // second session.
        if (installing || pendingConfirm != null || "confirm".equals(state)) return;
        forceInstall = true; // no esperar a la portada: el conductor ordena ya
        lastError = "";
        // A queued delayed attempt is dropped; doCheck starts the install again once it finds or
        // downloads the APK, and forceInstall then skips the home-page wait. A check already
        // running reads the flag when it posts installRunnable.
        handler.removeCallbacks(installRunnable);
        if (!checking) checkNow(); // descarga si hay novedad, instala con el botón
    }

    /** Estado en JSON para la portada. */
    String statusJson() {
        try {
            // Reports the state, the installed and remote versions and the last error; a JSON
            // failure yields an empty object.
            JSONObject json = new JSONObject();
            json.put("state", state);
            json.put("currentVersion", currentVersionName());
            json.put("remoteVersion", remoteVersion);
            json.put("message", lastError);
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    // ---- Internos -----------------------------------------------------------

    private void registerReceiver() {
        try {
            IntentFilter filter = new IntentFilter(ACTION_INSTALL_RESULT);
            // From API 33 the export flag can be given; RECEIVER_NOT_EXPORTED limits delivery of
            // the result action to this app and the system. Earlier releases get the same limit
            // from a signature permission that only this app holds.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(resultReceiver, filter, activity.getPackageName()
                        + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
            receiverRegistered = true;
        } catch (Exception e) {
            Log.w(TAG, "No se pudo registrar el receptor de instalación", e);
        }
    }

    private void doCheck() throws Exception {
        // Runs on the check thread: read the installed code, fetch the manifest, decide whether it
        // is newer, validate the download fields, make sure the APK is on disk with the expected
        // hash, then mark it pending and post installRunnable.
        lastCheck = System.currentTimeMillis();
        long current = currentVersionCode();
        // The changing t parameter gives each request a distinct URL, so no intermediate cache
        // answers with an old manifest.
        String manifest = remoteBase + "/version.json?t=" + System.currentTimeMillis();
        JSONObject json = fetchJson(manifest);
        long remote = json.optLong("versionCode", 0);
        // Without a positive versionCode, the code is derived from the version string; for
        // example, "2.1.0" gives 2001000 through parseVersionCode.
        if (remote <= 0) remote = parseVersionCode(json.optString("version", ""));
        String version = json.optString("version", "");
        // The version string must be exactly three dotted numbers even when versionCode is
        // present; anything else throws, which leads to the 5 min retry.
        if (remote <= 0 || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
            throw new IOException("version.json no válido");
        }
        remoteVersion = version;
        // An equal or older remote build ends the cycle and cancels a forced install, since there
        // is nothing to install.
        if (remote <= current) {
            forceInstall = false;
            state = "uptodate";
            Log.i(TAG, "HUB al día (" + current + ")");
            return;
        }

        String apkUrl = json.optString("apk", remoteBase + "/HUB.apk");
        // The hash is lowercased so it compares directly with hex(), which emits lowercase digits;
        // a size of zero or less, or anything other than 64 hex digits, rejects the manifest.
        String expectedSha = json.optString("apkSha256", "").toLowerCase(Locale.US);
        long expectedSize = json.optLong("apkSize", 0);
        if (!expectedSha.matches("[0-9a-f]{64}") || expectedSize <= 0) {
            forceInstall = false;
            state = "error";
            lastError = "version.json sin tamaño o SHA-256 válido";
            Log.w(TAG, "version.json no trae tamaño o SHA-256 válido");
            return;
        }
        // Only the fixed HUB.apk under remoteBase is accepted, so the manifest can change the hash
        // and size but not the download location; the default given to optString passes this test.
        if (!apkUrl.equals(remoteBase + "/HUB.apk")) {
            forceInstall = false;
            state = "error";
            lastError = "URL de APK no segura";
            Log.w(TAG, "URL de APK no segura: " + apkUrl);
            return;
        }

        state = "downloading";
        File dir = updateDir();
        // The file name carries the version code, which loadPendingFromDisk later parses and
        // compares with the installed code, for example "HUB-2001000.apk".
        File target = new File(dir, "HUB-" + remote + ".apk");
        // A file left by an earlier run is reused only if its hash still matches; otherwise it is
        // removed and fetched again.
        if (target.exists() && expectedSha.equals(sha256(target))) {
            Log.i(TAG, "APK ya descargado: " + target.getName());
        } else {
            if (target.exists()) target.delete();
            // The download goes into a ".part" file that is renamed only after download() has
            // verified size and hash, so a file with the final name is always complete; leftover
            // ".part" files are deleted at startup.
            File part = new File(dir, target.getName() + ".part");
            download(apkUrl, part, expectedSize, expectedSha);
            if (!part.renameTo(target)) {
                part.delete();
                throw new IOException("No se pudo guardar el APK");
            }
        }
        // Keeps only the new target, removing older or abandoned APKs and partial files.
        deleteOtherApks(target);
        pendingApk = target;
        // The file time, not the current time, starts the 6 h clock, so a reused file older than 6
        // h is due at once; loadPendingFromDisk uses the same value after a restart.
        pendingSince = target.lastModified();
        state = "ready";
        Log.i(TAG, "Actualización lista: " + version + " (" + remote + ")");
        // Handed to the main thread, where tryInstallPending decides whether to install now or
        // wait.
        handler.post(installRunnable);
    }

    private JSONObject fetchJson(String url) throws Exception {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Reads the whole body as text with 20 s connect and read timeouts and no response
            // cache; any status other than 200 throws.
            conn.setConnectTimeout(20_000);
            conn.setReadTimeout(20_000);
            conn.setUseCaches(false); // nunca la caché vieja
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent", "HUB/" + currentVersionName());
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without line breaks, which JSON parsing tolerates; the body is
            // capped at 65536 characters, checked after each line.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                if (sb.length() > 65536) throw new IOException("Respuesta demasiado grande");
            }
            return new JSONObject(sb.toString());
        } finally {
            // The reader and the connection are closed on every path, including the throw for a
            // non-200 status.
            try { if (reader != null) reader.close(); } catch (Exception ignored) { }
            if (conn != null) conn.disconnect();
        }
    }

    /** Descarga el APK verificando tamaño y SHA-256. Lanza excepción si algo va mal. */
    private void download(String apkUrl, File target, long expectedSize, String expectedSha)
            throws Exception {
        // The hash is computed while streaming, so the file never has to be read a second time for
        // verification.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            conn.setConnectTimeout(20_000);
            conn.setReadTimeout(120_000);
            conn.setUseCaches(false);
            // Redirects are not followed, so a redirect answer is not 200 and fails the download.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", "HUB/" + currentVersionName());
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // getContentLengthLong returns -1 when the server gives no length, and then only the
            // byte count after the loop is checked; a declared length that differs fails before
            // any byte is written.
            long total = conn.getContentLengthLong();
            if (expectedSize > 0 && total > 0 && total != expectedSize) {
                throw new IOException("Tamaño distinto: " + total + " != " + expectedSize);
            }
            in = conn.getInputStream();
            out = new FileOutputStream(target);
            byte[] buf = new byte[65536];
            long written = 0;
            int n;
            // Copies in 64 KiB blocks, writing and hashing the same bytes, until read returns -1
            // at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                written += n;
            }
            out.flush();
            out.close();
            // The streams are nulled once closed, so the catch block does not close them a second
            // time.
            out = null;
            in.close();
            in = null;
            // Both checks use what was actually received; for example, with apkSize 5000000 and
            // 4999000 bytes written, the download fails as incomplete before the hash is compared.
            if (expectedSize > 0 && written != expectedSize) {
                throw new IOException("Descarga incompleta: " + written + " != " + expectedSize);
            }
            if (!expectedSha.equals(hex(digest.digest()))) {
                throw new IOException("SHA-256 no coincide");
            }
        } catch (Exception e) {
            try { if (out != null) out.close(); } catch (Exception ignored) { }
            try { if (in != null) in.close(); } catch (Exception ignored) { }
            // Any failure removes the partial file and rethrows to doCheck, so the next check
            // starts a fresh download.
            target.delete(); // descarga corrupta: se borra y se reintentará limpia
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ---- Instalación --------------------------------------------------------

    /**
     * Intenta instalar el APK pendiente. Fuera de la portada espera; el botón
     * (forceInstall) o 6 h desde la descarga fuerzan la instalación.
     */
    private void tryInstallPending() {
        // Nothing to do without an existing pending file, or while a session is active.
        if (pendingApk == null || !pendingApk.exists() || installing) return;
        // Negra horaria: se pospone y, si al salir aún hay APK listo, se aplica solo
        // (onBlackoutChanged volverá a llamar aquí).
        if (isBlackout()) {
            state = "pending";
            // No delayed retry is queued during the blackout; leaving it restarts the attempt
            // through onBlackoutChanged.
            handler.removeCallbacks(installRunnable);
            return;
        }
        // Age is measured from pendingSince; when that is zero, the age stays zero and only the
        // home page or forceInstall can release the install.
        long age = pendingSince > 0 ? System.currentTimeMillis() - pendingSince : 0;
        // Waits only when all three conditions fail: not forced, WebView not on the home page, and
        // the file younger than 6 h (21,600,000 ms). A file downloaded 5 h ago while another page
        // is shown is retried every 2 min and installs on the first retry past the 6 h mark.
        if (!forceInstall && !isOnHub() && age < 6L * 60L * 60L * 1000L) {
            // Fuera de la portada: esperar.
            state = "pending";
            handler.removeCallbacks(installRunnable);
            handler.postDelayed(installRunnable, INSTALL_RETRY_MS);
            return;
        }
        state = "installing";
        try {
            // forceInstall is cleared only when a session was committed; a postponement keeps it
            // for the next attempt.
            if (installApk(pendingApk)) forceInstall = false;
        } catch (Exception e) {
            // A session setup error undoes what installApk had set (the installing flag, the
            // relaunch alarm, the forced flag) and retries after 2 min.
            installing = false;
            forceInstall = false;
            relaunchPending = false;
            cancelRelaunchAlarm();
            state = "error";
            lastError = String.valueOf(e.getMessage());
            Log.w(TAG, "No se pudo instalar: " + e);
            handler.removeCallbacks(installRunnable);
            handler.postDelayed(installRunnable, INSTALL_RETRY_MS);
        }
    }

    /** ¿Estamos en la ventana de negra horaria? */
    private boolean isBlackout() {
        try {
            // With an activity other than MainActivity, or if its check throws, there is no
            // blackout.
            return activity instanceof MainActivity
                    && ((MainActivity) activity).isBlackout();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isOnHub() {
        // Decides from the URL whether the WebView shows the home page: the query and fragment are
        // stripped, and the path must end in "/index.html" or "/". For example,
        // "/app/index.html?x=1#top" counts, while "/app/map.html" does not; with no URL yet, or on
        // error, it counts as home.
        try {
            String url = webView.getUrl();
            if (url == null || url.length() == 0) return true; // sin URL aún
            int query = url.indexOf('?');
            if (query >= 0) url = url.substring(0, query);
            int hash = url.indexOf('#');
            if (hash >= 0) url = url.substring(0, hash);
            return url.endsWith("/index.html") || url.endsWith("/");
        } catch (Exception e) {
            return true;
        }
    }

    /** Lanza la instalación. Devuelve true si quedó lanzada, false si se pospuso. */
    private boolean installApk(File apk) throws Exception {
        if (isBlackout()) {
            // Red de seguridad: nunca instalar durante la negra horaria.
            state = "pending";
            return false;
        }
        // Returns true without a new session when one is already active.
        if (installing) return true;
        // The flags and the 20 s relaunch alarm are set before the session is created, so the
        // alarm is already armed when the package is replaced; the failure paths cancel it.
        installing = true;
        relaunchPending = true;
        state = "installing";
        scheduleRelaunch();
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Pins the session to this app's own package and gives the installer the APK length in
        // advance.
        params.setAppPackageName(activity.getPackageName());
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= 31) {
            // Instalar sin confirmación cuando el sistema lo permita; si no, llega
            // STATUS_PENDING_USER_ACTION y se muestra la confirmación.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // The session id also serves as the request code of the result PendingIntent, which keeps
        // each session's result intent distinct.
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = null;
        try {
            session = installer.openSession(sessionId);
            // The whole APK is streamed into one entry named "HUB.apk"; fsync persists the bytes
            // before commit, and both streams are closed on every path.
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("HUB.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                session.fsync(out);
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From API 31 the PendingIntent must declare mutability; it is mutable so the
            // installer can add EXTRA_STATUS and the related extras, and setPackage keeps the
            // broadcast within this app.
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            PendingIntent result = PendingIntent.getBroadcast(activity, sessionId,
                    new Intent(ACTION_INSTALL_RESULT).setPackage(activity.getPackageName()), flags);
            session.commit(result.getIntentSender());
            // A partir de aquí el resultado llega por resultReceiver.
            return true;
        } catch (Exception e) {
            // A session that was never committed is abandoned, so retries do not pile up sessions.
            try { installer.abandonSession(sessionId); } catch (Exception ignored) { }
            throw e;
        } finally {
            // Closing after commit only releases this handle, and the committed install continues;
            // an exception thrown before commit propagates to tryInstallPending.
            if (session != null) {
                try { session.close(); } catch (Exception ignored) { }
            }
        }
    }

    /** Muestra la confirmación de instalación del sistema. */
    private void launchInstaller(Intent confirm) {
        // Called from resultReceiver and on leaving the blackout; a stored intent is reopened by
        // onBlackoutChanged(false).
        if (isBlackout()) {
            // Nunca mostrar confirmación en plena negra: se guarda y se reanuda al salir.
            pendingConfirm = confirm;
            state = "pending";
            return;
        }
        state = "confirm";
        try {
            // Siendo device owner, permite temporalmente el instalador en el modo kiosco.
            ComponentName admin =
                    new ComponentName(activity, HubDeviceAdmin.class);
            DevicePolicyManager dpm =
                    (DevicePolicyManager) activity.getSystemService(
                            Context.DEVICE_POLICY_SERVICE);
            // Acts only when this app is device owner and the intent names a component from
            // another package; that package joins this app on the lock-task list, while an intent
            // without a component leaves the list unchanged.
            if (dpm != null && dpm.isDeviceOwnerApp(activity.getPackageName())) {
                String pkgInstaller = confirm.getComponent() != null
                        ? confirm.getComponent().getPackageName() : null;
                if (pkgInstaller != null && !pkgInstaller.equals(activity.getPackageName())) {
                    dpm.setLockTaskPackages(admin, new String[] {
                            activity.getPackageName(), pkgInstaller });
                    // Pasados 3 min el kiosco vuelve a limitarse al HUB.
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            try {
                                // Errors during the reset are ignored; the list again holds this
                                // package alone.
                                dpm.setLockTaskPackages(admin, new String[] {
                                        activity.getPackageName() });
                            } catch (Exception ignored) { }
                        }
                    }, 3L * 60L * 1000L);
                }
            }
        } catch (Exception ignored) { }
        try {
            // NEW_TASK lets the system installer activity start in its own task.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(confirm);
        } catch (Exception e) {
            Log.w(TAG, "No se pudo abrir el instalador", e);
        }
    }

    /** Reabre el HUB tras la instalación. */
    private void scheduleRelaunch() {
        // Marks the relaunch as owed even when no alarm is set, so leaving the blackout can arm
        // it.
        relaunchPending = true;
        if (isBlackout()) {
            // En negra no dejamos ninguna alarma armada.
            cancelRelaunchAlarm();
            return;
        }
        try {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 7001 with the same MainActivity intent identifies a single
            // PendingIntent, shared with cancelRelaunchAlarm; FLAG_UPDATE_CURRENT reuses it.
            PendingIntent pi = PendingIntent.getActivity(activity, 7001, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Reabre el HUB a los 20 s.
                am.cancel(pi);
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 20_000L, pi);
            }
        } catch (Exception ignored) { }
    }

    private void cancelRelaunchAlarm() {
        try {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, leaving nothing
            // to cancel; otherwise both the alarm and the PendingIntent itself are cancelled.
            PendingIntent pi = PendingIntent.getActivity(activity, 7001, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pi != null) {
                AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                if (am != null) am.cancel(pi);
                pi.cancel();
            }
        } catch (Exception ignored) { }
    }

    // ---- Archivos y utilidades ---------------------------------------------

    private File updateDir() {
        File dir = new File(activity.getFilesDir(), UPDATE_DIR);
        // A failed mkdirs is not reported; listFiles then returns null and the callers return
        // early.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Al arrancar, retoma una actualización ya descargada y limpia las obsoletas. */
    private void loadPendingFromDisk() {
        // Startup scan: deletes every ".part" file and every APK whose code is not above the
        // installed one, then resumes the newest remaining APK. With 2001000 installed and
        // HUB-2000500.apk and HUB-2002000.apk present, the first is deleted and the second becomes
        // pendingApk, tried 3 s later.
        try {
            long current = currentVersionCode();
            File best = null;
            long bestCode = 0;
            File[] files = updateDir().listFiles();
            if (files == null) return;
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith(".part")) {
                    f.delete(); // descarga abortada
                } else if (name.startsWith("HUB-") && name.endsWith(".apk")) {
                    // Names that do not parse give 0 and are deleted as not newer.
                    long code = parseFileCode(name);
                    if (code <= current) {
                        f.delete(); // ya instalado: limpieza
                    } else if (code > bestCode) {
                        bestCode = code;
                        best = f;
                    }
                }
            }
            if (best != null) {
                pendingApk = best;
                // The file time keeps the 6 h count across restarts.
                pendingSince = best.lastModified();
                handler.postDelayed(installRunnable, 3_000L);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Runs once the new target is in place and also removes partial files.
     */
    private void deleteOtherApks(File keep) {
        try {
            File[] files = updateDir().listFiles();
            if (files == null) return;
            for (File f : files) {
                if (!f.equals(keep) && (f.getName().endsWith(".apk")
                        || f.getName().endsWith(".part"))) {
                    f.delete();
                }
            }
        } catch (Exception ignored) { }
    }

    private static long parseFileCode(String name) {
        try {
            // "HUB-2001000.apk" yields 2001000; any other shape yields 0.
            return Long.parseLong(name.substring("HUB-".length(), name.length() - ".apk".length()));
        } catch (Exception e) {
            return 0;
        }
    }

    private long currentVersionCode() {
        try {
            PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // From API 28 the full long version code is used, and earlier releases only have the
            // int field; any lookup error gives 0, so every valid manifest then counts as newer.
            if (Build.VERSION.SDK_INT >= 28) return pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Used for the User-Agent header and for statusJson.
     */
    private String currentVersionName() {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Convierte "x.y.z" en versionCode: hasta 2.0.106 con el formato "%d%02d%02d",
     * después como x·1000000 + y·1000 + z.
     */
    private static long parseVersionCode(String version) {
        try {
            // Returns 0 for anything it cannot read, which doCheck treats as invalid; negative
            // components and minor or patch above 999 are rejected. "1.2.3" is legacy and formats
            // as "10203"; "2.0.106" formats as "200106" because %02d widens to three digits;
            // "2.1.0" switches to 2*1000000 + 1*1000 + 0 = 2001000, above every legacy code. Codes
            // above 2,100,000,000 give 0.
            String[] parts = String.valueOf(version).split("\\.");
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            if (major < 0 || minor < 0 || minor > 999 || patch < 0 || patch > 999) return 0;
            boolean legacy = major < 2 || (major == 2 && minor == 0 && patch <= 106);
            long code = legacy
                    ? Long.parseLong(String.format(Locale.US,
                            "%d%02d%02d", major, minor, patch))
                    : major * 1_000_000L + minor * 1_000L + patch;
            return code <= 0 || code > 2_100_000_000L ? 0 : code;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String sha256(File file) {
        InputStream in = null;
        try {
            // Hashes the file in 64 KiB blocks; read errors are caught and reported through the
            // return value rather than thrown.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(file);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
            return hex(digest.digest());
        } catch (Exception e) {
            return "";
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) { }
        }
    }

    private static String hex(byte[] bytes) {
        // Writes two lowercase hex digits per byte, negative bytes included (-1 gives "ff"), so a
        // 32-byte digest becomes 64 characters in the manifest's format.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }
}
