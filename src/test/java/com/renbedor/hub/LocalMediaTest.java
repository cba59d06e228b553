/*
 * Checks local media from the picker's result onward, without the system picker. PickedDocuments
 * serves named documents through content URIs, each with a type, a declared size and bytes. Tests
 * hand those URIs to MainActivity's onActivityResult through Robolectric, or to
 * DeviceVideoProvider directly. They then wait for the toast that the copy thread posts, and
 * inspect the catalog and the private folders. The provider is registered before the activity
 * starts in every test. The bridge's local media gate is never opened, so bridge calls are checked
 * only for doing nothing.
 */
package com.renbedor.hub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Local media, from the picker's result on: the bridge's gate stays closed in every test. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    /**
     * Eighteen ASCII bytes. Tests that want a copy to succeed declare VIDEO.length as the size; a
     * declared size one larger makes the copy fail.
     */
    private static final byte[] VIDEO = "not really a movie".getBytes(StandardCharsets.US_ASCII);
    private final Application context = Launch.context();
    private MainActivity activity;

    /** Documents as the system's picker hands them back: a name, a type, a size and bytes. */
    public static class PickedDocuments extends ContentProvider {
        static final String AUTHORITY = "com.renbedor.hub.test.documents";
        /**
         * Static and keyed by the URI's last path segment, so a second add with the same name
         * replaces the first entry. Each entry is an array of type, declared size and backing
         * file.
         */
        private static final Map<String, Object[]> DOCUMENTS = new HashMap<>();

        static Uri add(String name, String mime, long size, byte[] bytes) throws Exception {
            File file = File.createTempFile("picked", null);
            Files.write(file.toPath(), bytes);
            DOCUMENTS.put(name, new Object[] { mime, size, file });
            return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            // Ignores the projection and always answers one row with the display name and the
            // declared size.
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            cursor.addRow(new Object[] { uri.getLastPathSegment(), DOCUMENTS.get(uri.getLastPathSegment())[1] });
            return cursor;
        }
        @Override public String getType(Uri uri) { return (String) DOCUMENTS.get(uri.getLastPathSegment())[0]; }
        /**
         * Opens read-only whatever mode is asked for.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open((File) DOCUMENTS.get(uri.getLastPathSegment())[2],
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Writes are not part of a picked document's life, so these three only satisfy
         * ContentProvider.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Before public void startWithPicker() {
        // Registered before the activity starts, so the content resolver can reach AUTHORITY once
        // a copy runs.
        Robolectric.setupContentProvider(PickedDocuments.class, PickedDocuments.AUTHORITY);
        activity = Launch.start();
    }

    private void picked(int requestCode, Intent result) {
        // Goes straight into onActivityResult as a RESULT_OK answer, which starts the copy thread.
        // The call returns before that thread finishes.
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, result);
    }

    /**
     * The copy thread posts its toast with runOnUiThread, and that runnable only runs when the
     * main looper is idled, so each poll idles first. Returns the first toast text seen. A test
     * that expects a second toast must reset ShadowToast before it.
     */
    private static String awaitToast() throws Exception {
        Launch.await(() -> {
            shadowOf(getMainLooper()).idle();
            return ShadowToast.getTextOfLatestToast() != null;
        });
        return ShadowToast.getTextOfLatestToast();
    }

    private JSONArray catalog() throws Exception {
        // Reads DeviceVideoProvider directly, past the bridge's gate.
        return new JSONArray(DeviceVideoProvider.catalog(context));
    }

    private String importOne() throws Exception {
        // Imports without the picker or the bridge. The returned id is the first catalog entry's,
        // so this is only meaningful on an empty catalog.
        DeviceVideoProvider.importVideo(context, PickedDocuments.add("clip.mp4", "video/mp4", VIDEO.length, VIDEO));
        return catalog().getJSONObject(0).getString("id");
    }

    @Test public void gateKeepsTheBridgeClosed() throws Exception {
        // Both an imported video and a saved "en" image exist, so any non-empty answer below would
        // come from the bridge, not from a lack of data.
        String id = importOne();
        File image = new File(context.getNoBackupFilesDir(), "device_images/en");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), VIDEO);
        // Clears earlier starts, so the null check below can only be about pickers the bridge
        // might have opened.
        shadowOf(activity).clearNextStartedActivities();
        MainActivity.Bridge bridge = Launch.bridge(activity);
        bridge.importVideos();
        bridge.pickImage("en");
        // The bridge posts pickers through runOnUiThread. Idling runs anything posted, so a
        // missing started activity means nothing was posted.
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("[]", bridge.catalog());
        // remove answers false, and the catalog still holding one entry shows the file was kept.
        assertFalse(bridge.remove(id));
        assertEquals(1, catalog().length());
        assertEquals("", bridge.image("en"));
    }

    @Test public void pickedVideosAreImportedAndCounted() throws Exception {
        // The first pick has a generic type, a size of -1 and a name with year and resolution
        // parts. The second is an ordinary mp4 of matching size.
        ClipData clips = ClipData.newRawUri("videos",
                PickedDocuments.add("Ratatouille_2007.1080p.mkv", "application/octet-stream", -1, VIDEO));
        clips.addItem(new ClipData.Item(PickedDocuments.add("clip.mp4", "video/mp4", VIDEO.length, VIDEO)));
        Intent result = new Intent();
        result.setClipData(clips);
        picked(MainActivity.REQUEST_VIDEOS, result);
        // The count in the toast is onActivityResult's imported counter, so both picks must have
        // succeeded.
        assertEquals(context.getString(R.string.hub_local_media_imported_count, 2), awaitToast());
        JSONArray catalog = catalog();
        assertEquals(2, catalog.length());
        assertEquals("Ratatouille", catalog.getJSONObject(0).getString("title"));
        // The provider gave this document the type application/octet-stream, so the stored type
        // does not come from the picker's type.
        assertEquals("video/x-matroska", catalog.getJSONObject(0).getString("mime"));
    }

    @Test public void nonVideoAndSizeMismatchAreRefused() throws Exception {
        // Audio with a correct size, then video that declares one byte more than the 18 it holds.
        // Both fail, imported stays 0 and the failure toast is shown.
        ClipData clips = ClipData.newRawUri("videos", PickedDocuments.add("song.mp4", "audio/mp4", VIDEO.length, VIDEO));
        clips.addItem(new ClipData.Item(PickedDocuments.add("short.mp4", "video/mp4", VIDEO.length + 1, VIDEO)));
        Intent result = new Intent();
        result.setClipData(clips);
        picked(MainActivity.REQUEST_VIDEOS, result);
        assertEquals(context.getString(R.string.hub_local_media_import_failed), awaitToast());
        assertEquals(0, catalog().length());
        // Comparing with an empty array also needs the folder to exist, because File.list gives
        // null for a missing folder. Failed copies therefore leave the folder but no partial file.
        assertArrayEquals(new String[0], new File(context.getNoBackupFilesDir(), "device_videos").list());
    }

    @Test public void providerServesVideoReadOnlyUntilRemoved() throws Exception {
        String id = importOne();
        // The address pages and players use: the provider's authority, "videos", then the catalog
        // id.
        Uri uri = Uri.parse("content://" + DeviceVideoProvider.AUTHORITY + "/videos/" + id);
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The display name has lost its extension, while the size is the 18 bytes copied.
            assertEquals("clip", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(VIDEO.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("video/mp4", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(VIDEO, in.readAllBytes());
        }
        // Writing and deleting through the resolver are both refused, each with its own exception
        // type.
        try {
            resolver.openOutputStream(uri);
            fail("written");
        } catch (FileNotFoundException expected) { }
        try {
            resolver.delete(uri, null, null);
            fail("deleted");
        } catch (UnsupportedOperationException expected) { }

        // Only DeviceVideoProvider.remove takes the video away; afterwards the URI resolves to no
        // row at all.
        assertTrue(DeviceVideoProvider.remove(context, id));
        assertEquals(0, catalog().length());
        assertNull(resolver.query(uri, null, null, null, null));
    }

    @Test public void pickedImagesAreSavedPerLanguage() throws Exception {
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
        // An eight-byte image whose declared size matches, saved under the "en" name in
        // device_images.
        picked(MainActivity.REQUEST_IMAGE_EN, new Intent().setData(PickedDocuments.add("en.png", "image/png", png.length, png)));
        assertEquals(context.getString(R.string.hub_local_media_image_en_saved), awaitToast());
        assertArrayEquals(png, Files.readAllBytes(new File(context.getNoBackupFilesDir(), "device_images/en").toPath()));

        // Without this, awaitToast would return the "en" toast at once.
        ShadowToast.reset();
        // The declared size is one larger than the bytes, so the copy fails and no "es" file is
        // left behind.
        picked(MainActivity.REQUEST_IMAGE_ES, new Intent().setData(PickedDocuments.add("es.png", "image/png", png.length + 1, png)));
        assertEquals(context.getString(R.string.hub_local_media_image_failed), awaitToast());
        assertFalse(new File(context.getNoBackupFilesDir(), "device_images/es").exists());
    }
}
