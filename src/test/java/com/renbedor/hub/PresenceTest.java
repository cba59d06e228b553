/*
 * Checks the two camera paths: frames the page sends to the bridge's presence call, and the page's
 * own camera request handled by the WebChromeClient. Frames are blank JPEGs made with ImageIO and
 * encoded with java.util.Base64. Camera requests are answered by a small PermissionRequest that
 * records the outcome.
 */
package com.renbedor.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private static String jpeg(int width, int height) throws Exception {
        // A black image of the given size as JPEG, in standard base64 with padding and no line
        // breaks.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test public void bridgeCountsFacesInPageFrames() throws Exception {
        MainActivity.Bridge bridge = Launch.bridge(Launch.start());
        // Robolectric's FaceDetector finds no face, so a good frame counts 0.
        assertEquals(0, bridge.presence(jpeg(320, 240)));
        // Same content turned to portrait is refused, so only 320x240 frames are counted.
        assertEquals(-1, bridge.presence(jpeg(240, 320)));
        assertEquals(-1, bridge.presence("no es base64!"));
        // A string of 140004 'A's, all base64 characters, for which presence must still answer -1.
        char[] tooLong = new char[140_004];
        Arrays.fill(tooLong, 'A');
        assertEquals(-1, bridge.presence(new String(tooLong)));
    }

    /** A page's camera request, answered by the WebChromeClient. */
    private static final class CameraRequest extends PermissionRequest {
        /**
         * Null until grant is called; denied is set only by deny.
         */
        String[] granted;
        boolean denied;
        @Override public Uri getOrigin() { return Uri.parse("http://localhost/"); }
        @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test public void pageGetsCameraOnlyWithCameraPermission() {
        MainActivity activity = Launch.start();
        // CAMERA is not granted at start, so onCreate asks for it.
        assertArrayEquals(new String[] { Manifest.permission.CAMERA },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        WebChromeClient client = shadowOf(Launch.webView(activity)).getWebChromeClient();
        CameraRequest withoutPermission = new CameraRequest();
        client.onPermissionRequest(withoutPermission);
        assertTrue(withoutPermission.denied);

        // The client checks the app's permission on each request, so granting after start changes
        // the next answer. Only video capture is granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraRequest withPermission = new CameraRequest();
        client.onPermissionRequest(withPermission);
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, withPermission.granted);
    }
}
