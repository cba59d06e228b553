/*
 * Counts faces in a base64-encoded 320x240 image frame, returning -1 when the frame is null, too
 * long, the wrong size, fails to decode or the decoder throws. The platform face detector is
 * created on the first accepted frame and reused, and it is sized for one face, so a successful
 * result is 0 or 1.
 */
package com.renbedor.hub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;
import android.util.Base64;

final class PresenceDetector {
    static final int WIDTH = 320;
    static final int HEIGHT = 240;

    private final FaceDetector.Face[] faces = new FaceDetector.Face[1];
    private FaceDetector detector;

    int sample(String frameBase64) {
        if (frameBase64 == null || frameBase64.length() > 140_000) return -1;
        Bitmap bitmap = null;
        try {
            byte[] data = Base64.decode(frameBase64, Base64.NO_WRAP);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reading only the header first rejects wrong-sized frames before any pixel memory is
            // allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth != WIDTH || options.outHeight != HEIGHT) return -1;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null || bitmap.getConfig() != Bitmap.Config.RGB_565) return -1;
            if (detector == null) detector = new FaceDetector(WIDTH, HEIGHT, 1);
            return detector.findFaces(bitmap, faces);
        } catch (RuntimeException | LinkageError ignored) {
            return -1;
        } finally {
            if (bitmap != null) bitmap.recycle();
            // Clears the shared result slot so no Face from this frame stays referenced until the
            // next call.
            faces[0] = null;
        }
    }
}
