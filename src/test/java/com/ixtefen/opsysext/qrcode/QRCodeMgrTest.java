/*
 * Feeds QRCodeMgr_MLKit pixel buffers of a QR code made with ZXing, then checks what decode
 * returns. A prepared buffer keeps decoding until stop or a failed prepare clears it, while
 * decodeRGB24Buffer decodes its own buffer once and leaves the prepared one alone. One test blocks
 * ML Kit's scanner worker to force a one-shot timeout. Another checks the decode-ability callbacks
 * with and without a current activity.
 */
package com.ixtefen.opsysext.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class QRCodeMgrTest {
    /**
     * An 80-pixel square, so an ARGB buffer needs 80 * 80 * 4 = 25600 bytes and an RGB one 19200.
     */
    private static final int SIZE = 80;
    private static BitMatrix code;

    @Before
    public void start() throws Exception {
        EngineHost.startGame();
        code = new QRCodeWriter().encode("friend:42", BarcodeFormat.QR_CODE, SIZE, SIZE);
    }

    /**
     * Writes the matrix as packed RGB, three bytes per pixel in row order: index i is x = i %
     * SIZE, y = i / SIZE. Set modules are black and the rest white.
     */
    private static ByteBuffer rgb24(BitMatrix matrix) {
        ByteBuffer rgb = ByteBuffer.allocateDirect(SIZE * SIZE * 3);
        for (int i = 0; i < SIZE * SIZE; i++) {
            byte v = matrix.get(i % SIZE, i / SIZE) ? 0 : (byte) 0xFF;
            rgb.put(v).put(v).put(v);
        }
        return rgb;
    }

    @Test
    public void preparedFramesDecodeUntilStopped() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        // The code is drawn into an ARGB bitmap, so copyPixelsToBuffer yields the bitmap's own
        // byte layout.
        for (int i = 0; i < SIZE * SIZE; i++) bitmap.setPixel(i % SIZE, i / SIZE, code.get(i % SIZE, i / SIZE) ? 0xFF000000 : 0xFFFFFFFF);
        ByteBuffer argb = ByteBuffer.allocateDirect(SIZE * SIZE * 4);
        bitmap.copyPixelsToBuffer(argb);

        assertTrue(QRCodeMgr_MLKit.prepareARGB32Buffer(argb, SIZE, SIZE));
        assertEquals("friend:42", QRCodeMgr_MLKit.decode());
        // Decoding the same prepared frame again still returns the text.
        assertEquals("friend:42", QRCodeMgr_MLKit.decode());
        assertTrue(QRCodeMgr_MLKit.prepareRGB24Buffer(rgb24(code), SIZE, SIZE));
        assertEquals("friend:42", QRCodeMgr_MLKit.decode());
        QRCodeMgr_MLKit.stop();
        // After stop, decode returns an empty string.
        assertEquals("", QRCodeMgr_MLKit.decode());
    }

    @Test
    public void oneShotDecodeLeavesTheSessionAndRejectsShortBuffers() throws Exception {
        ByteBuffer blank = ByteBuffer.allocateDirect(SIZE * SIZE * 3);
        // A blank buffer is prepared first, so the session by itself decodes nothing.
        assertTrue(QRCodeMgr_MLKit.prepareRGB24Buffer(blank, SIZE, SIZE));
        // The one-shot call decodes the buffer it is given.
        assertEquals("friend:42", QRCodeMgr_MLKit.decodeRGB24Buffer(rgb24(code), SIZE, SIZE));
        assertEquals("", QRCodeMgr_MLKit.decode());
        // A buffer of only SIZE bytes is too short for 80x80 RGB and gives an empty result.
        assertEquals("", QRCodeMgr_MLKit.decodeRGB24Buffer(ByteBuffer.allocate(SIZE), SIZE, SIZE));

        assertTrue(QRCodeMgr_MLKit.prepareRGB24Buffer(rgb24(code), SIZE, SIZE));
        // An RGB-sized 19200-byte buffer is rejected for ARGB, and the failed prepare also drops
        // the good session prepared just before.
        assertFalse(QRCodeMgr_MLKit.prepareARGB32Buffer(ByteBuffer.allocate(SIZE * SIZE * 3), SIZE, SIZE));
        assertEquals("", QRCodeMgr_MLKit.decode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void timedOutOneShotDecodeLeavesItsScanUnrecycledPixels() throws Exception {
        // the scanner's one worker is held, so the one-shot wait times out before the scan starts
        Field field = BarcodeScanner.class.getDeclaredField("WORKER");
        field.setAccessible(true);
        ExecutorService worker = (ExecutorService) field.get(null);
        CountDownLatch hold = new CountDownLatch(1);
        // The queued task blocks the scanner's single worker until the latch is counted down in
        // finally.
        worker.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A 50 ms limit runs out while the scan is still queued, so the call returns empty. The
        // finally block puts the limit back to 2000 ms.
        QRCodeMgr_MLKit.setOneShotDecodeTimeoutMs(50);
        try {
            assertEquals("", QRCodeMgr_MLKit.decodeRGB24Buffer(rgb24(code), SIZE, SIZE));
        } finally {
            hold.countDown();
            QRCodeMgr_MLKit.setOneShotDecodeTimeoutMs(2000);
        }
        // Waiting on an empty task lets the delayed scan finish before the logs are read.
        worker.submit(() -> { }).get();
        // No Bitmap log line may mention recycle.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Bitmap"))
            assertFalse(item.msg, item.msg.contains("recycle"));
    }

    @Test
    public void abilityIsReportedToTheCallback() throws Exception {
        String cb = "callback:com.ixtefen.opsysext.qrcode.QRCodeMgr_MLKit.IDecodeAbilityCallback";
        String q = "com.ixtefen.opsysext.qrcode.QRCodeMgr_MLKit.";
        String out = Calls.run(q + "setCallback(" + cb + ")", q + "refreshCanDecode()", q + "requestModelDownload()");
        // With an activity, decoding is possible and the model request succeeds with an empty
        // error.
        assertTrue(out, out.contains("onCanDecodeResult(true)"));
        assertTrue(out, out.contains("onFixDecodingAbilityResult(true, \"\")"));

        Activity activity = UnityPlayer.currentActivity;
        // Without a current activity, both calls report failure. The activity is put back in
        // finally.
        UnityPlayer.currentActivity = null;
        try {
            out = Calls.run(q + "refreshCanDecode()", q + "requestModelDownload()");
        } finally {
            UnityPlayer.currentActivity = activity;
        }
        assertTrue(out, out.contains("onCanDecodeResult(false)"));
        assertTrue(out, out.contains("onFixDecodingAbilityResult(false, \"UNSUPPORTED_ANDROID_API\")"));
    }
}
