/*
 * Stand-in for the device's media store (the system's MediaStore provider, authority "media"),
 * which Robolectric lacks. It keeps image rows in memory and their bytes in files under the
 * external storage folder their RELATIVE_PATH names: insert, query by item uri (the MediaStore
 * columns, sizes and dates read from the file) and delete. An item's streams are its file, handed
 * to Robolectric's content resolver at insert (its file descriptors need java.io opened to it).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps rows in a map keyed by an id counted up from 1, and stores each item's bytes in a file
 * whose name starts with that id.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DESCRIPTION,
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH};

    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    /** Puts a new, empty media store in place, as a device has one. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        String dir = values.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)
                ? values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) : Environment.DIRECTORY_PICTURES;
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        folder.mkdirs();
        row.put(MediaStore.MediaColumns._ID, id);
        File file = new File(folder, id + "_" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        rows.put(id, row);
        Uri item = ContentUris.withAppendedId(uri, id);
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        resolver.registerOutputStreamSupplier(item, () -> open(() -> new FileOutputStream(file)));
        resolver.registerInputStreamSupplier(item, () -> open(() -> new FileInputStream(file)));
        return item;
    }

    /**
     * Only an item uri finds a row. The selection, its arguments and sortOrder are ignored, and a
     * collection uri gives an empty cursor, whereas MediaStore lists the matching rows.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues row = rows.get(idOf(uri));
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        if (row == null) return cursor;
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            switch (columns[i]) {
                case MediaStore.MediaColumns.SIZE: values[i] = file.length(); break;
                case MediaStore.MediaColumns.DATE_MODIFIED: values[i] = file.lastModified() / 1000; break;
                default: values[i] = row.get(columns[i]);
            }
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(idOf(uri));
        if (row == null) return 0;
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    /**
     * Changes nothing and reports no rows, whereas MediaStore updates the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(idOf(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    private interface Opener<T> {
        T open() throws IOException;
    }

    private static <T> T open(Opener<T> opener) {
        try {
            return opener.open();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static long idOf(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
