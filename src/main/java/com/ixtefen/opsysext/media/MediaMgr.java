/*
 * Runs image album operations against the Android media store on behalf of the current Unity
 * activity: reading metadata, deleting entries, checking presence, turning an image into a
 * readable file path, and saving bytes or a file as a new image. Each public method hands its work
 * to one shared executor and returns at once. The result arrives later through the static callback
 * set by setCallback, on the executor's thread, and carries the caller's id so replies can be
 * matched to requests. Each task reads UnityPlayer.currentActivity when it runs, and failures are
 * caught and logged, with most reported through the callback's message rather than thrown.
 */
package com.ixtefen.opsysext.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaMgr {
    private static final String LOG_TAG = "MediaMgr";
    /**
     * Read by each task when it reports, not when it was queued, so calling setCallback also
     * redirects replies of tasks still waiting; while null, results are dropped.
     */
    private static IMediaMgrCallback _Callback = null;
    private static ThreadPoolExecutor _Executor;

    static {
        // With a core size of zero and an unbounded queue, a thread is started only when none is
        // running, because the queue never rejects; tasks therefore run one at a time in the order
        // submitted, and the idle thread exits after ten seconds.
        _Executor = new ThreadPoolExecutor(
                0, 4,
                10L, TimeUnit.SECONDS,
                new LinkedBlockingQueue());
    }

    /**
     * Returns an empty string when the cursor or column name is null or the cursor has no such
     * column, so a row lacking a column still yields a value; otherwise reads the current row,
     * which the caller must already have positioned.
     */
    static private String cursorGetString_Safe(Cursor cursor, String columnName) {
        if (cursor == null)
            return "";
        if (columnName == null)
            return "";
        int col = cursor.getColumnIndex(columnName);
        if (col < 0)
            return "";
        return cursor.getString(col);
    }
    /**
     * Same lookup as cursorGetString_Safe, but the caller picks the fallback; queryImagesInAlbum
     * passes -1 so a missing size or timestamp reads as -1 rather than 0.
     */
    static private long cursorGetLong_Safe(Cursor cursor, String columnName, long nullValue) {
        if (cursor == null)
            return nullValue;
        if (columnName == null)
            return nullValue;
        int col = cursor.getColumnIndex(columnName);
        if (col < 0)
            return nullValue;
        return cursor.getLong(col);
    }

    /**
     * Looks up each content URI string and reports parallel arrays where index i describes
     * identifiers[i]; an entry that cannot be read keeps empty strings and -1, so the reply always
     * has count slots.
     */
    public static void queryImagesInAlbum(long id, String[] identifiers) {
        _Executor.execute(() -> {
            if (identifiers == null) {
                if (_Callback != null)
                    _Callback.onQueryImagesInAlbumResult(id, "identifiers is null", 0, null, null, null, null, null, null);
                return;
            }

            final int count = identifiers.length;
            String[] names = new String[count];
            long[] sizes = new long[count];
            long[] created = new long[count];
            long[] modified = new long[count];
            String[] mime = new String[count];
            String[] desc = new String[count];

            for (int i = 0; i < count; i++) {
                String imageID = identifiers[i];

                // Defaults are set before the query so a failing or empty lookup leaves a
                // recognisable blank slot rather than the arrays' initial nulls and zeros.
                names[i] = "";
                sizes[i] = -1;
                created[i] = -1;
                modified[i] = -1;
                mime[i] = "";
                desc[i] = "";
                // The activity is read per identifier; if it is null the call throws inside the
                // try, and only that slot is logged and left at its defaults.
                try (Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(Uri.parse(imageID), null, null, null, null)) {
                    // Only the first row is read; a URI matching no row leaves the defaults.
                    if (cursor != null && cursor.moveToFirst()) {
                        names[i] = cursorGetString_Safe(cursor, MediaStore.Images.Media.DISPLAY_NAME);
                        sizes[i] = cursorGetLong_Safe(cursor, MediaStore.Images.Media.SIZE, -1);
                        created[i] = cursorGetLong_Safe(cursor, MediaStore.Images.Media.DATE_ADDED, -1);
                        modified[i] = cursorGetLong_Safe(cursor, MediaStore.Images.Media.DATE_MODIFIED, -1);
                        mime[i] = cursorGetString_Safe(cursor, MediaStore.Images.Media.MIME_TYPE);
                        desc[i] = cursorGetString_Safe(cursor, MediaStore.Images.Media.DESCRIPTION);
                        // The media store keeps these columns in seconds; scaling to milliseconds
                        // turns e.g. 1500 into 1500000, while -1 and 0 pass through unchanged so
                        // the missing marker survives.
                        if (created[i] > 0) created[i] *= 1000;
                        if (modified[i] > 0) modified[i] *= 1000;
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "queryImagesInAlbum: " + identifiers[i], e);
                }
            }

            // Sent with an empty message even when every slot failed; callers tell failures apart
            // by the blank values, not by msg.
            if (_Callback != null)
                _Callback.onQueryImagesInAlbumResult(id, "", count, names, sizes, created, modified, mime, desc);
        });
    }

    /**
     * Deletes each content URI and reports one flag per identifier, true only when the resolver
     * removed at least one row; a null identifiers array yields a null flag array with an empty
     * message.
     */
    public static void deleteImagesFromAlbum(long id, String[] identifiers) {
        _Executor.execute(() -> {
            String msg = "";
            boolean[] success = null;
            if (identifiers != null) {
                success = new boolean[identifiers.length];
            }
            ContentResolver contentResolver = null;
            Context ctx = UnityPlayer.currentActivity;
            if (ctx != null) {
                contentResolver = ctx.getContentResolver();
            } else {
                // Every flag stays false in this case, since the loop below needs a resolver.
                msg = "UnityPlayer.currentActivity is null";
            }
            if (contentResolver != null && identifiers != null) {
                for (int i = 0; i < identifiers.length; i++) {
                    String imageID = identifiers[i];
                    try {
                        int rows = contentResolver.delete(Uri.parse(imageID), null, null);
                        success[i] = rows > 0;
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "deleteImagesFromAlbum: " + imageID, e);
                        success[i] = false;
                        // Each failure overwrites msg, so the reply carries only the last failing
                        // identifier's message, which may itself be null.
                        msg = e.getMessage();
                    }
                }
            }
            if (_Callback != null)
                _Callback.onDeleteImagesFromAlbumResult(id, msg, success);
        });
    }

    /**
     * Reads the DATA column of the first matching row; returns null when there is no row or when
     * any step throws, so callers must treat null as having no usable path.
     */
    private static String getFilePathFromUri(ContentResolver contentResolver, Uri uri) {
        String filePath = null;
        try (Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                filePath = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "getFilePathFromUri", e);
        }
        return filePath;
    }

    /**
     * Reports true when querying the URI returns a row; a null activity reports false with a
     * message, and an unparsable URI or provider error reports false with the exception's message.
     */
    public static void isImageInAlbum(long id, String imagePath) {
        _Executor.execute(() -> {
            boolean result = false;
            String msg = "";
            try {
                ContentResolver contentResolver = null;
                Context ctx = UnityPlayer.currentActivity;
                if (ctx != null) {
                    contentResolver = ctx.getContentResolver();
                } else {
                    msg = "UnityPlayer.currentActivity is null";
                }
                if (contentResolver != null) {
                    Cursor cursor = contentResolver.query(Uri.parse(imagePath),
                            null, null,
                            null, null);
                    if (cursor != null) {
                        // moveToFirst is true only if the cursor holds at least one row, so a URI
                        // whose entry was deleted reports false.
                        result = cursor.moveToFirst();
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "isImageInAlbum: " + imagePath, e);
                msg = e.getMessage();
            }
            if (_Callback != null)
                _Callback.onIsImageInAlbumResult(id, imagePath, result, msg);
        });
    }

    /**
     * Resolves a content URI to a file the caller can read directly: the media store's own path
     * when it names an existing file, otherwise a copy written to the activity's cache directory;
     * an empty path is reported on any failure.
     */
    public static void loadImageFromAlbum(long id, String imagePath) {
        _Executor.execute(() -> {
            String filePath = "";
            String msg = "";
            try {
                ContentResolver contentResolver = null;
                Context ctx = UnityPlayer.currentActivity;
                if (ctx != null) {
                    contentResolver = ctx.getContentResolver();
                } else {
                    msg = "UnityPlayer.currentActivity is null";
                }
                if (contentResolver != null) {
                    Uri uri = Uri.parse(imagePath);
                    // try get file path, if success, return file path directly
                    String fp = getFilePathFromUri(contentResolver, uri);
                    // The path is checked on disk because the column can name a file that no
                    // longer exists.
                    if (fp != null && new File(fp).exists()) {
                        filePath = fp;
                    } else {
                        // otherwise, read file stream to temp file, and return temp file path
                        InputStream in = contentResolver.openInputStream(uri);

                        if (in != null) {
                            // A random name keeps repeated loads of the same URI from overwriting
                            // earlier copies; nothing in this class deletes these files, so the
                            // caller owns them.
                            String fileName = UUID.randomUUID().toString();
                            File dir = UnityPlayer.currentActivity.getCacheDir();
                            File file = new File(dir, fileName + ".tmp");
                            // Naming in as a resource closes the stream opened above even if the
                            // copy fails; a failure mid-copy leaves a partial file behind and
                            // reports an empty path.
                            try (in; OutputStream out = new FileOutputStream(file)) {
                                byte[] buffer = new byte[8192];
                                int bytesRead;
                                while ((bytesRead = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, bytesRead);
                                }
                                out.flush();
                            }
                            // Assigned only after the copy has finished, so a failed copy never
                            // reports a path.
                            filePath = file.getAbsolutePath();
                        } else {
                            msg = "InputStream is null";
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "loadImageFromAlbum: " + imagePath, e);
                msg = e.getMessage();
            }
            if (_Callback != null)
                _Callback.onLoadImageFromAlbumResult(id, imagePath, filePath, msg);
        });
    }

    /**
     * Stores encoded image bytes as a new album entry and reports its content URI string; if the
     * activity is null the task only logs and no reply is sent for this id.
     */
    public static void saveImageToAlbum(long id, byte[] data, final String title, final String description) {
        _Executor.execute(() -> {
            try
            {
                if (UnityPlayer.currentActivity == null)
                {
                    Log.w(LOG_TAG, "saveImageToAlbum: UnityPlayer.currentActivity is null!!!");
                    return;
                }

                if (data == null || data.length == 0)
                {
                    // Reported with an empty url so the caller still gets a reply for this id.
                    if (_Callback != null)
                        _Callback.onSaveImageToAlbumResult(id, "", "data is null or empty");
                    return;
                }

                String url;
                // From Android 10 the bytes are written unchanged into a new entry in a fixed DCIM
                // subfolder, named by title; older versions decode the bytes into a Bitmap and let
                // insertImage store it with title and description.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/FreeFire");

                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    // If insert returned null this throws and is reported through the catch below;
                    // a failed write removes the entry it left.
                    writeMediaEntry(resolver, imageUri, data);
                    url = imageUri.toString();
                }
                else
                {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
                    url = MediaStore.Images.Media.insertImage(resolver, bitmap, title, description);
                }

                if (_Callback != null)
                    _Callback.onSaveImageToAlbumResult(id, url, "");
            } catch (Exception e) {
                Log.w(LOG_TAG, "saveImageToAlbum", e);
                if (_Callback != null)
                    _Callback.onSaveImageToAlbumResult(id, "", e.getMessage());
            }
        });
    }

    /**
     * Writes the bytes into a new media entry. A null entry (insert failed) throws; a failed write
     * removes the entry it left and rethrows.
     */
    private static void writeMediaEntry(ContentResolver resolver, Uri imageUri, byte[] bytes) throws IOException {
        // Try-with-resources closes the stream before the catch runs, so the entry is deleted only
        // after the stream has been released.
        try (OutputStream os = resolver.openOutputStream(imageUri)) {
            os.write(bytes);
            os.flush();
        } catch (Exception e) {
            if (imageUri != null)
                resolver.delete(imageUri, null, null);
            // The rethrow fits the IOException declaration because Java rethrows e with only the
            // precise types the try block can throw.
            throw e;
        }
    }

    /**
     * Same flow as saveImageToAlbum, but the image comes from a file path: on Android 10 and later
     * the whole file is loaded into memory, before that it is decoded from disk into a Bitmap; a
     * null activity again sends no reply.
     */
    public static void saveImageFileToAlbum(long id, String filePath, final String title, final String description) {
        _Executor.execute(() -> {
            if (UnityPlayer.currentActivity == null)
            {
                Log.w(LOG_TAG, "saveImageFileToAlbum: UnityPlayer.currentActivity is null!!!");
                return;
            }
            if (filePath == null || filePath.isEmpty())
            {
                if (_Callback != null)
                    _Callback.onSaveImageToAlbumResult(id, "", "filePath is null or empty");
                return;
            }

            try {
                String url;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    File originalFile = new File(filePath);
                    if (!originalFile.exists())
                    {
                        if (_Callback != null)
                            _Callback.onSaveImageToAlbumResult(id, "", "file not exists");
                        return;
                    }

                    // The array is sized from the file length, so readFully throws if the file
                    // shrinks first, and a huge length can wrap negative in the cast, e.g.
                    // 3000000000 becomes -1294967296 and allocation throws; both reach the catch.
                    byte[] buffer = new byte[(int) originalFile.length()];
                    try (DataInputStream inputStream = new DataInputStream(new FileInputStream(originalFile))) {
                        inputStream.readFully(buffer);
                    }

                    ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/FreeFire");

                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    writeMediaEntry(resolver, imageUri, buffer);
                    url = imageUri.toString();
                }
                else
                {
                    // decodeFile yields null for a missing or undecodable file, which is reported
                    // here instead of being passed to insertImage.
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    if (bitmap == null)
                    {
                        if (_Callback != null)
                            _Callback.onSaveImageToAlbumResult(id, "", "bitmap is null");
                        return;
                    }

                    ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
                    url = MediaStore.Images.Media.insertImage(resolver, bitmap, title, description);
                }

                if (_Callback != null)
                    _Callback.onSaveImageToAlbumResult(id, url, "");
            } catch (Exception e) {
                Log.w(LOG_TAG, "saveImageToAlbum: " + filePath, e);
                if (_Callback != null)
                    _Callback.onSaveImageToAlbumResult(id, "", e.getMessage());
            }
        });
    }

    /**
     * Replaces the receiver for every MediaMgr reply; passing null silences replies.
     */
    public static void setCallback(IMediaMgrCallback callback) {
        _Callback = callback;
    }
}
