/*
 * Runs the plug-in the way a uni-app page would, under Robolectric. It grants the camera
 * permission and gives the module a page instance built on the test application. It then calls
 * open with an app id and seven callbacks that only print, builds CameraActivity from the next
 * intent the application recorded as started, and backs out of it. Nothing is asserted, so the
 * test fails only if a step throws.
 */
package com.priverio.uniplugin_easyar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** The uni-app host's part: a page opens the plug-in, Android starts the screen, the user presses back. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Each callback prints its name and data to standard output. invokeAndKeepAlive prints the
     * same way, so a callback that answers many times prints every time.
     */
    private static UniJSCallback print(String name) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                System.out.println(name + ": " + data);
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    @Test
    public void openThenBack() {
        var app = RuntimeEnvironment.getApplication();
        // The grant comes before open, so any permission check made during open finds the camera
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        EasyARModule module = new EasyARModule();
        module.mUniSDKInstance = new AbsSDKInstance(app);
        JSONObject options = new JSONObject();
        options.put("cloudRecognitionServiceAppId", "example-app");
        module.open(options, print("onARScan"), print("onQRScan"), print("onCameraSwitch"), print("onFlashlightSwitch"),
                print("onFullScreenEnter"), print("onFullScreenExit"), print("onExit"));
        // setup takes the activity through create, start and resume, so back is pressed on a
        // visible screen.
        var screen = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        screen.get().onBackPressed();
        // Finishing the lifecycle also runs the activity's pause, stop and destroy code.
        screen.pause().stop().destroy();
    }
}
