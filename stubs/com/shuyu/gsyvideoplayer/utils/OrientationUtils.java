// GSYVideoPlayer stand-in: while enabled, the screen turns to landscape and back with the
// device; backToProtVideo returns it to portrait.
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class OrientationUtils extends OrientationEventListener {
    private final Activity activity;
    private boolean landscape;

    /**
     * The player argument is unused in this stub, whereas GSYVideoPlayer's OrientationUtils reads
     * the player's state before it rotates.
     */
    public OrientationUtils(Activity activity, StandardGSYVideoPlayer player) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees != ORIENTATION_UNKNOWN && ((degrees + 45) / 90 % 2 == 1) != landscape) {
            landscape = !landscape;
            activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void setEnable(boolean enable) {
        if (enable) enable();
        else disable();
    }

    public void backToProtVideo() {
        if (landscape) onOrientationChanged(0);
    }

    public void releaseListener() {
        disable();
    }
}
