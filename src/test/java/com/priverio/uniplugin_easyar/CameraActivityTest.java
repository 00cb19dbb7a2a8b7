package com.priverio.uniplugin_easyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.priverio.uniplugin_easyar.AR.ARView;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.easyar.CloudRecognizer;
import cn.easyar.Target;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private static final String VIDEO = "http://video.test/target.mp4";
    private final List<String> calls = new ArrayList<>();
    private final EasyARModule module = new EasyARModule();
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void addBackCameraWithFlash() {
        FeatureInfo flash = new FeatureInfo();
        flash.name = PackageManager.FEATURE_CAMERA_FLASH;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(flash);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    private UniJSCallback record(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                calls.add(name + " once " + JSON.toJSONString(data, SerializerFeature.MapSortField));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                calls.add(name + " " + JSON.toJSONString(data, SerializerFeature.MapSortField));
            }
        };
    }

    /** Does what the uni-app host and Android do: the page calls open, Android starts the screen. */
    private CameraActivity open(String appId, boolean cameraGranted) {
        Application app = RuntimeEnvironment.getApplication();
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        module.mUniSDKInstance = new AbsSDKInstance(app);
        JSONObject options = new JSONObject();
        options.put("cloudRecognitionServiceAppId", appId);
        module.open(options, record("onARScan"), record("onQRScan"), record("onCameraSwitch"), record("onFlashlightSwitch"),
                record("onFullScreenEnter"), record("onFullScreenExit"), record("onExit"));
        controller = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return activity = controller.get();
    }

    /** Switches to QR mode and creates the surface, as Android does once it is shown. */
    private Camera openQRCamera() {
        open(null, true);
        activity.findViewById(R.id.QRCodeLayout).performClick();
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.QRCode_view)).getHolder());
        return qrCamera();
    }

    private Camera qrCamera() {
        return ReflectionHelpers.getField(activity.getCameraManager(), "camera");
    }

    private ARView glView() {
        return (ARView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Waits for the decode thread's answers to reach the main looper. */
    private void waitForCalls(int count) throws InterruptedException {
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static BitMatrix qrCode(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    @Test
    public void openAttachesTheARViewOnlyWithCameraPermission() {
        open(null, true);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.preview)).getChildCount());
        assertEquals(activity.getString(R.string.AR_hint), ((TextView) activity.findViewById(R.id.hintText)).getText().toString());
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
            ViewGroup preview = open(null, false).findViewById(R.id.preview);
            assertEquals(0, preview.getChildCount());
            activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{result});
            assertEquals(result == PackageManager.PERMISSION_GRANTED ? 1 : 0, preview.getChildCount());
        }
    }

    @Test
    public void aTargetFoundInTheCloudReachesOnARScanOnce() {
        CloudRecognizer.addToGallery("gallery", new Target("uid-1", "meta-1"));
        open("gallery", true);
        idle(Duration.ofSeconds(3));
        assertEquals(List.of("onARScan \"meta-1\""), calls);
    }

    @Test
    public void nothingFoundOrNoExtrasSendsNothing() {
        open("empty-gallery", true);
        open(null, true);
        idle(Duration.ofSeconds(3));
        assertEquals(List.of(), calls);
    }

    @Test
    public void playedVideoGoesFullscreenOncePreparedAndBackLeavesIt() {
        CloudRecognizer.addToGallery("video", new Target("uid-2", "meta-2"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 500));
        open("video", true);
        idle(Duration.ofMillis(100));
        module.play(VIDEO);
        View fullScreen = activity.findViewById(R.id.FullVideoButton);
        StandardGSYVideoPlayer player = activity.findViewById(R.id.video_player);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        fullScreen.performClick();
        assertFalse(player.isIfCurrentIsFullscreen());
        assertEquals(View.VISIBLE, glView().getVisibility());

        idle(Duration.ofSeconds(1));
        fullScreen.performClick();
        assertTrue(player.isIfCurrentIsFullscreen());
        assertEquals(View.GONE, glView().getVisibility());
        activity.onBackPressed();
        assertFalse(player.isIfCurrentIsFullscreen());
        assertEquals(View.VISIBLE, glView().getVisibility());
        assertFalse(activity.isFinishing());
        assertEquals(List.of("onARScan \"meta-2\"", "onFullScreenEnter \"meta-2\"", "onFullScreenExit \"meta-2\""), calls);
    }

    @Test
    public void tabsSwitchModesAndTheActiveTabDoesNothing() {
        open(null, true);
        TextView hint = activity.findViewById(R.id.hintText);
        activity.findViewById(R.id.QRCodeLayout).performClick();
        assertEquals(activity.getString(R.string.QRCode_hint), hint.getText().toString());
        assertEquals(View.GONE, glView().getVisibility());
        activity.findViewById(R.id.QRCodeLayout).performClick();
        activity.findViewById(R.id.ARLayout).performClick();
        assertEquals(activity.getString(R.string.AR_hint), hint.getText().toString());
        assertEquals(View.VISIBLE, glView().getVisibility());
        assertEquals(List.of("onCameraSwitch 1", "onCameraSwitch 0"), calls);
    }

    @Test
    public void aPreviewFrameWithACodeIsSentAndScanningGoesOn() throws Exception {
        ShadowCamera camera = shadowOf(openQRCamera());
        assertTrue(camera.isPreviewing());
        camera.invokePreviewCallback(frame(null));
        camera.invokePreviewCallback(frame("first"));
        waitForCalls(2);
        camera.invokePreviewCallback(frame("second"));
        waitForCalls(3);
        assertEquals(List.of("onCameraSwitch 1", "onQRScan {\"data\":\"first\",\"success\":1}",
                "onQRScan {\"data\":\"second\",\"success\":1}"), calls);
    }

    /** An NV21 preview frame of the camera's size, white, with the code in its middle. */
    private byte[] frame(String text) throws Exception {
        Camera.Size size = qrCamera().getParameters().getPreviewSize();
        byte[] data = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(data, (byte) 255);
        if (text != null) {
            BitMatrix code = qrCode(text, 200);
            int left = (size.width - 200) / 2;
            int top = (size.height - 200) / 2;
            for (int y = 0; y < 200; y++)
                for (int x = 0; x < 200; x++)
                    if (code.get(x, y)) data[(top + y) * size.width + left + x] = 0;
        }
        return data;
    }

    @Test
    public void aPickedImageIsDecodedOrReportedFailedAndACancelledPickSendsNothing() throws Exception {
        openQRCamera();
        activity.findViewById(R.id.photoImageView).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("picked"))));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(null))));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("onCameraSwitch 1", "onQRScan {\"data\":\"picked\",\"success\":1}",
                "onQRScan {\"data\":{},\"success\":0}"), calls);
    }

    private static File png(String text) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix code = qrCode(text, 300);
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++)
                    if (code.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
        }
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void flashlightFollowsTheActiveMode() {
        open(null, true);
        View flash = activity.findViewById(R.id.flashImageView);
        Object arCamera = ReflectionHelpers.getField(glView(), "camera");
        flash.performClick();
        assertTrue(ReflectionHelpers.<Boolean>getField(arCamera, "torch"));
        flash.performClick();
        assertFalse(ReflectionHelpers.<Boolean>getField(arCamera, "torch"));

        activity.findViewById(R.id.QRCodeLayout).performClick();
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.QRCode_view)).getHolder());
        Camera camera = qrCamera();
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(List.of("onFlashlightSwitch 1", "onFlashlightSwitch 0", "onCameraSwitch 1",
                "onFlashlightSwitch 1", "onFlashlightSwitch 0"), calls);
    }

    @Test
    public void backFinishesAndDestroyReportsExitAndClearsSingleObject() {
        open(null, true);
        activity.findViewById(R.id.backImageView).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of("onExit once {\"data\":{},\"success\":1}"), calls);
        assertNull(SingleObject.instance().getActivity());
    }

    @Test
    public void pauseReleasesOnlyTheActiveQRCameraAndResumeOpensItAgain() {
        Camera camera = openQRCamera();
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertTrue(activity.getCameraManager().isOpen());
        assertEquals(View.GONE, glView().getVisibility());
    }

    @Test
    public void aCameraThatCannotOpenShowsTheDialogWhoseOKFinishes() {
        ShadowCamera.clearCameraInfo();
        openQRCamera();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_camera_framework_bug), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theQRScreenFinishesAfterFiveIdleMinutes() {
        openQRCamera();
        idle(Duration.ofMinutes(4));
        assertFalse(activity.isFinishing());
        idle(Duration.ofMinutes(1));
        assertTrue(activity.isFinishing());
    }
}
