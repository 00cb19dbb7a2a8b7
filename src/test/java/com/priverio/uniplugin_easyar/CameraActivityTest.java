/*
 * Robolectric tests that open CameraActivity through EasyARModule.open and log every page callback
 * as a string in calls. They cover AR mode with cloud recognition, video and fullscreen, and QR
 * mode with live frames, picked images, flashlight, pause and resume, inactivity and a camera that
 * cannot open. Each test starts from open, which sets camera permission and builds the activity
 * from the intent open started. qrMode then switches to the QR tab and creates its surface
 * directly. The main looper runs only when idle advances it, and waitUntil polls for answers from
 * the decode threads.
 */
package com.priverio.uniplugin_easyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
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
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.easyar.CloudRecognizer;
import cn.easyar.Target;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Callback log in call order, compared whole at the end of most tests.
     */
    private final List<String> calls = new ArrayList<>();
    private final EasyARModule module = new EasyARModule();
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void addBackCameraWithFlash() {
        FeatureInfo flash = new FeatureInfo();
        flash.name = PackageManager.FEATURE_CAMERA_FLASH;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(flash);
        // A default CameraInfo has facing 0, CAMERA_FACING_BACK, so QR mode finds a back camera at
        // id 0; the flash feature is declared available on the device.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    private UniJSCallback record(String name) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                // One-time calls are logged with a once prefix and the JSON of their data, then
                // take the keep-alive path.
                invokeAndKeepAlive("once " + JSON.toJSONString(data));
            }

            public void invokeAndKeepAlive(Object data) {
                // Strings are logged as they are and anything else as JSON, e.g. onQRScan
                // {"data":"first","success":1}.
                calls.add(name + " " + (data instanceof String ? data : JSON.toJSONString(data)));
            }
        };
    }

    private void open(String appId, boolean cameraGranted) {
        var app = RuntimeEnvironment.getApplication();
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // module.open takes its context from this instance.
        module.mUniSDKInstance = new AbsSDKInstance(app);
        JSONObject options = new JSONObject();
        // Only the app id is given, so the other three extras arrive as null.
        options.put("cloudRecognitionServiceAppId", appId);
        module.open(options, record("onARScan"), record("onQRScan"), record("onCameraSwitch"), record("onFlashlightSwitch"),
                record("onFullScreenEnter"), record("onFullScreenExit"), record("onExit"));
        // Built from the intent module.open started, so it carries the extras open put; setup runs
        // create, start and resume.
        controller = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Opens, then the QR tab and the surface created as Android does once it shows; gives the QR camera. */
    private Camera qrMode() {
        open(null, true);
        click(R.id.QRCodeLayout);
        // Android would call this once the QR surface shows; calling it directly opens the QR
        // camera.
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.QRCode_view)).getHolder());
        // Read from CameraManager's private field so the tests can check flash mode and release on
        // that same camera.
        return ReflectionHelpers.getField(activity.getCameraManager(), "camera");
    }

    private View glView() {
        // The GL view is the preview container's first child, null while it is not attached.
        return ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
    }

    private void idle(Duration duration) {
        // The main looper runs posted and delayed tasks only when idled; Duration.ZERO runs just
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Lets the decode thread's answers reach the main looper. */
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 polls 10 ms apart, about 5 s; after that the caller's assertion reports the
        // failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(Duration.ZERO);
        }
    }

    /** A 640x480 picture among the test resources: blank, or the QR code of "first" or "second" in its middle. */
    private static File picture(String name) throws Exception {
        return new File(CameraActivityTest.class.getResource("/" + name + ".png").toURI());
    }

    @Test
    public void openAttachesTheARViewOnlyWithCameraPermission() {
        open(null, true);
        assertEquals(activity.getString(R.string.AR_hint), ((TextView) activity.findViewById(R.id.hintText)).getText());
        assertTrue(glView().isShown());
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            open(null, false);
            assertNull(glView());
            // Results pair by index with permissions: camera gets the tested result and storage is
            // always denied, so only the camera result decides whether the GL view attaches.
            activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                    new int[]{result, PackageManager.PERMISSION_DENIED});
            // A denied result leaves no GL view; a granted one attaches it.
            assertEquals(result == PackageManager.PERMISSION_GRANTED, glView() != null);
        }
    }

    @Test
    public void onlyATargetFoundInTheCloudReachesOnARScanAndOnlyOnce() {
        // uid-1 is in the gallery named "gallery"; opens with a null app id and with an empty
        // gallery find nothing.
        CloudRecognizer.addToGallery("gallery", new Target("uid-1", "meta-1"));
        open(null, true);
        open("empty-gallery", true);
        open("gallery", true);
        // Three seconds cover several one-second ticks, so uid-1 is found repeatedly yet reported
        // once.
        idle(Duration.ofSeconds(3));
        assertEquals(List.of("onARScan meta-1"), calls);
    }

    @Test
    public void playedVideoGoesFullscreenOncePreparedAndBackLeavesItThenExits() {
        String video = "http://video.test/target.mp4";
        CloudRecognizer.addToGallery("video", new Target("uid-2", "meta-2"));
        // The video lasts 10000 ms and takes 500 ms to prepare: not ready at the first click,
        // ready after the following second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(10000, 500));
        open("video", true);
        // Lets the first recognition tick find uid-2 and send onARScan before play.
        idle(Duration.ofMillis(100));
        module.play(video);
        StandardGSYVideoPlayer player = activity.findViewById(R.id.video_player);
        // Before preparation the fullscreen button does nothing: the player stays hidden and the
        // GL view shown.
        click(R.id.FullVideoButton);
        assertFalse(player.isShown());
        assertTrue(glView().isShown());

        idle(Duration.ofSeconds(1));
        click(R.id.FullVideoButton);
        assertTrue(player.isIfCurrentIsFullscreen() && player.isShown());
        assertFalse(glView().isShown());
        // The first back leaves fullscreen and shows the GL view again; the second finishes the
        // activity.
        activity.onBackPressed();
        assertFalse(player.isIfCurrentIsFullscreen() || player.isShown());
        assertTrue(glView().isShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Fullscreen enter and exit carry the target's meta, and onExit is a one-time call with
        // empty data and success 1.
        assertEquals(List.of("onARScan meta-2", "onFullScreenEnter meta-2", "onFullScreenExit meta-2",
                "onExit once {\"data\":{},\"success\":1}"), calls);
        // After destroy the singleton no longer refers to the activity.
        assertNull(SingleObject.instance().getActivity());
    }

    @Test
    public void tabsSwitchModesAndTheFlashlightFollowsTheActiveOne() {
        Camera camera = qrMode();
        assertFalse(glView().isShown());
        // A second click on the active QR tab adds no onCameraSwitch.
        click(R.id.QRCodeLayout);
        click(R.id.flashImageView);
        // In QR mode the flash button toggles the QR camera's torch.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        click(R.id.flashImageView);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        click(R.id.ARLayout);
        // Switching to AR releases the QR camera and shows the GL view.
        assertTrue(glView().isShown() && shadowOf(camera).isReleased());
        // Read from the GL view's private camera field; its torch field follows the flash button
        // in AR mode.
        Object arCamera = ReflectionHelpers.getField(glView(), "camera");
        click(R.id.flashImageView);
        assertTrue(ReflectionHelpers.<Boolean>getField(arCamera, "torch"));
        click(R.id.flashImageView);
        assertFalse(ReflectionHelpers.<Boolean>getField(arCamera, "torch"));
        // onCameraSwitch sends 1 for QR and 0 for AR; onFlashlightSwitch sends 1 for on and 0 for
        // off.
        assertEquals(List.of("onCameraSwitch 1", "onFlashlightSwitch 1", "onFlashlightSwitch 0",
                "onCameraSwitch 0", "onFlashlightSwitch 1", "onFlashlightSwitch 0"), calls);
    }

    @Test
    public void aPreviewFrameWithACodeIsSentAndScanningGoesOn() throws Exception {
        ShadowCamera camera = shadowOf(qrMode());
        for (String name : new String[]{"blank", "first", "second"}) {
            // Waits until the handler has asked for a frame, that is, set a one-shot callback.
            waitUntil(() -> ReflectionHelpers.getField(camera, "previewCallback") != null);
            int[] pixels = new int[640 * 480];
            BitmapFactory.decodeFile(picture(name).getPath()).getPixels(pixels, 0, 640, 0, 0, 640, 480);
            // NV21 size: 640×480 luminance bytes plus half as many chroma bytes; only the
            // luminance plane is filled.
            byte[] frame = new byte[640 * 480 * 3 / 2];
            // The low byte of each ARGB pixel, its blue channel, becomes that pixel's luminance.
            for (int i = 0; i < pixels.length; i++) frame[i] = (byte) pixels[i];
            camera.invokePreviewCallback(frame);
            // A one-shot callback is gone once it has had its frame.
            ReflectionHelpers.setField(camera, "previewCallback", null);
        }
        // The blank frame sends nothing and both codes come in order, so scanning goes on after a
        // found code.
        waitUntil(() -> calls.size() == 3);
        assertEquals(List.of("onCameraSwitch 1", "onQRScan {\"data\":\"first\",\"success\":1}",
                "onQRScan {\"data\":\"second\",\"success\":1}"), calls);
    }

    @Test
    public void aPickedImageIsDecodedOrReportedFailedAndACancelledPickSendsNothing() throws Exception {
        qrMode();
        // The photo button starts a picker for a result; destroying the surface and pausing then
        // resuming mimic leaving for the picker and coming back.
        click(R.id.photoImageView);
        var pick = shadowOf(activity).getNextStartedActivityForResult();
        activity.surfaceDestroyed(null);
        controller.pause().resume();
        for (String name : new String[]{"first", "blank"}) {
            // The expected count is fixed before the result is delivered, since the decode thread
            // may answer at once.
            int answered = calls.size() + 1;
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(name))));
            waitUntil(() -> calls.size() == answered);
        }
        // A cancelled pick with no data adds no call, which the final list confirms.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A picture without a code reports success 0 with empty data.
        assertEquals(List.of("onCameraSwitch 1", "onQRScan {\"data\":\"first\",\"success\":1}",
                "onQRScan {\"data\":{},\"success\":0}"), calls);
    }

    @Test
    public void pauseReleasesOnlyTheActiveQRCameraResumeOpensItAndFiveIdleMinutesFinish() {
        Camera camera = qrMode();
        // Pausing in QR mode releases the QR camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertTrue(activity.getCameraManager().isOpen());
        // Resume reopens the QR camera and leaves the GL view hidden.
        assertFalse(glView().isShown());
        // The inactivity timer started on resume finishes only once the full five minutes pass.
        idle(Duration.ofMinutes(4));
        assertFalse(activity.isFinishing());
        idle(Duration.ofMinutes(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCameraThatCannotOpenShowsTheDialogWhoseOKFinishes() {
        // With no camera info there is no back camera, so openDriver throws and the activity shows
        // the camera error dialog.
        ShadowCamera.clearCameraInfo();
        qrMode();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_camera_framework_bug), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the finish is visible.
        idle(Duration.ZERO);
        assertTrue(activity.isFinishing());
    }
}
