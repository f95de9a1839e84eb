/*
 * STAND-IN for the phone's MediaStore, which Robolectric does not have. Registered under the
 * authority "media" (register()), it keeps rows with a display name, MIME type, relative path and
 * pending flag, and each row's bytes in a file under target/media-store/. It answers insert,
 * openFile, update, query and delete as Downloader and TapAccessibilityService use them, for any
 * collection such as content://media/external/video/media.
 */
package com.zalvarex.pressa.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING};

    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private final File dir = new File("target/media-store");
    private long nextId = 1;

    /** Registers a new, empty store under the authority "media". */
    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override public boolean onCreate() {
        dir.mkdirs();
        return true;
    }

    @Override public synchronized Uri insert(Uri collection, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // MediaStore keeps a relative path with a closing slash.
        String rel = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (rel != null && !rel.endsWith("/")) row.put(MediaStore.MediaColumns.RELATIVE_PATH, rel + "/");
        long id = nextId++;
        row.put(MediaStore.MediaColumns._ID, id);
        rows.put(id, row);
        file(id).delete();
        return ContentUris.withAppendedId(collection, id);
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!rows.containsKey(id)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String where, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    /** One row for an item's URI, every row for a collection's. */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
        String[] cols = projection == null ? COLUMNS : projection;
        MatrixCursor c = new MatrixCursor(cols);
        for (ContentValues row : rows.values()) {
            if (isItem(uri) && row.getAsLong(MediaStore.MediaColumns._ID) != ContentUris.parseId(uri)) continue;
            Object[] values = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) values[i] = row.get(cols[i]);
            c.addRow(values);
        }
        return c;
    }

    @Override public synchronized int delete(Uri uri, String where, String[] args) {
        long id = ContentUris.parseId(uri);
        if (rows.remove(id) == null) return 0;
        file(id).delete();
        return 1;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    private File file(long id) {
        return new File(dir, String.valueOf(id));
    }
}
