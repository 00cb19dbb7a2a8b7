/*
 * Decodes a QR code from an image file on a thread of its own. The image is downsampled until its
 * longer side is at most 1024 pixels, copied to an ARGB array and read by ZXing with TRY_HARDER.
 * The callback is told of failure when the path is null, the file cannot be read or no code is
 * found, and it runs on this thread, not the UI thread.
 */
package com.priverio.uniplugin_easyar.QRCode.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public class DecodeImgThread extends Thread {
    private static final int MAX_SIDE = 1024;

    private final String path;
    private final DecodeImgCallback callback;

    public DecodeImgThread(String path, DecodeImgCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    @Override
    public void run() {
        Result result = path == null ? null : decode(path);
        if (result != null) {
            callback.onImageDecodeSuccess(result);
        } else {
            callback.onImageDecodeFailed();
        }
    }

    private static Result decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass fills outWidth and outHeight only, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits: 4000 px gives 2000 then 1000, so
        // inSampleSize 4. An unreadable file leaves sizes at −1, and the loop stays at 1.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Pixels are copied out first, so the bitmap is freed before decoding.
        bitmap.recycle();
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (ReaderException e) {
            return null;
        }
    }
}
