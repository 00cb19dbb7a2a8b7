/*
 * Finishes the activity five minutes after the last onActivity. Each call removes the pending
 * finish and reposts it. onResume starts the countdown, and onPause and shutdown cancel it.
 */
package com.priverio.uniplugin_easyar.QRCode.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Finishes the activity after five minutes without a scan while running. */
public final class InactivityTimer {
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    /**
     * Main-looper handler, so the finish runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish;

    public InactivityTimer(Activity activity) {
        finish = activity::finish;
    }

    public void onActivity() {
        handler.removeCallbacks(finish);
        handler.postDelayed(finish, INACTIVITY_DELAY_MS);
    }

    public void onResume() {
        onActivity();
    }

    public void onPause() {
        handler.removeCallbacks(finish);
    }

    public void shutdown() {
        onPause();
    }
}
