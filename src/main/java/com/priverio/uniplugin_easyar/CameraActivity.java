/*
 * Runs a two-mode camera screen: an AR view that recognizes targets through a cloud recognition
 * service and plays a video on them, and a ZXing QR scanner, switched by tapping two tab layouts.
 * The fields CurrentRunning, ARRunning, torchMode and tracked record which mode is live. onResume
 * and onPause read them so that they start or stop only that mode, and switching tabs pauses one
 * mode before resuming the other. Results and state changes go out through the callbacks held by
 * SingleObject: target meta, QR JSON, mode 0/1, flashlight 0/1, fullscreen enter and exit, and
 * exit. The AR view is attached to the preview only after the camera permission succeeds. A GSY
 * fullscreen player can take over from AR and hands back to it when fullscreen is left.
 */
package com.priverio.uniplugin_easyar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;

import cn.easyar.FunctorOfVoidFromTargetAndBool;
import cn.easyar.Target;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.Result;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.priverio.uniplugin_easyar.AR.ARView;
import com.priverio.uniplugin_easyar.QRCode.android.BeepManager;
import com.priverio.uniplugin_easyar.QRCode.android.CaptureActivityHandler;
import com.priverio.uniplugin_easyar.QRCode.android.FinishListener;
import com.priverio.uniplugin_easyar.QRCode.android.InactivityTimer;
import com.priverio.uniplugin_easyar.QRCode.bean.ZxingConfig;
import com.priverio.uniplugin_easyar.QRCode.camera.CameraManager;
import com.priverio.uniplugin_easyar.QRCode.decode.DecodeImgCallback;
import com.priverio.uniplugin_easyar.QRCode.decode.DecodeImgThread;
import com.priverio.uniplugin_easyar.QRCode.decode.ImageUtil;
import com.priverio.uniplugin_easyar.QRCode.view.ViewfinderView;

import java.io.IOException;
import java.util.HashMap;

/**
 * Serves as the click listener for every tappable view and as the surface callback for the QR
 * preview. The getters below expose the scanner's handler, camera manager and viewfinder to other
 * classes.
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback {
    private String TAG = "CameraActivity";
    private String TAGTest = "CameraActivityTest";
    private String key = null;
    /**
     * These cloud recognition settings stay null until onCreate reads them from the intent, and
     * initAR passes them to ARView, so it must run after that read.
     */
    private String cloudRecognitionServiceServerAddress = null;
    private String apiKey = null;
    private String apiSecret = null;
    private String cloudRecognitionServiceAppId = null;

    /**
     * True while the AR preview is live. ARPause returns early when it is false, so a second
     * pause, such as onPause after a switch to QR or to fullscreen video, does nothing.
     */
    private boolean ARRunning = true;

    private LinearLayoutCompat ARLayout;
    private AppCompatImageView ARImageView;
    private TextView ARTextView;

    private LinearLayoutCompat QRCodeLayout;
    private AppCompatImageView QRCodeImageView;
    private TextView QRCodeTextView;

    private TextView hintTextView;
    private RelativeLayout headerLayout;

    private AppCompatImageView backImageView;

    private ARView glView;
    private Button fullScreenButton;

    private boolean surfaceCreated = false;

    private SurfaceView QRCodeView;
    /**
     * Tells QRCodeResume whether the QR surface already exists, so the camera can open at once, or
     * whether opening must wait for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * The scanner's decode-loop handler is created in initCamera after the driver opens and set
     * back to null in QRCodeResume and QRCodePause; null means no decode loop is running.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * Set by play once a target's video has started; ARPause hides the full-screen button only
     * after that has happened.
     */
    private boolean tracked = false;

    private BeepManager beepManager;
    private CameraManager cameraManager;
    private InactivityTimer inactivityTimer;
    public ZxingConfig config;


    private SurfaceHolder surfaceHolder;


    private StandardGSYVideoPlayer videoPlayer;

    private AppCompatImageView photoImageView;

    private OrientationUtils orientationUtils;

    /**
     * Holds the view id of the active tab, ARLayout or QRCodeLayout, so the screen starts in AR
     * mode; onClick and the lifecycle methods branch on it.
     */
    private int CurrentRunning = R.id.ARLayout;

    /**
     * The AR-mode flashlight state; onClick toggles it and ARPause resets it to false together
     * with the icon.
     */
    private boolean torchMode = false;

    private AppCompatImageView flashImageView;

    /**
     * Screen brightness on a 0–255 scale, saved when the video enters fullscreen and written back
     * when it quits.
     */
    private int CurrentLight = 0;

    static {
        // Enables vector drawables from resources for AppCompat once per class load, before any
        // layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);


        // The window is kept awake while the camera runs and draws behind a transparent status
        // bar, with a fullscreen UI hint on Android M and later.
        Window window = getWindow();
        //保持屏幕不黑屏
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Translucent status has to be cleared for setStatusBarColor to take effect alongside
        // DRAWS_SYSTEM_BAR_BACKGROUNDS.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);// 设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // A missing extra yields null, which is passed unchanged to ARView.
        Intent intent = getIntent();
        cloudRecognitionServiceServerAddress = intent.getStringExtra("cloudRecognitionServiceServerAddress");
        apiKey = intent.getStringExtra("apiKey");
        apiSecret = intent.getStringExtra("apiSecret");
        cloudRecognitionServiceAppId = intent.getStringExtra("cloudRecognitionServiceAppId");

        ARLayout = findViewById(R.id.ARLayout);
        ARLayout.setOnClickListener(this);
        ARImageView = findViewById(R.id.ARIamgeView);
        // The AR tab starts tinted with clickColor to match the initial CurrentRunning; the QR tab
        // keeps its layout colors until onClick retints both tabs.
        ARImageView.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.clickColor)));
        ARTextView = findViewById(R.id.ARTextView);
        ARTextView.setTextColor(getResources().getColor(R.color.clickColor));



        QRCodeLayout = findViewById(R.id.QRCodeLayout);
        QRCodeLayout.setOnClickListener(this);
        QRCodeImageView = findViewById(R.id.QRCodeImageView);

        QRCodeTextView = findViewById(R.id.QRCodeTextView);


        backImageView = findViewById(R.id.backImageView);
        backImageView.setOnClickListener(this);
        hintTextView = findViewById(R.id.hintText);
        hintTextView.setText(R.string.AR_hint);


        headerLayout = findViewById(R.id.headerLayout);


        // Registers this activity on the shared SingleObject, which also holds the JS callbacks
        // used throughout and is cleared in onDestroy.
        SingleObject.instance().setActivity(this);


        // initAR must come first because the permission callback adds glView to the preview
        // container. When the permission is already granted, onSuccess runs synchronously inside
        // this call. When CAMERA is denied, onFailure does nothing and glView is never attached.
        initAR();
        initQRCode();
        requestCameraPermission(new PermissionCallback() {
            @Override
            public void onSuccess() {
                ((ViewGroup) findViewById(R.id.preview)).addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onFailure() {

            }
        });

    }

    /**
     * Re-applied on every onResume, because the system bars can return while the activity is
     * paused; the sticky immersive flags let a swipe show the bars only briefly.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(  View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }


    /**
     * Builds the AR view from the cloud settings and the full-screen button that opens video from
     * it. On each target callback the target is stored in SingleObject, where the fullscreen enter
     * and exit callbacks read its meta later, and its meta string is sent to JS; the boolean
     * status is not read.
     */
    public void initAR() {
        fullScreenButton = findViewById(R.id.FullVideoButton);
        fullScreenButton.setOnClickListener(this);
        glView = new ARView(this, cloudRecognitionServiceServerAddress, apiKey, apiSecret, cloudRecognitionServiceAppId, new FunctorOfVoidFromTargetAndBool() {
            @Override
            public void invoke(Target target, boolean status) {
                SingleObject singleObject = SingleObject.instance();
                singleObject.setTarget(target);
                singleObject.getJsOnARScan().invokeAndKeepAlive(target.meta());
            }
        });
    }


    /**
     * While the fullscreen player is showing, only the video is resumed and AR stays paused behind
     * it. Otherwise the running flag is set and glView is shown and resumed.
     */
    public void ARResume() {
        if (videoPlayer != null && videoPlayer.isIfCurrentIsFullscreen()) {
            videoPlayer.onVideoResume();
            return;
        }
        ARRunning = true;
        glView.setVisibility(View.VISIBLE);
        glView.requestLayout();
        glView.onResume();

    }

    /**
     * The flash icon and torchMode are reset so that the next flash tap in AR mode turns the light
     * on again. The full-screen button is hidden only when a video has been started.
     */
    public void ARPause() {
        if (ARRunning == false) {
            return;
        }
        flashImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash));
        ARRunning = false;
        torchMode = false;
        glView.onPause();
        glView.setVisibility(View.GONE);

        if (tracked) {
            fullScreenButton.setVisibility(View.GONE);
            fullScreenButton.requestLayout();
        }
    }

    /**
     * Plays the URL on the AR surface, shows the full-screen button and also prepares the GSY
     * player with the same URL, so the button can continue the video in fullscreen.
     */
    public void play(String url) {
        tracked = true;
        glView.play(url);
        fullScreenButton.setVisibility(View.VISIBLE);
        fullScreenButton.requestLayout();
        initPlayer(url);
    }

    /**
     * Rotation is disabled until onPrepared, and sound is muted there while the player sits
     * hidden. Fullscreen size is chosen from the video dimensions, and caching is enabled while
     * playing.
     */
    public void initPlayer(String url) {
        videoPlayer = findViewById(R.id.video_player);
        orientationUtils = new OrientationUtils(this, videoPlayer);
        orientationUtils.setEnable(false);
        GSYVideoOptionBuilder gsyVideoOption = new GSYVideoOptionBuilder();
        gsyVideoOption.setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setAutoFullWithSize(true)
                .setShowFullAnimation(false)
                .setUrl(url)
                .setCacheWithPlay(true)
                .setVideoAllCallBack(new GSYSampleCallBack() {
                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);
                        //开始播放了才能旋转和全屏
                        GSYVideoManager.instance().setNeedMute(true);
                        orientationUtils.setEnable(true);
                    }

                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                        Debuger.printfError("***** onQuitFullscreen **** " + objects[0]);//title
                        Debuger.printfError("***** onQuitFullscreen **** " + objects[1]);//当前非全屏player
                        if (orientationUtils != null) {

                            setBrightness(CurrentLight);
                            Log.i(TAG, "onQuitFullscreen: "+CurrentLight);
                            orientationUtils.backToProtVideo();
                            videoPlayer.onVideoPause();
                            videoPlayer.setVideoAllCallBack(null);
                            videoPlayer = null;
                            SingleObject singleObject = SingleObject.instance();
                            singleObject.getJsOnFullScreenExit().invokeAndKeepAlive(singleObject.getTarget().meta());
                            ARResume();
                        }
                    }

                    @Override
                    public void onEnterFullscreen(String url, Object... objects) {
                        super.onEnterFullscreen(url, objects);
                        // Brightness is captured before anything changes so that onQuitFullscreen
                        // can restore it, and sound is switched on only for fullscreen viewing.
                        CurrentLight = getBrightness();
                        Log.i(TAG, "onEnterFullscreen: "+CurrentLight);
                        GSYVideoManager.instance().setNeedMute(false);

                        SingleObject singleObject = SingleObject.instance();
                        singleObject.getJsOnFullScreenEnter().invokeAndKeepAlive(singleObject.getTarget().meta());
                    }
                }).build(videoPlayer);

        videoPlayer.startPlayLogic();
    }

    /**
     * Seeks the GSY player to the point the AR playback had reached, resumes it, and then opens
     * its fullscreen window.
     */
    private void startFullscreenVideo(long position) {
        videoPlayer.seekTo(position);
        videoPlayer.onVideoResume();
        videoPlayer.startWindowFullscreen(this, true, true);
    }

    /**
     * The scanner is set up with beep and vibration off, accent-colored corners and scan line, and
     * decoding limited to the scan frame. The timer and beep manager are then built, taking their
     * settings from this config.
     */
    private void initQRCode() {
        config = new ZxingConfig();
        config.setPlayBeep(false);//是否播放扫描声音
        config.setShake(false);//是否震动
        config.setReactColor(R.color.colorAccent);//设置扫描框四个角的颜色
        config.setScanLineColor(R.color.colorAccent);//设置扫描线的颜色
        config.setFullScreenScan(false);//是否全屏扫描  设为false则只会在扫描框中进行扫
        initQRCodeView();
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        beepManager.setPlayBeep(config.isPlayBeep());
        beepManager.setVibrate(config.isShake());

    }

    private void initQRCodeView() {

        QRCodeView = findViewById(R.id.QRCode_view);
        QRCodeView.setOnClickListener(this);

        viewfinderView = findViewById(R.id.viewfinder_view);
        viewfinderView.setZxingConfig(this.config);

        photoImageView = findViewById(R.id.photoImageView);
        photoImageView.setOnClickListener(this);
        flashImageView = findViewById(R.id.flashImageView);
        flashImageView.setOnClickListener(this);

    }

    /**
     * photoClik is cleared here. Returning when the driver is already open stops a second open
     * from a resume racing surfaceCreated. Both an IOException and a RuntimeException end in the
     * error dialog.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        photoClik = false;
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // QRCodeResume sets handler to null before calling here, so each resume that opens the
            // camera gets a fresh handler bound to the new CameraManager.
            if (handler == null) {
                handler = new CaptureActivityHandler(this, cameraManager);
            }
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            displayFrameworkBugMessageAndExit();
        }
    }

    /**
     * Shows the scanner views, and shows the flash button only when the device reports a camera
     * flash. A new CameraManager is created on each resume, because QRCodePause closes the driver
     * of the previous one.
     */
    private void QRCodeResume() {
        switchVisibility(photoImageView, true);

        switchVisibility(QRCodeView, true);

        if (isSupportCameraLedFlash(getPackageManager())) {
            switchVisibility(flashImageView, true);

        }


        cameraManager = new CameraManager(getApplication(), this.config);

        viewfinderView.setCameraManager(cameraManager);

        handler = null;

        surfaceHolder = QRCodeView.getHolder();
        // When the surface already exists the camera opens now; otherwise this activity waits for
        // surfaceCreated to open it.
        if (hasSurface) {

            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }

        beepManager.updatePrefs();

        inactivityTimer.onResume();
    }

    /**
     * The flash button stays visible because AR mode also uses it. The decode handler is quit
     * synchronously before the driver is closed, so no decode step runs on a closed camera.
     */
    private void QRCodePause() {
        if (isSupportCameraLedFlash(getPackageManager())) {
            switchVisibility(flashImageView, true);
        }
        switchVisibility(photoImageView, false);
        switchVisibility(QRCodeView, false);

        flashImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash));
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        if (cameraManager != null) {
            cameraManager.closeDriver();
        }
    }

    /**
     * Called only from onDestroy: it stops the inactivity timer for good and halts the viewfinder
     * animation.
     */
    private void QRCodeDestroy() {
        if (inactivityTimer != null) {
            inactivityTimer.shutdown();
        }
        viewfinderView.stopAnimator();
    }

    private void switchVisibility(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        view.requestLayout();
    }

    /**
     * Scans the system feature list for FEATURE_CAMERA_FLASH. It returns false for a null
     * PackageManager and skips null entries.
     */
    public static boolean isSupportCameraLedFlash(PackageManager pm) {
        if (pm != null) {
            FeatureInfo[] features = pm.getSystemAvailableFeatures();
            for (FeatureInfo f : features) {
                if (f != null && PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reached from the scanner handler or from mHandler for a picked image. It sends
     * {"success":1,"data":text} to JS and then restarts preview decoding so that scanning
     * continues. When the handler is null, as in AR mode, the restart is skipped.
     */
    public void handleDecode(Result result) {
        inactivityTimer.onActivity();

        JSONObject data = new JSONObject();
        data.put("success", 1);
        data.put("data", result.getText());

        SingleObject.instance().getJsOnQRScan().invokeAndKeepAlive(data);
        if (handler != null) {
            handler.restartPreviewAndDecode();
        }
    }

    /**
     * A negative window brightness means no override, so the system setting is used instead.
     * Otherwise the 0–1 value is scaled and truncated: 0.5 × 255 = 127.5 gives 127.
     */
    private int getBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (lp != null) {
            if (lp.screenBrightness < 0) {
                return getSystemBrightness();
            } else {
                return (int) (lp.screenBrightness * 255);
            }
        }
        return 0;
    }

    /**
     * Does the reverse of getBrightness, so 127 becomes 0.498. After a restore the window keeps an
     * explicit brightness rather than following the system setting.
     */
    private void setBrightness(int brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (lp != null) {
            lp.screenBrightness = brightness / 255f;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Returns 0 when the SCREEN_BRIGHTNESS setting is not found.
     */
    private int getSystemBrightness() {
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return systemBrightness;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        int clickColor = getResources().getColor(R.color.clickColor);
        int unClickColor = getResources().getColor(R.color.defaultColor);
        // flag carries the new flashlight state to the icon and to JS; it stays 0 unless one of
        // the branches below turns the light on.
        int flag = 0; //0:close 1:open
        if (id == R.id.ARLayout) {
            // Tapping the tab that is already active does nothing. Otherwise the QR camera is
            // stopped before AR is resumed, and JS receives mode 0 for AR or 1 for QR.
            if (CurrentRunning == id) return;
            QRCodePause();
            ARResume();
            ARImageView.setImageTintList(ColorStateList.valueOf(clickColor));
            ARTextView.setTextColor(clickColor);

            QRCodeImageView.setImageTintList(ColorStateList.valueOf(unClickColor));
            QRCodeTextView.setTextColor(unClickColor);
            hintTextView.setText(R.string.AR_hint);
            headerLayout.setBackgroundResource(0);
            CurrentRunning = id;
            SingleObject.instance().getJsOnCameraSwitch().invokeAndKeepAlive(0);

        } else if (id == R.id.QRCodeLayout) {
            Log.i(TAG, "onClick: QRCode");
            if (CurrentRunning == id) return;
            ARPause();
            QRCodeResume();
            ARImageView.setImageTintList(ColorStateList.valueOf(unClickColor));
            ARTextView.setTextColor(unClickColor);

            QRCodeImageView.setImageTintList(ColorStateList.valueOf(clickColor));
            QRCodeTextView.setTextColor(clickColor);

            headerLayout.setBackgroundResource(R.color.viewfinder_mask);
            hintTextView.setText(R.string.QRCode_hint);
            CurrentRunning = id;
            SingleObject.instance().getJsOnCameraSwitch().invokeAndKeepAlive(1);

        } else if (id == R.id.backImageView) {
            this.finish();
        } else if (id == R.id.photoImageView) {
            // Request code 10 is matched in onActivityResult to decode the picked image.
            photoClik = true;
            Intent innerIntent = new Intent();
            innerIntent.setAction(Intent.ACTION_PICK);
            innerIntent.setType("image/*");
            this.startActivityForResult(innerIntent, 10);
        } else if (id == R.id.FullVideoButton) {
            // Fullscreen opens only after the AR video is prepared. AR is paused first, and the
            // player continues from glView's current position.
            if (glView.isPrepared()) {
                ARPause();
                startFullscreenVideo(glView.position());
            }

        } else if (id == R.id.flashImageView) {
            // In QR mode the new state is whatever switchFlashLight reports. In AR mode torchMode
            // is flipped, so false gives flag 1 and torchMode true.
            if (CurrentRunning == R.id.QRCodeLayout) {
                if (cameraManager.switchFlashLight(handler)) {
                    flag = 1;
                }

            } else if (CurrentRunning == R.id.ARLayout) {
                flag = !torchMode ? 1 : 0;
                torchMode = flag == 1;
                glView.switchFlashLight(torchMode);
            }
            flashImageView.setImageDrawable(getResources().getDrawable(flag == 1 ? R.drawable.ic_flash_open : R.drawable.ic_flash));
            SingleObject.instance().getJsOnFlashlightSwitch().invokeAndKeepAlive(flag);

        }
    }


    /**
     * Guarded by hasSurface, so the camera is opened only on the first creation after the surface
     * was last destroyed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAGTest, "surfaceCreated: ");
        if (!hasSurface) {
            hasSurface = true;
            surfaceCreated = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {


    }

    /**
     * Clearing the flag makes the next QRCodeResume wait for a new surface instead of opening the
     * camera on one that is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAGTest, "surfaceDestroyed: ");
        hasSurface = false;

    }


    private void displayFrameworkBugMessageAndExit() {
        // camera error
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("扫一扫");
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        // The OK button and dialog cancellation both go to the same FinishListener.
        builder.setPositiveButton(R.string.button_ok, new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }

    private boolean photoClik = false;
    /**
     * Created at field initialization on the main thread, this handler moves a picked image's
     * decode result from DecodeImgThread back to the UI thread before handleDecode runs.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 3: image decoded successfully
            if (msg.what == 3) {
                handleDecode((Result) msg.obj);
            }

        }
    };


    /**
     * The picked image's URI is resolved to a file path and decoded on a background thread.
     * Success goes through mHandler to handleDecode. Failure sends {"success":0,"data":{}} to JS
     * straight from the worker thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // 获取图片路径的方法调用
            String path = ImageUtil.getImageAbsolutePath(this, uri);
            new DecodeImgThread(path, new DecodeImgCallback() {
                @Override
                public void onImageDecodeSuccess(Result result) {
                    Message.obtain(mHandler, 3, result).sendToTarget();
                }

                @Override
                public void onImageDecodeFailed() {

                    JSONObject data = new JSONObject();
                    data.put("success", 0);
                    data.put("data", new Object());
                    SingleObject.instance().getJsOnQRScan().invokeAndKeepAlive(data);

                }
            }).start();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private interface PermissionCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Pending permission callbacks are keyed by request code; the serial below increments on each
     * request, so concurrent requests never share a code.
     */
    private HashMap<Integer, PermissionCallback> permissionCallbacks = new HashMap<Integer, PermissionCallback>();

    private int permissionRequestCodeSerial = 0;

    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission(PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only CAMERA is checked, and only its denial counts as failure.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                int requestCode = permissionRequestCodeSerial;
                permissionRequestCodeSerial += 1;
                permissionCallbacks.put(requestCode, callback);
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else {
                callback.onSuccess();
            }
        } else {
            callback.onSuccess();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes not in the map go only to super. The callback is removed before it is
        // invoked, so each request code fires at most once.
        if (permissionCallbacks.containsKey(requestCode)) {
            PermissionCallback callback = permissionCallbacks.get(requestCode);
            permissionCallbacks.remove(requestCode);
            boolean executed = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && Manifest.permission.CAMERA.equals(permissions[i])) {
                    executed = true;
                    callback.onFailure();
                }
            }
            // onSuccess runs unless CAMERA was denied.
            if (!executed) {
                callback.onSuccess();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Only the mode recorded in CurrentRunning is resumed, so a screen left in QR mode reopens the
     * scanner rather than AR.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
        Log.i(TAGTest, "onResume: ");
        if (CurrentRunning == R.id.ARLayout) {
            ARResume();
        } else if (CurrentRunning == R.id.QRCodeLayout) {
            QRCodeResume();
        }
    }


    @Override
    protected void onPause() {
        Log.i(TAGTest, "onPause: ");
        // The fullscreen video is paused here because ARPause returns early when fullscreen had
        // already set ARRunning to false.
        if (CurrentRunning == R.id.ARLayout) {
            ARPause();
            if (videoPlayer != null && videoPlayer.isIfCurrentIsFullscreen()) {
                videoPlayer.onVideoPause();
            }
        } else if (CurrentRunning == R.id.QRCodeLayout) {
            QRCodePause();
        }
        super.onPause();

    }

    @Override
    protected void onStop() {
        Log.i(TAGTest, "onStop: ");
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        Log.i(TAGTest, "onUserLeaveHint: ");
        super.onUserLeaveHint();
        Log.i(TAG, "onUserLeaveHint: ");
    }

    /**
     * Releases the AR view, scanner, video players and orientation listener. It then sends the
     * exit JSON with invoke rather than invokeAndKeepAlive, since it is the last callback, and
     * clears the singleton.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAGTest, "onDestroy: ");
        super.onDestroy();
        glView.Destroy();
        QRCodeDestroy();
        GSYVideoManager.releaseAllVideos();
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
        JSONObject data = new JSONObject();
        data.put("success", 1);
        data.put("data", new Object());
        SingleObject singleObject = SingleObject.instance();
        singleObject.getJsOnExit().invoke(data);
        singleObject.clear();
    }

    @Override
    public void onBackPressed() {
        // Once a player exists, GSY first gets the chance to leave fullscreen; if it reports that
        // it did, the back press ends there and the activity stays open.
        if (videoPlayer != null) {
            if (orientationUtils != null) {
                orientationUtils.backToProtVideo();
            }
            if (GSYVideoManager.backFromWindowFull(this)) {
                return;
            }
        }
        super.finish();

    }


}
