/*
 * Decodes QR codes from caller-supplied raw pixel buffers through a lazily created barcode
 * scanner, and reports through a registered callback whether the scanning module is available or
 * can be installed. A session starts with prepareARGB32Buffer or prepareRGB24Buffer, which store a
 * caller-owned buffer and its size. Each later decode() reads whatever pixels that buffer holds at
 * that moment, until stop or releaseDecodeBuffer clears it. decodeRGB24Buffer is a separate
 * one-shot path with its own temporary buffer and a bounded wait. State is static and guarded by
 * the class lock, and every failure turns into "" or false rather than an exception.
 */
package com.ixtefen.opsysext.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.ixtefen.opsysext.IOpSysExtCallback;
import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class QRCodeMgr_MLKit {
    private static final int MIN_ANDROID_API_LEVEL = 23;
    private static final String TAG = "QRCodeMgr_MLKit";
    /**
     * Reused by every session decode, so each frame does not allocate a new Bitmap; it is resized
     * only when the prepared width or height changes.
     */
    private static final DecodeBuffer sSessionDecodeBuffer = new DecodeBuffer();

    /**
     * Upper bound on the wait in decodeRGB24Buffer only; session decodes pass 0 and wait until the
     * scan task completes.
     */
    private static long sOneShotDecodeTimeoutMs = 2000;
    /**
     * Shared by session decodes, the one-shot path and the availability checks; null until
     * getScannerLocked creates it.
     */
    private static BarcodeScanner sScanner;
    private static int sSessionHeight;
    private static int sSessionWidth;
    private static IDecodeAbilityCallback sCallback;
    private static ByteBuffer sSessionARGB32;
    private static ByteBuffer sSessionRGB;

    private QRCodeMgr_MLKit() {
    }

    private static boolean awaitDecodeTask(final CountDownLatch latch) throws InterruptedException {
        latch.await();
        return true;
    }

    public static synchronized void clearCallback() {
        sCallback = null;
    }

    /**
     * Reads with absolute indexes, so the buffer's position is left untouched; the buffer must
     * hold at least 3 * pixelCount bytes. Example: bytes 0x12, 0x34, 0x56 become the int
     * 0xFF123456, with alpha forced opaque.
     */
    private static void copyRGB24ToARGB(final ByteBuffer rgb24, final int[] argb, final int pixelCount) {
        for (int i = 0, src = 0; i < pixelCount; i++, src += 3) {
            int r = rgb24.get(src) & 0xFF;
            int g = rgb24.get(src + 1) & 0xFF;
            int b = rgb24.get(src + 2) & 0xFF;
            argb[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }

    /**
     * Session decode: only one of the two session buffers is ever set, because each prepare call
     * clears both before storing its own. A timeout of 0 makes processBitmap wait until the scan
     * completes.
     */
    public static synchronized String decode() {
        try {
            if (Build.VERSION.SDK_INT < MIN_ANDROID_API_LEVEL) {
                return "";
            }

            if (isValidARGB32Buffer(sSessionARGB32, sSessionWidth, sSessionHeight))
                return decodeARGB32BufferLocked(sSessionARGB32, sSessionWidth, sSessionHeight, sSessionDecodeBuffer, 0);

            if (isValidRGB24Buffer(sSessionRGB, sSessionWidth, sSessionHeight))
                return decodeRGB24BufferLocked(sSessionRGB, sSessionWidth, sSessionHeight, sSessionDecodeBuffer, 0);

            return "";
        } catch (Throwable t) {
            Log.w(TAG, "decode failed", t);
            return "";
        }
    }

    /**
     * Copies the caller's bytes unchanged into the reusable ARGB_8888 bitmap, so the buffer must
     * already be in that bitmap's in-memory pixel layout.
     */
    private static String decodeARGB32BufferLocked(
            final ByteBuffer argb32, final int width, final int height, final DecodeBuffer buffer,
            final long timeoutMs) throws InterruptedException {
        final int pixelCount = getPixelCount(width, height);
        if (pixelCount <= 0)
            return "";

        buffer.ensure(width, height, pixelCount, false);
        // copyPixelsFromBuffer reads from the current position and advances it, so rewinding lets
        // the same buffer be decoded again on the next frame.
        argb32.position(0);
        buffer.bitmap.copyPixelsFromBuffer(argb32);
        return processBitmap(getScannerLocked(), buffer.bitmap, timeoutMs);
    }

    private static String decodeARGBBuffer(final BarcodeScanner scanner, final DecodeBuffer buffer,
                                           final long timeoutMs, final String traceName) throws InterruptedException {
        // Uses bitmapWidth as the row stride, because ensure sized the int array to exactly width *
        // height with no row padding.
        buffer.bitmap.setPixels(buffer.argbBuffer, 0, buffer.bitmapWidth, 0, 0, buffer.bitmapWidth, buffer.bitmapHeight);
        return processBitmap(scanner, buffer.bitmap, timeoutMs);
    }

    /**
     * One-shot decode that does not touch the session buffer. The finally block closes the shared
     * scanner as well, so the next session decode builds a new one.
     */
    public static synchronized String decodeRGB24Buffer(final ByteBuffer rgb24, final int width, final int height) {
        final DecodeBuffer tempBuffer = new DecodeBuffer();
        try {
            if (Build.VERSION.SDK_INT < MIN_ANDROID_API_LEVEL
                    || !isValidRGB24Buffer(rgb24, width, height))
                return "";

            getScannerLocked();
            return decodeRGB24BufferLocked(rgb24, width, height, tempBuffer, sOneShotDecodeTimeoutMs);
        } catch (Throwable t) {
            Log.w(TAG, "one-shot decode failed", t);
            return "";
        } finally {
            tempBuffer.release();
            releaseScannerLocked();
        }
    }

    private static String decodeRGB24BufferLocked(
            final ByteBuffer rgb24, final int width, final int height,
            final DecodeBuffer buffer, final long timeoutMs) throws InterruptedException {
        final int pixelCount = getPixelCount(width, height);
        if (pixelCount <= 0)
            return "";

        // true keeps an int array of pixelCount entries for the RGB-to-ARGB conversion before
        // setPixels.
        buffer.ensure(width, height, pixelCount, true);
        copyRGB24ToARGB(rgb24, buffer.argbBuffer, pixelCount);
        return decodeARGBBuffer(getScannerLocked(), buffer, timeoutMs, "rgb24");
    }

    /**
     * Prefers the application context over the activity, and falls back to the activity itself if
     * getApplicationContext returns null; returns null when no activity is current.
     */
    private static Context getApplicationContext() {
        final Context currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null)
            return null;

        final Context context = currentActivity.getApplicationContext();
        return context != null ? context : UnityPlayer.currentActivity;
    }

    private static synchronized IDecodeAbilityCallback getCallback() {
        return sCallback;
    }

    /**
     * Returns the first non-null barcode with a non-empty raw value, in list order. An empty or
     * null list, or one with no usable value, gives "", the same result callers get for a failure.
     */
    private static String getFirstRawValue(final List<Barcode> barcodes) {
        if (barcodes == null || barcodes.isEmpty())
            return "";

        for (final Barcode barcode : barcodes) {
            if (barcode == null)
                continue;

            final String rawValue = barcode.getRawValue();
            if (rawValue != null && rawValue.length() > 0)
                return rawValue;
        }
        return "";
    }

    /**
     * Synchronized on its own, because refreshCanDecode and requestModelDownload call it without
     * holding the class lock.
     */
    private static synchronized BarcodeScanner getScannerLocked() {
        if (sScanner == null) {
            sScanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build());
        }
        return sScanner;
    }

    /**
     * The size check is done in long, so a product such as 30000 x 30000 = 900,000,000 pixels,
     * needing 3.6e9 bytes, is rejected before the int cast instead of wrapping. Only capacity is
     * compared, so position and limit are not checked.
     */
    private static boolean isValidARGB32Buffer(final ByteBuffer argb32, final int width, final int height) {
        if (argb32 == null || width <= 0 || height <= 0)
            return false;

        final int pixelCount = getPixelCount(width, height);
        if (pixelCount <= 0)
            return false;

        final long requiredSize = (long) pixelCount * 4L;
        return requiredSize <= Integer.MAX_VALUE && argb32.capacity() >= (int) requiredSize;
    }

    private static boolean isValidRGB24Buffer(final ByteBuffer rgb24, final int width, final int height) {
        if (rgb24 == null || width <= 0 || height <= 0)
            return false;

        final int pixelCount = getPixelCount(width, height);
        if (pixelCount <= 0)
            return false;

        final long requiredSize = (long) pixelCount * 3L;
        return requiredSize <= Integer.MAX_VALUE && rgb24.capacity() >= (int) requiredSize;
    }

    /**
     * Listener exceptions are logged here, so a throwing listener cannot escape into the task
     * listener that called this.
     */
    private static void notifyCanDecode(final boolean canDecode) {
        final IDecodeAbilityCallback callback = getCallback();
        if (callback == null)
            return;

        try {
            callback.onCanDecodeResult(canDecode);
        } catch (Throwable t) {
            Log.w(TAG, "CanDecode callback failed", t);
        }
    }

    private static void notifyFixDecodingAbility(final boolean success, final String message) {
        final IDecodeAbilityCallback callback = getCallback();
        if (callback == null)
            return;

        try {
            callback.onFixDecodingAbilityResult(success, message != null ? message : "");
        } catch (Throwable t) {
            Log.w(TAG, "FixDecodingAbility callback failed", t);
        }
    }

    /**
     * Any rejection also ends the current session, so a failed prepare never leaves an earlier
     * buffer active. The scanner is created before the session is cleared, so a scanner failure
     * still ends the session through the catch block.
     */
    public static synchronized boolean prepareARGB32Buffer(final ByteBuffer argb32, final int width, final int height) {
        try {
            if (Build.VERSION.SDK_INT < MIN_ANDROID_API_LEVEL
                    || !isValidARGB32Buffer(argb32, width, height)) {
                stopSessionLocked();
                return false;
            }

            getScannerLocked();
            stopSessionLocked();
            final int pixelCount = getPixelCount(width, height);
            sSessionDecodeBuffer.ensure(width, height, pixelCount, false);

            // The buffer is stored by reference, not copied; the caller keeps ownership and must
            // keep it valid and the same size until stop or release.
            sSessionARGB32 = argb32;
            sSessionWidth = width;
            sSessionHeight = height;
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "prepare ARGB32 failed", t);
            stopSessionLocked();
            return false;
        }
    }

    public static synchronized boolean prepareRGB24Buffer(final ByteBuffer rgb24, final int width, final int height) {
        try {
            if (Build.VERSION.SDK_INT < MIN_ANDROID_API_LEVEL
                    || !isValidRGB24Buffer(rgb24, width, height)) {
                stopSessionLocked();
                return false;
            }

            getScannerLocked();
            stopSessionLocked();
            final int pixelCount = getPixelCount(width, height);
            sSessionDecodeBuffer.ensure(width, height, pixelCount, true);

            sSessionRGB = rgb24;
            sSessionWidth = width;
            sSessionHeight = height;
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "start failed", t);
            stopSessionLocked();
            return false;
        }
    }

    /**
     * The listeners run on a direct executor, so the latch is released on whatever thread
     * completes the task, without needing the main thread to be free. The complete listener is
     * added last, so the result or error is already set when the latch opens. A bounded wait
     * scans a copy, so the caller may recycle its bitmap while a timed-out scan still reads.
     */
    private static String processBitmap(final BarcodeScanner scanner, final Bitmap bitmap,
                                        final long timeoutMs) throws InterruptedException {
        final InputImage image = InputImage.fromBitmap(timeoutMs > 0 ? bitmap.copy(bitmap.getConfig(), false) : bitmap, 0);
        final AtomicReference<String> result = new AtomicReference<>("");
        final AtomicReference<Exception> error = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);

        scanner.process(image)
                .addOnSuccessListener(Runnable::run, barcodes -> result.set(getFirstRawValue(barcodes)))
                .addOnFailureListener(Runnable::run, error::set)
                .addOnCompleteListener(Runnable::run, task -> latch.countDown());

        // timeoutMs > 0 bounds the wait; 0 or less waits until the task completes, since
        // awaitDecodeTask always returns true. On a timeout the task keeps running, and its later
        // result is discarded.
        if (timeoutMs > 0 ? !latch.await(timeoutMs, TimeUnit.MILLISECONDS) : !awaitDecodeTask(latch)) {
            Log.w(TAG, "decode timed out");
            return "";
        }

        if (error.get() != null) {
            Log.w(TAG, "decode task failed", error.get());
            return "";
        }

        final String rawValue = result.get();
        return rawValue != null ? rawValue : "";
    }

    /**
     * Asynchronous: the answer arrives later through onCanDecodeResult, and every early failure
     * reports false through the same callback instead of returning an error.
     */
    public static void refreshCanDecode() {
        final Context context = getApplicationContext();
        if (context == null || Build.VERSION.SDK_INT < MIN_ANDROID_API_LEVEL) {
            notifyCanDecode(false);
            return;
        }

        final BarcodeScanner scanner;
        try {
            scanner = getScannerLocked();
        } catch (Throwable t) {
            Log.w(TAG, "refreshCanDecode init failed", t);
            notifyCanDecode(false);
            return;
        }

        try {
            ModuleInstall.getClient(context).areModulesAvailable(scanner)
                    .addOnSuccessListener(response -> notifyCanDecode(response.areModulesAvailable()))
                    .addOnFailureListener(t -> {
                        Log.w(TAG, "areModulesAvailable failed", t);
                        notifyCanDecode(false);
                    });
        } catch (Throwable t) {
            Log.w(TAG, "refreshCanDecode failed", t);
            notifyCanDecode(false);
        }
    }

    /**
     * Second step of requestModelDownload: after a successful install it checks availability
     * again, reporting success with "" or failure with MODEL_UNAVAILABLE.
     */
    private static void refreshCanDecodeAfterFix(final Context context) {
        try {
            ModuleInstall.getClient(context).areModulesAvailable(getScannerLocked())
                    .addOnSuccessListener(response -> notifyFixDecodingAbility(
                            response.areModulesAvailable(),
                            response.areModulesAvailable() ? "" : "MODEL_UNAVAILABLE"))
                    .addOnFailureListener(t -> {
                        Log.w(TAG, "areModulesAvailable after install failed", t);
                        notifyFixDecodingAbility(false, "MODEL_CHECK_FAILED");
                    });
        } catch (Throwable t) {
            Log.w(TAG, "refreshCanDecodeAfterFix failed", t);
            notifyFixDecodingAbility(false, "MODEL_CHECK_FAILED");
        }
    }

    public static synchronized void releaseDecodeBuffer() {
        try {
            stopSessionLocked();
            releaseScannerLocked();
        } catch (Throwable t) {
            Log.w(TAG, "release failed", t);
        }
    }

    /**
     * Callers must hold the class lock; closing and nulling means the next getScannerLocked builds
     * a fresh client.
     */
    private static void releaseScannerLocked() {
        if (sScanner == null)
            return;

        sScanner.close();
        sScanner = null;
    }

    /**
     * Result codes sent to onFixDecodingAbilityResult: UNSUPPORTED_ANDROID_API,
     * SCANNER_INIT_FAILED, MODEL_INSTALL_FAILED or REQUEST_MODEL_DOWNLOAD_FAILED on early failure.
     * Otherwise the outcome comes from refreshCanDecodeAfterFix.
     */
    public static void requestModelDownload() {
        final Context context = getApplicationContext();
        if (context == null || Build.VERSION.SDK_INT < MIN_ANDROID_API_LEVEL) {
            notifyFixDecodingAbility(false, "UNSUPPORTED_ANDROID_API");
            return;
        }

        final BarcodeScanner scanner;
        try {
            scanner = getScannerLocked();
        } catch (Throwable t) {
            Log.w(TAG, "requestModelDownload init failed", t);
            notifyFixDecodingAbility(false, "SCANNER_INIT_FAILED");
            return;
        }

        try {
            ModuleInstall.getClient(context)
                    .installModules(ModuleInstallRequest.newBuilder().addApi(scanner).build())
                    .addOnSuccessListener(response -> refreshCanDecodeAfterFix(context))
                    .addOnFailureListener(t -> {
                        Log.w(TAG, "installModules failed", t);
                        notifyFixDecodingAbility(false, "MODEL_INSTALL_FAILED");
                    });
        } catch (Throwable t) {
            Log.w(TAG, "requestModelDownload failed", t);
            notifyFixDecodingAbility(false, "REQUEST_MODEL_DOWNLOAD_FAILED");
        }
    }

    public static synchronized void setCallback(final IDecodeAbilityCallback callback) {
        sCallback = callback;
    }

    /**
     * Rejects zero and negative values, so the one-shot path always keeps a finite wait.
     */
    public static synchronized void setOneShotDecodeTimeoutMs(final long timeoutMs) {
        if (timeoutMs <= 0) {
            Log.w(TAG, "ignore invalid one-shot decode timeout: " + timeoutMs);
            return;
        }

        sOneShotDecodeTimeoutMs = timeoutMs;
    }

    public static synchronized void stop() {
        try {
            stopSessionLocked();
        } catch (Throwable t) {
            Log.w(TAG, "stop failed", t);
            // Resets the session fields again so that decode() finds no valid buffer after a
            // failed stop.
            sSessionRGB = null;
            sSessionARGB32 = null;
            sSessionWidth = 0;
            sSessionHeight = 0;
            sSessionDecodeBuffer.release();
        }
    }

    /**
     * Callers must hold the class lock; zeroing the size makes both validity checks in decode()
     * fail, so no stale buffer can be read.
     */
    private static void stopSessionLocked() {
        sSessionRGB = null;
        sSessionARGB32 = null;
        sSessionWidth = 0;
        sSessionHeight = 0;
        sSessionDecodeBuffer.release();
    }

    /**
     * Returns 0 for a non-positive or overflowing product; for example 65536 x 65536 =
     * 4,294,967,296 exceeds Integer.MAX_VALUE and gives 0, which every caller treats as "no
     * decode".
     */
    private static int getPixelCount(final int width, final int height) {
        final long pixelCount = (long) width * (long) height;
        if (pixelCount <= 0L || pixelCount > Integer.MAX_VALUE)
            return 0;

        return (int) pixelCount;
    }

    private static final class DecodeBuffer {
        private Bitmap bitmap;
        private int argbBuffer[];
        private int bitmapWidth;
        private int bitmapHeight;

        /**
         * Passing false drops any int array, because the ARGB32 path copies bytes straight into
         * the bitmap. The bitmap is recycled and recreated only when width or height changes.
         */
        private void ensure(
                final int width, final int height, final int pixelCount,
                final boolean reorderRGBToARGB) {
            if (reorderRGBToARGB && (argbBuffer == null || argbBuffer.length != pixelCount))
                argbBuffer = new int[pixelCount];

            if (!reorderRGBToARGB)
                argbBuffer = null;

            if (bitmap == null || bitmapWidth != width || bitmapHeight != height) {
                if (bitmap != null)
                    bitmap.recycle();
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmapWidth = width;
                bitmapHeight = height;
            }
        }

        private void release() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            bitmapWidth = 0;
            bitmapHeight = 0;
            argbBuffer = null;
        }
    }

    /**
     * onFixDecodingAbilityResult receives "" on success, or one of the upper-case result codes
     * sent by requestModelDownload and refreshCanDecodeAfterFix.
     */
    public interface IDecodeAbilityCallback extends IOpSysExtCallback {
        void onCanDecodeResult(boolean canDecode);

        void onFixDecodingAbilityResult(boolean success, String resultCode);
    }
}
