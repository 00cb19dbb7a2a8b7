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
import java.util.function.BooleanSupplier;

import cn.easyar.CloudRecognizer;
import cn.easyar.Target;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** Each job started as the uni-app host does, through EasyARModule.open. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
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
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    private UniJSCallback record(String name) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                invokeAndKeepAlive("once " + JSON.toJSONString(data, SerializerFeature.MapSortField));
            }

            public void invokeAndKeepAlive(Object data) {
                calls.add(name + " " + (data instanceof String ? data : JSON.toJSONString(data, SerializerFeature.MapSortField)));
            }
        };
    }

    private CameraActivity open(String appId, boolean cameraGranted) {
        Application app = RuntimeEnvironment.getApplication();
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        module.mUniSDKInstance = new AbsSDKInstance(app);
        JSONObject options = new JSONObject();
        options.put("cloudRecognitionServiceAppId", appId);
        module.open(options, record("onARScan"), record("onQRScan"), record("onCameraSwitch"), record("onFlashlightSwitch"),
                record("onFullScreenEnter"), record("onFullScreenExit"), record("onExit"));
        controller = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The QR tab, then the surface created as Android does once it shows. */
    private Camera qrMode() {
        click(R.id.QRCodeLayout);
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.QRCode_view)).getHolder());
        return activity.getCameraManager().isOpen() ? ReflectionHelpers.getField(activity.getCameraManager(), "camera") : null;
    }

    private View glView() {
        return ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Waits for the decode thread's answers to reach the main looper. */
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(Duration.ZERO);
        }
    }

    private static BitMatrix qrCode(String text, int size) throws Exception {
        return text == null ? new BitMatrix(size) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    @Test
    public void openAttachesTheARViewOnlyWithCameraPermission() {
        open(null, true);
        assertEquals(activity.getString(R.string.AR_hint), ((TextView) activity.findViewById(R.id.hintText)).getText().toString());
        assertTrue(glView().isShown());
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            open(null, false);
            assertNull(glView());
            activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{result});
            assertEquals(result == PackageManager.PERMISSION_GRANTED, glView() != null);
        }
    }

    @Test
    public void onlyATargetFoundInTheCloudReachesOnARScanAndOnlyOnce() {
        CloudRecognizer.addToGallery("gallery", new Target("uid-1", "meta-1"));
        open(null, true);
        open("empty-gallery", true);
        open("gallery", true);
        idle(Duration.ofSeconds(3));
        assertEquals(List.of("onARScan meta-1"), calls);
    }

    @Test
    public void playedVideoGoesFullscreenOncePreparedAndBackLeavesIt() {
        String video = "http://video.test/target.mp4";
        CloudRecognizer.addToGallery("video", new Target("uid-2", "meta-2"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(10000, 500));
        open("video", true);
        idle(Duration.ofMillis(100));
        module.play(video);
        StandardGSYVideoPlayer player = activity.findViewById(R.id.video_player);
        assertTrue(activity.findViewById(R.id.FullVideoButton).isShown());
        click(R.id.FullVideoButton);
        assertFalse(player.isIfCurrentIsFullscreen());
        assertTrue(glView().isShown());

        idle(Duration.ofSeconds(1));
        click(R.id.FullVideoButton);
        assertTrue(player.isIfCurrentIsFullscreen() && player.isShown());
        assertFalse(glView().isShown());
        activity.onBackPressed();
        assertFalse(player.isIfCurrentIsFullscreen() || player.isShown());
        assertTrue(glView().isShown());
        assertFalse(activity.isFinishing());
        assertEquals(List.of("onARScan meta-2", "onFullScreenEnter meta-2", "onFullScreenExit meta-2"), calls);
    }

    @Test
    public void tabsSwitchModesAndTheActiveTabDoesNothing() {
        open(null, true);
        qrMode();
        assertEquals(activity.getString(R.string.QRCode_hint), ((TextView) activity.findViewById(R.id.hintText)).getText().toString());
        assertFalse(glView().isShown());
        click(R.id.QRCodeLayout);
        click(R.id.ARLayout);
        assertTrue(glView().isShown());
        assertFalse(activity.getCameraManager().isOpen());
        assertEquals(List.of("onCameraSwitch 1", "onCameraSwitch 0"), calls);
    }

    @Test
    public void aPreviewFrameWithACodeIsSentAndScanningGoesOn() throws Exception {
        open(null, true);
        ShadowCamera camera = shadowOf(qrMode());
        for (String text : new String[]{null, "first", "second"}) {
            waitUntil(() -> ReflectionHelpers.getField(camera, "previewCallback") != null);
            camera.invokePreviewCallback(frame(text));
            // A one-shot callback is gone once it has had its frame.
            ReflectionHelpers.setField(camera, "previewCallback", null);
        }
        waitUntil(() -> calls.size() == 3);
        assertEquals(List.of("onCameraSwitch 1", "onQRScan {\"data\":\"first\",\"success\":1}",
                "onQRScan {\"data\":\"second\",\"success\":1}"), calls);
    }

    /** A 640x480 NV21 preview frame, white, with the code in its middle. */
    private static byte[] frame(String text) throws Exception {
        byte[] data = new byte[640 * 480 * 3 / 2];
        BitMatrix code = qrCode(text, 200);
        for (int i = 0; i < 640 * 480; i++) {
            int x = i % 640 - 220, y = i / 640 - 140;
            data[i] = (byte) (x >= 0 && x < 200 && y >= 0 && y < 200 && code.get(x, y) ? 0 : 255);
        }
        return data;
    }

    @Test
    public void aPickedImageIsDecodedOrReportedFailedAndACancelledPickSendsNothing() throws Exception {
        open(null, true);
        qrMode();
        click(R.id.photoImageView);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, pick.requestCode);
        for (String text : new String[]{"picked", null}) {
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(text))));
            idle(Duration.ZERO);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("onCameraSwitch 1", "onQRScan {\"data\":\"picked\",\"success\":1}",
                "onQRScan {\"data\":{},\"success\":0}"), calls);
    }

    private static File png(String text) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        BitMatrix code = qrCode(text, 300);
        for (int i = 0; i < 300 * 300; i++)
            bitmap.setPixel(i % 300, i / 300, code.get(i % 300, i / 300) ? Color.BLACK : Color.WHITE);
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void flashlightFollowsTheActiveMode() {
        open(null, true);
        Object arCamera = ReflectionHelpers.getField(glView(), "camera");
        click(R.id.flashImageView);
        assertTrue(ReflectionHelpers.<Boolean>getField(arCamera, "torch"));
        click(R.id.flashImageView);
        assertFalse(ReflectionHelpers.<Boolean>getField(arCamera, "torch"));

        Camera camera = qrMode();
        click(R.id.flashImageView);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        click(R.id.flashImageView);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(List.of("onFlashlightSwitch 1", "onFlashlightSwitch 0", "onCameraSwitch 1",
                "onFlashlightSwitch 1", "onFlashlightSwitch 0"), calls);
    }

    @Test
    public void backFinishesAndDestroyReportsExitAndClearsSingleObject() {
        open(null, true);
        click(R.id.backImageView);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of("onExit once {\"data\":{},\"success\":1}"), calls);
        assertNull(SingleObject.instance().getActivity());
    }

    @Test
    public void pauseReleasesOnlyTheActiveQRCameraAndResumeOpensItAgain() {
        open(null, true);
        Camera camera = qrMode();
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertTrue(activity.getCameraManager().isOpen());
        assertFalse(glView().isShown());
    }

    @Test
    public void aCameraThatCannotOpenShowsTheDialogWhoseOKFinishes() {
        ShadowCamera.clearCameraInfo();
        open(null, true);
        qrMode();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_camera_framework_bug), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theQRScreenFinishesAfterFiveIdleMinutes() {
        open(null, true);
        qrMode();
        idle(Duration.ofMinutes(4));
        assertFalse(activity.isFinishing());
        idle(Duration.ofMinutes(1));
        assertTrue(activity.isFinishing());
    }
}
