/*
 * Stores beep and vibrate flags set from outside. updatePrefs creates a full-volume music-stream
 * tone generator only when beeping is on and none exists yet. close releases it and clears the
 * field, so a later updatePrefs can create a new one. Both methods are synchronized so creation
 * and release cannot interleave.
 */
package com.priverio.uniplugin_easyar.QRCode.android;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/** Holds the scan feedback settings; the beep's tone is prepared only while beeping is on. */
public final class BeepManager {
    private final Activity activity;
    private ToneGenerator toneGenerator;
    private boolean playBeep;
    private boolean vibrate;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public synchronized void updatePrefs() {
        if (playBeep && toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
    }

    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
