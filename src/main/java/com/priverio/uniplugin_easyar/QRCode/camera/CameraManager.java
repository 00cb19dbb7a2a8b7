package com.priverio.uniplugin_easyar.QRCode.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.priverio.uniplugin_easyar.QRCode.android.CaptureActivityHandler;
import com.priverio.uniplugin_easyar.QRCode.bean.ZxingConfig;

import java.io.IOException;
import java.util.List;

/**
 * Drives the back camera for QR scanning: its preview on the surface, one-shot preview frames for
 * the decoder, the torch, and the framing rectangle on screen and in the preview frame.
 */
public final class CameraManager {
    private final Context context;
    private final ZxingConfig config;
    private Camera camera;
    private int orientation;
    private boolean previewing;

    public CameraManager(Context context, ZxingConfig config) {
        this.context = context;
        this.config = config;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = 0;
        int count = Camera.getNumberOfCameras();
        while (id < count) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
            id++;
        }
        if (id == count) throw new IOException("No back camera");
        Camera theCamera = Camera.open(id);
        try {
            orientation = info.orientation;
            theCamera.setDisplayOrientation(orientation);
            Camera.Parameters parameters = theCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                theCamera.setParameters(parameters);
            }
            theCamera.setPreviewDisplay(holder);
        } catch (IOException | RuntimeException e) {
            theCamera.release();
            throw e;
        }
        camera = theCamera;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame goes to the handler as message what, with its width and height. */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback((data, theCamera) -> {
                Camera.Size size = theCamera.getParameters().getPreviewSize();
                handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
            });
        }
    }

    /** Toggles the torch and tells whether it is now on. */
    public synchronized boolean switchFlashLight(CaptureActivityHandler handler) {
        if (camera == null) return false;
        Camera.Parameters parameters = camera.getParameters();
        boolean on = !Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return on;
    }

    /** In screen pixels: the whole screen for full-screen scan, else a centred square of 5/8 the width. */
    public Rect getFramingRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (config.isFullScreenScan()) return new Rect(0, 0, width, height);
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /**
     * The framing rectangle in a preview frame of the given size; with the preview turned a quarter
     * on screen, screen rows are frame columns. The rectangle is centred, so its mirror image is
     * the same.
     */
    public Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
        Rect rect = getFramingRect();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (orientation % 180 != 0) {
            return new Rect(rect.top * previewWidth / height, rect.left * previewHeight / width,
                    rect.bottom * previewWidth / height, rect.right * previewHeight / width);
        }
        return new Rect(rect.left * previewWidth / width, rect.top * previewHeight / height,
                rect.right * previewWidth / width, rect.bottom * previewHeight / height);
    }
}
