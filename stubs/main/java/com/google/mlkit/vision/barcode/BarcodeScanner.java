/*
 * Stand-in for ML Kit's BarcodeScanner. It decodes for real with ZXing: process() reads the
 * image's pixels on a background thread and completes its task with the QR codes found (an empty
 * list when there is none). A closed scanner processes nothing.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeScanner implements OptionalModuleApi, Closeable {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BarcodeScanner");
        thread.setDaemon(true);
        return thread;
    });

    private final int formats;
    private volatile boolean closed;

    BarcodeScanner(int formats) {
        this.formats = formats;
    }

    public Task<List<Barcode>> process(InputImage image) {
        TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
        if (closed) {
            source.setException(new IllegalStateException("BarcodeScanner is closed"));
            return source.getTask();
        }
        WORKER.execute(() -> {
            try {
                source.setResult(scan(image.getBitmapInternal()));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private List<Barcode> scan(Bitmap bitmap) {
        List<Barcode> found = new ArrayList<>();
        // Only QR codes are decoded, unlike ML Kit, which also reads EAN-13, Code 128 and other
        // formats; without the QR bit the list stays empty.
        if ((formats & Barcode.FORMAT_QR_CODE) == 0) return found;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // One code at most per image, unlike ML Kit, which returns every barcode found.
            found.add(new Barcode(new QRCodeReader().decode(image).getText()));
        } catch (NotFoundException | ChecksumException | FormatException e) {
            // no readable QR code in the image
        }
        return found;
    }

    @Override
    public void close() {
        closed = true;
    }
}
