/*
 * Imports user-picked video documents into a no-backup private directory under random 32-hex-digit
 * names, records them in a JSON manifest, and serves them read-only through this content provider.
 * importVideo checks type and size, copies the bytes through a ".part" file and then appends a
 * manifest entry. catalog rebuilds a cleaned list from the manifest, dropping entries with
 * malformed ids or missing files, and remove deletes a file and then rewrites the manifest. Every
 * manifest read and write holds CATALOG_LOCK. Provider URIs carry this authority and the path
 * videos/<id>, which query, getType and openFile map back to the file and its catalog entry.
 */
package com.renbedor.hub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Read-only provider for imported videos kept in app-private storage. */
public final class DeviceVideoProvider extends ContentProvider {
    public static final String AUTHORITY = "com.renbedor.hub.device-media";
    private static final String PATH = "videos";
    private static final String DIR_NAME = "device_videos";
    private static final String MANIFEST_NAME = "manifest.json";
    private static final String TAG = "HubDeviceMedia";
    /**
     * 8 GiB cap, used both for imports and for dropping catalog entries whose file is larger.
     */
    private static final long MAX_VIDEO_BYTES = 8L * 1024 * 1024 * 1024;
    /**
     * 2 MiB cap on the manifest, checked against the file length and again while reading.
     */
    private static final long MAX_MANIFEST_BYTES = 2L * 1024 * 1024;
    static final long MAX_IMAGE_BYTES = 64L * 1024 * 1024;
    /**
     * Headroom of 256 MiB that must stay free beyond the expected size of a copy.
     */
    static final long MIN_FREE_BYTES = 256L * 1024 * 1024;
    /**
     * Static so that the provider methods and the static import and remove calls in one process
     * all serialize on the same monitor.
     */
    private static final Object CATALOG_LOCK = new Object();

    private static boolean isOpaqueId(String value) {
        // Exactly 32 lowercase hex characters, the form newOpaqueFile makes; ids therefore cannot
        // carry path separators or dots.
        return value != null && value.matches("[0-9a-f]{32}");
    }

    private static File videoDir(Context context) throws IOException {
        File dir = new File(context.getNoBackupFilesDir(), DIR_NAME);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Private media directory unavailable");
        }
        return dir;
    }

    private static File manifestFile(File directory) {
        return new File(directory, MANIFEST_NAME);
    }

    private static JSONArray readManifest(File directory) throws IOException, JSONException {
        File file = manifestFile(directory);
        // A missing manifest means an empty catalog. The running count during the read catches a
        // file that grows past the cap after the length check.
        if (!file.isFile()) return new JSONArray();
        if (file.length() > MAX_MANIFEST_BYTES) throw new IOException("Private manifest too large");
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > MAX_MANIFEST_BYTES)
                    throw new IOException("Private manifest too large");
                out.write(buffer, 0, read);
            }
            return new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally { in.close(); }
    }

    private static void writeManifest(File directory, JSONArray array) throws IOException {
        // Writes to manifest.json.part and syncs it, then renames it over the manifest, so the
        // manifest is replaced only by fully written content; on any failure the temp file is
        // removed and the error rethrown.
        File temp = new File(directory, MANIFEST_NAME + ".part");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.getFD().sync();
            out.close();
            if (!temp.renameTo(manifestFile(directory)))
                throw new IOException("Could not commit private manifest");
        } catch (Throwable e) {
            try { out.close(); } catch (IOException ignored) {}
            temp.delete();
            throw e;
        }
    }

    static final class DocumentInfo {
        final String name, mime; final long size;
        DocumentInfo(String name, String mime, long size) { this.name = name; this.mime = mime; this.size = size; }
    }

    static DocumentInfo inspectDocument(Context context, Uri uri) {
        // Non-content URIs get nulls and size -1. Query and type failures are swallowed, so null
        // name or mime and size -1 mean unknown.
        if (uri == null || !"content".equals(uri.getScheme())) return new DocumentInfo(null, null, -1);
        String name = null;
        long size = -1;
        Cursor c = null;
        try {
            String[] columns = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            c = context.getContentResolver().query(uri, columns, null, null, null);
            if (c != null && c.moveToFirst()) {
                int n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int s = c.getColumnIndex(OpenableColumns.SIZE);
                if (n >= 0 && !c.isNull(n)) name = c.getString(n);
                if (s >= 0 && !c.isNull(s)) size = c.getLong(s);
            }
        } catch (Exception ignored) { }
        finally { if (c != null) c.close(); }
        String mime = null;
        try { mime = context.getContentResolver().getType(uri); } catch (Exception ignored) { }
        return new DocumentInfo(name, mime, size);
    }

    /**
     * Drops parameters after ';', trims and lowercases, so "Video/MP4; codecs=avc1" becomes
     * "video/mp4"; null becomes "".
     */
    private static String cleanMime(String mime) {
        if (mime == null) return "";
        int params = mime.indexOf(';');
        return (params >= 0 ? mime.substring(0, params) : mime).trim().toLowerCase(Locale.US);
    }

    private static String extension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * A well-formed declared video type wins, and any other specific type rejects the document;
     * only a missing type or application/octet-stream falls back to the extension, so "movie.MKV"
     * as octet-stream gives video/x-matroska while "clip.mp4" declared audio/mp4 gives null.
     */
    private static String videoMime(String declared, String name) {
        String mime = cleanMime(declared);
        if (mime.startsWith("video/") && mime.matches("video/[a-z0-9.+-]+")) return mime;
        if (!mime.isEmpty() && !"application/octet-stream".equals(mime)) return null;
        String ext = extension(name);
        if ("mp4".equals(ext) || "m4v".equals(ext)) return "video/mp4";
        if ("mkv".equals(ext)) return "video/x-matroska";
        if ("mov".equals(ext)) return "video/quicktime";
        if ("webm".equals(ext)) return "video/webm";
        if ("avi".equals(ext)) return "video/x-msvideo";
        if ("3gp".equals(ext)) return "video/3gpp";
        if ("ogv".equals(ext)) return "video/ogg";
        if ("ts".equals(ext) || "m2ts".equals(ext) || "mts".equals(ext)) return "video/mp2t";
        if ("mpg".equals(ext) || "mpeg".equals(ext)) return "video/mpeg";
        return null;
    }

    /**
     * NFKC-normalizes, strips one known video extension in any case, and turns underscores, dots
     * and whitespace runs into single spaces, so "Ratatouille_2007.1080p.mkv" becomes "Ratatouille
     * 2007 1080p", which then maps to "Ratatouille". An empty result becomes "Película" plus the
     * first 8 id characters.
     */
    private static String normalizeTitle(String name, String fallbackId) {
        String title = name == null ? "" : Normalizer.normalize(name,
                Normalizer.Form.NFKC).trim();
        title = title.replaceFirst("(?i)\\.(mp4|m4v|mkv|mov|webm|avi|3gp|ogv|ts|m2ts|mts|mpg|mpeg)$", "")
                .replace('_', ' ').replaceAll("[.\\s]+", " ").trim();
        if (title.isEmpty()) return "Película " + fallbackId.substring(0, 8);
        // The key drops combining marks after NFD and lowercases for matching only. The three-word
        // check runs first so the sequel is not folded to "Avatar", and the word-boundary patterns
        // keep "avatars" from matching.
        String key = Normalizer.normalize(title, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.US);
        if (key.contains("avatar") && key.contains("way") && key.contains("water"))
            return "Avatar: The Way of Water";
        if (key.matches(".*(^|[^a-z])avatar([^a-z]|$).*")) return "Avatar";
        if (key.matches(".*(^|[^a-z])ratatouille([^a-z]|$).*")) return "Ratatouille";
        return title;
    }

    /**
     * Tries up to 20 dashless UUIDs, the form isOpaqueId accepts, until a name is not present; the
     * file itself is not created here.
     */
    private static File newOpaqueFile(File directory) throws IOException {
        for (int i = 0; i < 20; i++) {
            String id = UUID.randomUUID().toString().replace("-", "");
            File file = new File(directory, id);
            if (!file.exists()) return file;
        }
        throw new IOException("Could not allocate an opaque media name");
    }

    /**
     * A negative expectedBytes means unknown size, so only the headroom must be free; a known 1
     * GiB copy with 256 MiB headroom needs 1.25 GiB usable.
     */
    static void requireFreeSpace(File directory, long expectedBytes, long requiredBytes)
            throws IOException {
        long available = directory.getUsableSpace();
        if ((expectedBytes >= 0 && available < expectedBytes + requiredBytes)
                || (expectedBytes < 0 && available < requiredBytes))
            throw new IOException("Not enough free space");
    }

    /**
     * Bytes go to destination.part and are renamed into place only when complete; the limit and
     * expected size are checked before and during the copy.
     */
    static void copyDocument(Context context, Uri uri, File destination, long limit,
            long expectedBytes) throws IOException {
        if (uri == null || !"content".equals(uri.getScheme()))
            throw new IOException("Only content URIs can be imported");
        if (limit <= 0 || expectedBytes > limit) throw new IOException("Document is too large");
        File parent = destination.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs()))
            throw new IOException("Private destination unavailable");
        requireFreeSpace(parent, expectedBytes, MIN_FREE_BYTES);
        File temp = new File(parent, destination.getName() + ".part");
        if (temp.exists() && !temp.delete()) throw new IOException("Temporary import file unavailable");
        InputStream input = null; FileOutputStream output = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) throw new IOException("Document could not be opened");
            output = new FileOutputStream(temp);
            byte[] buffer = new byte[1 << 20]; long total = 0; int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // Stops as soon as the stream passes the limit or the declared size, so an
                // oversize source is never copied in full.
                if (total > limit || (expectedBytes >= 0 && total > expectedBytes))
                    throw new IOException("Document is too large");
                output.write(buffer, 0, read);
            }
            // An empty stream always fails, and a known size must match exactly; declared 1000
            // bytes but 999 read is rejected.
            if (total <= 0 || (expectedBytes >= 0 && total != expectedBytes))
                throw new IOException("Document copy is incomplete");
            // Syncing before the rename puts the published file's bytes on disk before its name
            // appears.
            output.flush(); output.getFD().sync(); output.close(); input.close();
            if (!temp.renameTo(destination)) throw new IOException("Could not publish imported document");
        } catch (Throwable e) {
            if (output != null) { try { output.close(); } catch (IOException ignored) {} }
            if (input != null) { try { input.close(); } catch (IOException ignored) {} }
            temp.delete();
            throw e;
        }
    }

    /**
     * Classifies the document, checks size, ensures the directory and free space, allocates a
     * name, copies, then appends the manifest entry; if any step after allocation fails, the
     * copied file is deleted so no file is left without an entry.
     */
    static void importVideo(Context context, Uri source) throws IOException, JSONException {
        DocumentInfo info = inspectDocument(context, source);
        String mime = videoMime(info.mime, info.name);
        if (mime == null) throw new IOException("Selected document is not a video");
        // Size 0 is refused, but unknown size -1 passes here and copyDocument enforces the cap
        // during the copy.
        if (info.size == 0 || info.size > MAX_VIDEO_BYTES)
            throw new IOException("Video size is not allowed");
        File directory = videoDir(context);
        requireFreeSpace(directory, info.size, MIN_FREE_BYTES);
        File target = newOpaqueFile(directory);
        try {
            copyDocument(context, source, target, MAX_VIDEO_BYTES, info.size);
            String id = target.getName();
            JSONObject item = new JSONObject();
            item.put("id", id); item.put("title", normalizeTitle(info.name, id));
            // Size is read from the copied file, not from the document's reported size.
            item.put("size", target.length()); item.put("added", System.currentTimeMillis());
            item.put("file", id); item.put("mime", mime);
            // Read, append and write happen under one lock so two concurrent imports cannot drop
            // each other's entries.
            synchronized (CATALOG_LOCK) { JSONArray manifest = readManifest(directory); manifest.put(item); writeManifest(directory, manifest); }
        } catch (Throwable e) { target.delete(); throw e; }
    }

    private static JSONArray catalogArray(Context context) throws IOException, JSONException {
        // Keeps only object entries whose id and file are the same opaque id with an existing file
        // of allowed size. Size comes from disk, titles are cut to 500 characters, and a bad mime
        // becomes video/mp4. The stored manifest is not rewritten.
        synchronized (CATALOG_LOCK) {
            JSONArray source = readManifest(videoDir(context)), result = new JSONArray();
            File directory = videoDir(context);
            for (int i = 0; i < source.length(); i++) {
                JSONObject old = source.optJSONObject(i); if (old == null) continue;
                String id = old.optString("id", ""), file = old.optString("file", "");
                if (!isOpaqueId(id) || !isOpaqueId(file) || !id.equals(file)) continue;
                File backing = new File(directory, file); if (!backing.isFile()) continue;
                long size = backing.length(); if (size <= 0 || size > MAX_VIDEO_BYTES) continue;
                JSONObject item = new JSONObject();
                String title = old.optString("title", id.substring(0, 8));
                if (title.length() > 500) title = title.substring(0, 500);
                String mime = cleanMime(old.optString("mime", ""));
                if (!mime.matches("video/[a-z0-9.+-]+")) mime = "video/mp4";
                item.put("id", id); item.put("title", title);
                item.put("size", size); item.put("added", old.optLong("added", 0));
                item.put("file", file); item.put("mime", mime);
                result.put(item);
            }
            return result;
        }
    }

    static String catalog(Context context) {
        // Any failure yields "[]", so callers always receive a JSON array string.
        try { return catalogArray(context).toString(); }
        catch (Exception e) { Log.w(TAG, "Could not read private movie catalog", e); return "[]"; }
    }

    static boolean remove(Context context, String id) {
        // Non-opaque ids are rejected before touching disk.
        if (!isOpaqueId(id)) return false;
        synchronized (CATALOG_LOCK) {
            try {
                File directory = videoDir(context), file = new File(directory, id);
                // The file is deleted first and a missing file counts as deleted; the return value
                // reflects only the file, since manifest entries matching by id or file are
                // dropped separately and written back only if something was removed.
                boolean fileDeleted = !file.exists() || file.delete();
                JSONArray manifest = readManifest(directory), kept = new JSONArray();
                for (int i = 0; i < manifest.length(); i++) {
                    JSONObject item = manifest.optJSONObject(i);
                    if (item != null && !id.equals(item.optString("id")) && !id.equals(item.optString("file")))
                        kept.put(item);
                }
                if (kept.length() != manifest.length()) writeManifest(directory, kept);
                return fileDeleted;
            } catch (Exception e) {
                Log.w(TAG, "Could not remove private movie", e); return false;
            }
        }
    }

    private String idForUri(Uri uri) {
        // Accepts only a content URI with this authority, no query or fragment, and exactly the
        // segments "videos" and an opaque id; anything else gives null.
        if (uri == null || !"content".equals(uri.getScheme())
                || !AUTHORITY.equals(uri.getAuthority()) || uri.getQuery() != null
                || uri.getFragment() != null) return null;
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !PATH.equals(segments.get(0)) || !isOpaqueId(segments.get(1)))
            return null;
        return segments.get(1);
    }

    private File fileForUri(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        String id = idForUri(uri);
        // A missing context, a rejected URI or a missing file all surface as
        // FileNotFoundException, the type provider callers expect.
        if (context == null || id == null) throw new FileNotFoundException("Invalid private media URI");
        try {
            File file = new File(videoDir(context), id);
            if (!file.isFile()) throw new FileNotFoundException("Private media not found");
            return file;
        } catch (IOException e) { throw new FileNotFoundException(e.getMessage()); }
    }

    private JSONObject catalogItem(String id) {
        try {
            // Searches the already filtered catalog, so an entry whose file is gone is not found;
            // any failure returns null.
            JSONArray catalog = new JSONArray(catalog(getContext()));
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject item = catalog.getJSONObject(i);
                if (id.equals(item.optString("id"))) return item;
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Nothing to set up; the media directory is created on first use.
     */
    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Unresolvable URIs give a null cursor.
        File file; try { file = fileForUri(uri); } catch (FileNotFoundException e) { return null; }
        // The last segment equals the id idForUri checked, since exactly two segments are allowed;
        // the display name falls back to that id when no catalog entry exists.
        String id = uri.getLastPathSegment(), title = id; JSONObject item = catalogItem(id);
        if (item != null) title = item.optString("title", title);
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        // Requested columns other than name and size stay null in the row.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = title;
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row); return cursor;
    }

    @Override public String getType(Uri uri) {
        String id = idForUri(uri); if (id == null) return null;
        JSONObject item = catalogItem(id); if (item == null) return null;
        String mime = cleanMime(item.optString("mime", ""));
        // Needs a catalog entry, whose mime was already cleaned there; the fallback keeps the
        // answer a video type.
        return mime.matches("video/[a-z0-9.+-]+") ? mime : "video/mp4";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File file = fileForUri(uri);
        try {
            // parseMode throws IllegalArgumentException on an unknown mode string; only plain read
            // mode is opened, and any write mode is refused.
            int parsed = ParcelFileDescriptor.parseMode(mode);
            if (parsed != ParcelFileDescriptor.MODE_READ_ONLY)
                throw new FileNotFoundException("Read-only media");
            return ParcelFileDescriptor.open(file, parsed);
        } catch (IllegalArgumentException e) { throw new FileNotFoundException("Invalid media mode"); }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // Entries change only through importVideo and remove, never through provider calls.
        throw new UnsupportedOperationException("Private media is read-only");
    }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Private media is read-only");
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Private media is read-only");
    }
}
