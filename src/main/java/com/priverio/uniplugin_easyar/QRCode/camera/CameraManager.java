/*
 * Drives the back camera for live QR scanning. openDriver must come first: it opens the first
 * back-facing camera on a surface. startPreview and stopPreview track a previewing flag, and
 * requestPreviewFrame hands one frame to a decode handler. getFramingRect gives the scan area in
 * screen pixels, and getFramingRectInPreview maps it into preview coordinates for the decoder.
 * Before openDriver and after closeDriver, the camera methods do nothing, and isOpen and
 * switchFlashLight return false.
 */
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

/** The back camera for QR scanning: preview, one-shot frames for the decoder, torch, framing rectangle. */
public final class CameraManager {
    private final Context context;
    private final ZxingConfig config;
    private Camera camera;
    /**
     * Sensor rotation in degrees from CameraInfo; getFramingRectInPreview swaps axes when it is 90
     * or 270.
     */
    private int orientation;
    /**
     * Read once at open and sent as width and height with every frame message.
     */
    private Camera.Size previewSize;
    /**
     * Keeps start and stop from running twice and frame requests off a stopped preview.
     */
    private boolean previewing;

    public CameraManager(Context context, ZxingConfig config) {
        this.context = context;
        this.config = config;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Scans ids in order and stops at the first back-facing camera; with none, id ends equal
        // to the camera count.
        int id = 0;
        while (id < Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
            id++;
        }
        // A missing back camera is reported as IOException, the same failure as a bad preview
        // surface.
        if (id == Camera.getNumberOfCameras()) throw new IOException("No back camera");
        // Kept before anything can fail, so that closeDriver releases it.
        camera = Camera.open(id);
        orientation = info.orientation;
        // Rotates only the on-screen preview; preview frame bytes stay in sensor layout, hence the
        // axis swap in getFramingRectInPreview.
        camera.setDisplayOrientation(orientation);
        camera.setPreviewDisplay(holder);
        previewSize = camera.getParameters().getPreviewSize();
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // The preview is stopped and its callback cleared before release.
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
            // Clearing the one-shot callback first stops a pending frame request from firing after
            // the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            // One-shot: the camera calls it for a single frame and then drops it, so every further
            // frame needs a new request.
            camera.setOneShotPreviewCallback((data, theCamera) ->
                    handler.obtainMessage(what, previewSize.width, previewSize.height, data).sendToTarget());
        }
    }

    public synchronized boolean switchFlashLight(CaptureActivityHandler handler) {
        if (camera == null) return false;
        Camera.Parameters parameters = camera.getParameters();
        // Any mode but torch, null included, counts as off, so the toggle then turns the torch on.
        boolean on = !Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        // Returns the new state: true when the torch was just turned on.
        return on;
    }

    /** In screen pixels: the whole screen for full-screen scan, else a centred square of 5/8 the width. */
    public Rect getFramingRect() {
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        if (config.isFullScreenScan()) return new Rect(0, 0, screen.widthPixels, screen.heightPixels);
        // Example: a 1080×1920 screen gives side 1080·5/8 = 675, left (1080−675)/2 = 202, top
        // (1920−675)/2 = 622, so Rect(202, 622, 877, 1297).
        int side = Math.min(screen.widthPixels, screen.heightPixels) * 5 / 8;
        int left = (screen.widthPixels - side) / 2;
        int top = (screen.heightPixels - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /** The framing rectangle in a preview frame; turned a quarter on screen, the frame's rows are screen columns. */
    public Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
        // Example at orientation 90 with a 1080×1920 screen and a 1920×1080 preview: Rect(202,
        // 622, 877, 1297) maps to Rect(622·1920/1920, 202·1080/1080, 1297·1920/1920,
        // 877·1080/1080) = Rect(622, 202, 1297, 877).
        Rect rect = getFramingRect();
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // At 0 or 180 the preview axes match the screen, so each edge is scaled by its own axis's
        // preview-to-screen ratio.
        if (orientation % 180 == 0) {
            return new Rect(rect.left * previewWidth / screen.widthPixels, rect.top * previewHeight / screen.heightPixels,
                    rect.right * previewWidth / screen.widthPixels, rect.bottom * previewHeight / screen.heightPixels);
        }
        // The rectangle is centred, so its mirror image is the same.
        return new Rect(rect.top * previewWidth / screen.heightPixels, rect.left * previewHeight / screen.widthPixels,
                rect.bottom * previewWidth / screen.heightPixels, rect.right * previewHeight / screen.widthPixels);
    }
}
