/*
 * Couples the EasyAR engine to a GL view. The constructor opens the back camera and creates the
 * cloud recognizer. onResume starts camera and tracker and posts the recognition loop, whose cloud
 * hits are loaded into the tracker once per uid. onPause stops all three in reverse order. play
 * runs a looping MediaPlayer that onResume and onPause resume or pause only once it is prepared.
 * Destroy pauses first, then closes recognizer, tracker, camera and player, so it must be the last
 * call.
 */
package com.priverio.uniplugin_easyar.AR;

import android.content.Context;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import cn.easyar.CameraDevice;
import cn.easyar.CameraDeviceType;
import cn.easyar.CloudRecognizationStatus;
import cn.easyar.CloudRecognizer;
import cn.easyar.FunctorOfVoidFromTargetAndBool;
import cn.easyar.ImageTracker;
import cn.easyar.InputFrame;

/**
 * While resumed, cloud recognition of the latest camera frame once a second. Drawing the camera
 * image and the video on the target is the engine's rendering: this renderer only clears.
 */
public class ARView extends GLSurfaceView {
    /**
     * Period of the recognition loop; each run reposts itself with this delay.
     */
    private static final long RECOGNITION_INTERVAL_MS = 1000;

    private final CameraDevice camera = new CameraDevice();
    private final ImageTracker tracker = ImageTracker.create();
    private final CloudRecognizer recognizer;
    /**
     * Handed to every loadTarget call, so the tracker reports each load through it.
     */
    private final FunctorOfVoidFromTargetAndBool callback;
    /**
     * Uids already handed to the tracker; Set.add returns false for a uid seen before, so a target
     * found again on later ticks is not loaded twice.
     */
    private final Set<String> loadedUids = new HashSet<>();
    /**
     * Main-looper handler that runs the loop; removeCallbacks on it in onPause is what ends the
     * loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * True only between the prepared callback and the next play call, so onResume and onPause
     * touch only a ready player.
     */
    private boolean prepared = false;

    private final Runnable recognition = new Runnable() {
        @Override
        public void run() {
            // peek may give null before the camera has delivered a frame; then the cloud call is
            // skipped but the loop still reschedules.
            InputFrame frame = camera.peek();
            if (frame != null) {
                recognizer.resolve(frame, result -> {
                    // Only a FoundTarget result with an unseen uid is loaded; any other status,
                    // and any repeat, is dropped.
                    if (result.getStatus() == CloudRecognizationStatus.FoundTarget && loadedUids.add(result.getTarget().uid())) {
                        tracker.loadTarget(result.getTarget(), callback);
                    }
                });
            }
            // Reposted on every run, so the loop keeps going until onPause removes it.
            handler.postDelayed(this, RECOGNITION_INTERVAL_MS);
        }
    };

    public ARView(Context context, String cloudRecognitionServiceServerAddress, String apiKey, String apiSecret, String cloudRecognitionServiceAppId, FunctorOfVoidFromTargetAndBool callback) {
        super(context);
        // The GLES 2 context must be requested before setRenderer, which GLSurfaceView enforces in
        // that order.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        // The camera is opened here, but frames only flow once onResume calls start.
        camera.openWithPreferredType(CameraDeviceType.Back);
        recognizer = CloudRecognizer.create(cloudRecognitionServiceServerAddress, apiKey, apiSecret, cloudRecognitionServiceAppId);
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Camera and tracker start before the first tick is posted, and that tick runs on a later
        // main-loop turn.
        camera.start();
        tracker.start();
        handler.post(recognition);
        if (prepared) player.start();
    }

    @Override
    public void onPause() {
        // The loop is removed first so no tick peeks a stopped camera; super.onPause runs last,
        // after the engine has stopped.
        handler.removeCallbacks(recognition);
        tracker.stop();
        camera.stop();
        if (prepared) player.pause();
        super.onPause();
    }

    public void play(String url) {
        // The previous player is released before being replaced, and prepared is cleared so the
        // new video counts as not ready.
        if (player != null) player.release();
        prepared = false;
        player = new MediaPlayer();
        player.setLooping(true);
        // Runs when async preparation ends: marks the player ready and starts it, and setLooping
        // makes it repeat.
        player.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            // With a bad source the player stays unprepared and nothing plays; the error is only
            // logged.
            Log.w("ARView", "cannot play " + url, e);
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Position in milliseconds; player is null until the first play call.
     */
    public long position() {
        return player.getCurrentPosition();
    }

    public void switchFlashLight(boolean on) {
        camera.setFlashTorchMode(on);
    }

    public void Destroy() {
        // onPause stops the loop, tracker and camera before they are closed.
        onPause();
        recognizer.close();
        tracker.close();
        camera.close();
        if (player != null) player.release();
    }
}
