/*
 * Keeps a per-installation code and uses the activity's display to find the highest refresh rate
 * at the current resolution, ask the window for it, and switch the window to HDR color mode when
 * the display reports any HDR type. The constructor loads or creates the code once.
 * requestBestDisplayMode changes window attributes, while snapshot only reads the current state
 * into a JSON object, so a snapshot taken after requestBestDisplayMode shows whether HDR was
 * requested.
 */
package com.renbedor.hub;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads refresh/HDR support and requests this view's best current mode. */
final class DeviceProfile {
    /**
     * Hex SHA-256 digest that isLocalMediaEnabled compares the hashed installation code against;
     * the matching plain code is not kept here.
     */
    private static final String LOCAL_MEDIA_CODE_SHA256 = "634aa57eb33e72efbd0590f1b017b9ecca429baac2fd375ec22a963a992b0cd9";

    private final Activity activity;
    /**
     * Either "HUB-" followed by a canonical UUID, or an empty string when a new code could not be
     * stored.
     */
    private final String installationCode;

    DeviceProfile(Activity activity) {
        this.activity = activity;
        this.installationCode = loadInstallationCode(activity);
    }

    /**
     * The code is kept in no-backup storage, so backup restores do not copy it to another device.
     */
    private static String loadInstallationCode(Context context) {
        AtomicFile f = new AtomicFile(new File(context.getNoBackupFilesDir(), "hub-installation-id"));
        try {
            String existing = new String(f.readFully(), StandardCharsets.US_ASCII).trim();
            String normalized = UUID.fromString(existing).toString();
            // The parse-and-print round trip reuses only text already in exact canonical form; for
            // example "1-1-1-1-1" parses but prints zero-padded, so it is replaced, and a missing
            // or unreadable file also falls through to a new code.
            if (normalized.equals(existing)) return "HUB-" + normalized;
        } catch (IOException | IllegalArgumentException ignored) {
            // Create a new code below.
        }
        String generated = UUID.randomUUID().toString();
        FileOutputStream out = null;
        try {
            // startWrite and finishWrite commit the whole file at once, and failWrite rolls back,
            // so a failed write never leaves a half-written code.
            out = f.startWrite();
            out.write(generated.getBytes(StandardCharsets.US_ASCII));
            f.finishWrite(out);
            return "HUB-" + generated;
        } catch (IOException e) {
            if (out != null) f.failWrite(out);
            Log.w("HubDevice", "Could not store installation identifier", e);
            // An empty code makes isLocalMediaEnabled return false and is what snapshot reports;
            // the next construction tries again to create one.
            return "";
        }
    }

    boolean isLocalMediaEnabled() {
        // Hashes the code with SHA-256 and formats each byte as two lowercase hex digits, giving
        // 64 characters to compare with the constant; an empty code or any exception gives false.
        if (installationCode == null || installationCode.isEmpty()) return false;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(installationCode.getBytes(StandardCharsets.US_ASCII));
            StringBuilder out = new StringBuilder(hash.length * 2);
            for (byte b : hash) out.append(String.format("%02x", b));
            return LOCAL_MEDIA_CODE_SHA256.equals(out.toString());
        } catch (Exception ignored) { return false; }
    }

    private Display display() {
        return Build.VERSION.SDK_INT >= 30
                ? activity.getDisplay()
                : activity.getWindowManager().getDefaultDisplay();
    }

    /**
     * Starts from the current mode and takes any supported mode with the same physical size but a
     * strictly higher rate, so resolution never changes; with 1920x1080@60 current and modes
     * 1920x1080@120 and 3840x2160@144 it picks 120.
     */
    private static Display.Mode fastestAtCurrentResolution(Display display) {
        Display.Mode best = display.getMode();
        for (Display.Mode candidate : display.getSupportedModes()) {
            if (candidate.getPhysicalWidth() == best.getPhysicalWidth()
                    && candidate.getPhysicalHeight() == best.getPhysicalHeight()
                    && candidate.getRefreshRate() > best.getRefreshRate()) {
                best = candidate;
            }
        }
        return best;
    }

    private static int[] hdrTypes(Display display) {
        Display.HdrCapabilities capabilities = display.getHdrCapabilities();
        // A display without HDR capability info counts as supporting no HDR types.
        return capabilities == null ? new int[0] : capabilities.getSupportedHdrTypes();
    }

    void requestBestDisplayMode() {
        Display display = display();
        if (display == null) return;
        Display.Mode best = fastestAtCurrentResolution(display);
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // From API 34 the request is by refresh rate with mode id 0, meaning no preferred mode;
        // below that it names the mode id and leaves the rate at 0, meaning no preference.
        int modeId = Build.VERSION.SDK_INT >= 34 ? 0 : best.getModeId();
        float refreshRate = Build.VERSION.SDK_INT >= 34 ? best.getRefreshRate() : 0f;
        // setAttributes runs only when a value changed, so repeated calls do not trigger a window
        // relayout.
        if (params.preferredDisplayModeId != modeId
                || params.preferredRefreshRate != refreshRate) {
            params.preferredDisplayModeId = modeId;
            params.preferredRefreshRate = refreshRate;
            window.setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // Any reported HDR type asks for HDR color mode; none resets to default, so the window
            // follows the display it is on now.
            int desired = hdrTypes(display).length != 0
                    ? ActivityInfo.COLOR_MODE_HDR
                    : ActivityInfo.COLOR_MODE_DEFAULT;
            if (window.getColorMode() != desired) window.setColorMode(desired);
        }
    }

    JSONObject snapshot() {
        JSONObject result = new JSONObject();
        // If a read throws, filling stops but the partly filled object is still returned; with a
        // null display only the code and audio keys can appear.
        try {
            result.put("installationCode", installationCode);
            Display display = display();
            if (display != null) {
                result.put("currentHz", display.getRefreshRate());
                result.put("maxHz", fastestAtCurrentResolution(display).getRefreshRate());
                JSONArray hdr = new JSONArray();
                for (int type : hdrTypes(display)) {
                    // HDR type codes other than these four are skipped, so hdrFormats can be
                    // shorter than the supported list.
                    switch (type) {
                        case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION:
                            hdr.put("Dolby Vision"); break;
                        case Display.HdrCapabilities.HDR_TYPE_HDR10:
                            hdr.put("HDR10"); break;
                        case Display.HdrCapabilities.HDR_TYPE_HLG:
                            hdr.put("HLG"); break;
                        case Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS:
                            hdr.put("HDR10+"); break;
                        default: break;
                    }
                }
                result.put("hdrFormats", hdr);
                // Reads the window's current color mode, so this is true only once it has been set
                // to HDR, for example by requestBestDisplayMode.
                result.put("hdrRequested", Build.VERSION.SDK_INT >= 26
                        && activity.getWindow().getColorMode() == ActivityInfo.COLOR_MODE_HDR);
            }
            // The Spatializer API needs API 32; below that the spatial keys are absent.
            if (Build.VERSION.SDK_INT >= 32) {
                AudioManager audio = activity.getSystemService(AudioManager.class);
                if (audio != null) {
                    Spatializer spatializer = audio.getSpatializer();
                    result.put("spatialAvailable", spatializer.isAvailable());
                    result.put("spatialEnabled", spatializer.isEnabled());
                }
            }
        } catch (Exception e) {
            Log.w("HubDevice", "Could not read all device capabilities", e);
        }
        return result;
    }
}
