/*
 * Runs the live QR decode loop. The constructor starts a decode thread and the preview, then asks
 * CameraManager for a frame, which arrives as a DECODE message on that thread. decode crops to the
 * framing rectangle, runs ZXing and posts DECODED to the main looper. There a result goes to
 * CameraActivity.handleDecode, and an empty one requests the next frame. quitSynchronously stops
 * the preview and the thread and drops results still pending.
 */
package com.priverio.uniplugin_easyar.QRCode.android;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.priverio.uniplugin_easyar.CameraActivity;
import com.priverio.uniplugin_easyar.QRCode.camera.CameraManager;

/** Decodes preview frames on a thread of its own; a code goes to the activity, none asks for the next frame. */
public final class CaptureActivityHandler extends Handler {
    private static final int DECODE = 1;
    private static final int DECODED = 2;

    private final CameraActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread = new HandlerThread("decode");
    /**
     * Handler on the decode thread; its callback reads frame bytes from obj and width and height
     * from arg1 and arg2, the layout requestPreviewFrame posts.
     */
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();

    public CaptureActivityHandler(CameraActivity activity, CameraManager cameraManager) {
        // Bound to the main looper, so handleMessage and the activity calls run on the UI thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), message -> {
            decode((byte[]) message.obj, message.arg1, message.arg2);
            return true;
        });
        // Preview must be running first, since requestPreviewFrame does nothing while not
        // previewing.
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    private void decode(byte[] data, int width, int height) {
        // Crop is recomputed per frame from that frame's own size.
        Rect rect = cameraManager.getFramingRectInPreview(width, height);
        Result result = null;
        try {
            // IllegalArgumentException covers a crop rectangle that does not fit the frame data;
            // it and a failed read both leave result null.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
                    width, height, rect.left, rect.top, rect.width(), rect.height(), false))));
        } catch (ReaderException | IllegalArgumentException e) {
            // No code in this frame.
        } finally {
            // decodeWithState keeps reader state between calls, so the reader is reset after every
            // frame, found or not.
            reader.reset();
        }
        // A null obj tells handleMessage no code was found.
        obtainMessage(DECODED, result).sendToTarget();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.obj != null) {
            activity.handleDecode((Result) message.obj);
        } else {
            // No code, so another one-shot frame is requested; after a code none is requested
            // here, and restartPreviewAndDecode resumes the loop.
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    public void restartPreviewAndDecode() {
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        // Also redraws the viewfinder overlay.
        activity.drawViewfinder();
    }

    public void quitSynchronously() {
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            // Waits at most 500 ms for the decode thread to end.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Discards results posted before the thread ended so none reaches the activity after
        // quitting.
        removeMessages(DECODED);
    }
}
