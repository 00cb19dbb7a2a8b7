/*
 * Draws the QR scan overlay over the camera preview. Each draw darkens the screen outside
 * CameraManager's framing rectangle, marks its four corners and draws a scan line. The first draw
 * with the camera open starts an endless animator that moves the line by invalidating the view.
 * When the camera is closed, drawing is skipped and the animator is cancelled, so the next open
 * starts a new one. setZxingConfig must precede the first draw with an open camera.
 */
package com.priverio.uniplugin_easyar.QRCode.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.priverio.uniplugin_easyar.QRCode.bean.ZxingConfig;
import com.priverio.uniplugin_easyar.QRCode.camera.CameraManager;
import com.priverio.uniplugin_easyar.R;

/** While the QR camera is open: the mask round the framing rectangle, its corners and a moving scan line. */
public final class ViewfinderView extends View {
    private static final int CORNER_LENGTH = 40;
    private static final int CORNER_WIDTH = 8;
    /**
     * Scan line thickness in pixels; the animation range stops this far above the bottom edge so
     * the line stays inside the rectangle.
     */
    private static final int LINE_HEIGHT = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;
    private ZxingConfig config;
    private ValueAnimator animator;
    /**
     * Distance of the scan line below the rectangle's top, written by the animator.
     */
    private int lineOffset;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void setZxingConfig(ZxingConfig config) {
        this.config = config;
    }

    /**
     * Only schedules a redraw.
     */
    public void drawViewfinder() {
        invalidate();
    }

    public void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null || !cameraManager.isOpen()) {
            stopAnimator();
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        int width = getWidth();
        int height = getHeight();
        paint.setColor(getResources().getColor(R.color.viewfinder_mask));
        // Four bands: full width above and below the rectangle, plus strips left and right of it
        // between its top and bottom.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(getResources().getColor(config.getReactColor()));
        int l = frame.left, t = frame.top, r = frame.right, b = frame.bottom, c = CORNER_LENGTH, w = CORNER_WIDTH;
        // Each corner is two rectangles, 40 long and 8 thick, one along each edge meeting there.
        canvas.drawRect(l, t, l + c, t + w, paint);
        canvas.drawRect(l, t, l + w, t + c, paint);
        canvas.drawRect(r - c, t, r, t + w, paint);
        canvas.drawRect(r - w, t, r, t + c, paint);
        canvas.drawRect(l, b - w, l + c, b, paint);
        canvas.drawRect(l, b - c, l + w, b, paint);
        canvas.drawRect(r - c, b - w, r, b, paint);
        canvas.drawRect(r - w, b - c, r, b, paint);

        if (animator == null) {
            // Range fixed from the rectangle at the first draw; e.g. a 675 px rectangle moves the
            // offset 0 to 671 in 2 s, so the last line spans top+671 to top+675, the bottom edge.
            animator = ValueAnimator.ofInt(0, frame.height() - LINE_HEIGHT);
            animator.setDuration(2000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(animation -> {
                lineOffset = (int) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }
        paint.setColor(getResources().getColor(config.getScanLineColor()));
        canvas.drawRect(frame.left, frame.top + lineOffset, frame.right, frame.top + lineOffset + LINE_HEIGHT, paint);
    }
}
