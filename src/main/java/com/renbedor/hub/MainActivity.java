/*
 * Kiosk entry point: a full-screen WebView on the remote home page with one JavaScript bridge, the
 * device profile, the self-update manager and the blackout cover. When the app is device owner the
 * lock-task list holds this package alone and the activity enters lock task. The bridge's local
 * media calls do nothing unless DeviceProfile.isLocalMediaEnabled; documents picked through them
 * are copied off the UI thread and the outcome is shown as a toast.
 */
package com.renbedor.hub;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class MainActivity extends Activity {
    private static final String TAG = "HubMain";
    /** Name under which the page's JavaScript reaches the bridge. */
    static final String BRIDGE_NAME = "Hub";
    private static final int REQUEST_CAMERA = 1;
    static final int REQUEST_VIDEOS = 2;
    static final int REQUEST_IMAGE_EN = 3;
    static final int REQUEST_IMAGE_ES = 4;

    private FrameLayout root;
    /** Black cover shown over the WebView while the blackout is on; null otherwise. */
    private View blackoutView;
    private volatile boolean blackout = false;
    private DeviceProfile deviceProfile;
    private UpdateManager updateManager;
    private final PresenceDetector presenceDetector = new PresenceDetector();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String remoteBase = getString(R.string.hub_remote_base);
        root = new FrameLayout(this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the page's own navigation inside the kiosk WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // The page gets camera frames only while the app itself holds CAMERA.
                if (Arrays.asList(request.getResources())
                        .contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        && checkSelfPermission(Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                } else {
                    request.deny();
                }
            }
        });
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        deviceProfile = new DeviceProfile(this);
        deviceProfile.requestBestDisplayMode();
        updateManager = new UpdateManager(this, webView, remoteBase);
        webView.loadUrl(remoteBase + "/");

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
        }
        DevicePolicyManager dpm =
                (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null && dpm.isDeviceOwnerApp(getPackageName())) {
            // Modo kiosco: solo el HUB (launchInstaller amplía la lista durante 3 min).
            dpm.setLockTaskPackages(new ComponentName(this, HubDeviceAdmin.class),
                    new String[] { getPackageName() });
            startLockTask();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        updateManager.onResume();
    }

    @Override protected void onDestroy() {
        updateManager.destroy();
        super.onDestroy();
    }

    /** ¿Negra horaria activa? UpdateManager no instala ni relanza mientras dure. */
    boolean isBlackout() {
        return blackout;
    }

    private void setBlackout(boolean on) {
        if (on == blackout) return;
        // The flag changes before UpdateManager hears of it, so its own isBlackout checks agree.
        blackout = on;
        if (on) {
            blackoutView = new View(this);
            blackoutView.setBackgroundColor(Color.BLACK);
            blackoutView.setContentDescription(
                    getString(R.string.hub_blackout_content_description));
            root.addView(blackoutView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            root.removeView(blackoutView);
            blackoutView = null;
            toast(getString(R.string.hub_blackout_restored));
        }
        updateManager.onBlackoutChanged(on);
    }

    /** Shows the message from any thread; on the UI thread it shows at once. */
    private void toast(final String message) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openPicker(String type, boolean multiple, int requestCode) {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        try {
            startActivityForResult(pick, requestCode);
        } catch (ActivityNotFoundException e) {
            toast(getString(R.string.hub_local_media_picker_unavailable));
        }
    }

    /** Private copy of the page's image for "en" or "es". */
    private File imageFile(String language) {
        return new File(new File(getNoBackupFilesDir(), "device_images"), language);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_VIDEOS) {
            final List<Uri> picked = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) picked.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                picked.add(data.getData());
            }
            // Copies can be gigabytes, so they run on their own thread, one after another.
            new Thread(new Runnable() {
                @Override public void run() {
                    int imported = 0;
                    for (Uri uri : picked) {
                        try {
                            DeviceVideoProvider.importVideo(MainActivity.this, uri);
                            imported++;
                        } catch (IOException | JSONException e) {
                            Log.w(TAG, "No se pudo importar " + uri, e);
                        }
                    }
                    toast(imported > 0
                            ? getString(R.string.hub_local_media_imported_count, imported)
                            : getString(R.string.hub_local_media_import_failed));
                }
            }, "hub-media-import").start();
        } else if (requestCode == REQUEST_IMAGE_EN || requestCode == REQUEST_IMAGE_ES) {
            final boolean english = requestCode == REQUEST_IMAGE_EN;
            final Uri uri = data.getData();
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        DeviceVideoProvider.copyDocument(MainActivity.this, uri,
                                imageFile(english ? "en" : "es"), DeviceVideoProvider.MAX_IMAGE_BYTES,
                                DeviceVideoProvider.inspectDocument(MainActivity.this, uri).size);
                        toast(getString(english ? R.string.hub_local_media_image_en_saved
                                : R.string.hub_local_media_image_es_saved));
                    } catch (IOException e) {
                        Log.w(TAG, "No se pudo guardar la imagen " + uri, e);
                        toast(getString(R.string.hub_local_media_image_failed));
                    }
                }
            }, "hub-image-copy").start();
        }
    }

    /** Object the page's JavaScript calls; its methods run on the WebView's bridge thread. */
    final class Bridge {
        @JavascriptInterface public String deviceProfile() {
            return deviceProfile.snapshot().toString();
        }

        @JavascriptInterface public String updateStatus() {
            return updateManager.statusJson();
        }

        /** Botón "Actualizar ahora". */
        @JavascriptInterface public void updateNow() {
            runOnUiThread(new Runnable() {
                @Override public void run() { updateManager.installNow(); }
            });
        }

        @JavascriptInterface public void setBlackout(final boolean on) {
            runOnUiThread(new Runnable() {
                @Override public void run() { MainActivity.this.setBlackout(on); }
            });
        }

        /** Faces in a base64 320x240 frame from the page's camera, or -1 for a bad frame. */
        @JavascriptInterface public int presence(String frameBase64) {
            return presenceDetector.sample(frameBase64);
        }

        @JavascriptInterface public void importVideos() {
            if (!deviceProfile.isLocalMediaEnabled()) return;
            runOnUiThread(new Runnable() {
                @Override public void run() { openPicker("video/*", true, REQUEST_VIDEOS); }
            });
        }

        @JavascriptInterface public String catalog() {
            if (!deviceProfile.isLocalMediaEnabled()) return "[]";
            return DeviceVideoProvider.catalog(MainActivity.this);
        }

        @JavascriptInterface public boolean remove(String id) {
            return deviceProfile.isLocalMediaEnabled()
                    && DeviceVideoProvider.remove(MainActivity.this, id);
        }

        /** Opens the picker for the "en" or "es" image; any other language is ignored. */
        @JavascriptInterface public void pickImage(String language) {
            if (!deviceProfile.isLocalMediaEnabled()) return;
            if (!"en".equals(language) && !"es".equals(language)) return;
            final int requestCode = "en".equals(language) ? REQUEST_IMAGE_EN : REQUEST_IMAGE_ES;
            runOnUiThread(new Runnable() {
                @Override public void run() { openPicker("image/*", false, requestCode); }
            });
        }

        /** The saved "en" or "es" image as a data: URL, or "" when there is none. */
        @JavascriptInterface public String image(String language) {
            if (!deviceProfile.isLocalMediaEnabled()) return "";
            if (!"en".equals(language) && !"es".equals(language)) return "";
            File file = imageFile(language);
            if (!file.isFile()) return "";
            try {
                byte[] bytes = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try { in.readFully(bytes); } finally { in.close(); }
                String mime = URLConnection.guessContentTypeFromStream(
                        new ByteArrayInputStream(bytes));
                return "data:" + (mime != null ? mime : "application/octet-stream") + ";base64,"
                        + Base64.encodeToString(bytes, Base64.NO_WRAP);
            } catch (IOException e) {
                Log.w(TAG, "No se pudo leer la imagen " + language, e);
                return "";
            }
        }
    }
}
