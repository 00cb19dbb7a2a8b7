/*
 * Holds, for the whole process, the state EasyARModule and CameraActivity share. instance() lazily
 * creates one object under the class lock. open stores the page's callbacks in it, and the
 * activity and the last found target are set and read through it. clear only drops the static
 * reference: the next instance call builds an object with every field null, while code still
 * holding the old one keeps its values.
 */
package com.priverio.uniplugin_easyar;

import cn.easyar.Target;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** Keeps the open screen, the last found target and the page's callbacks. */
public class SingleObject {
    /**
     * Null until the first instance call and again after clear.
     */
    private static SingleObject instance;

    private CameraActivity activity;
    private Target target;
    private UniJSCallback jsOnARScan, jsOnQRScan, jsOnCameraSwitch, jsOnFlashlightSwitch, jsOnFullScreenEnter, jsOnFullScreenExit, jsOnExit;

    public static synchronized SingleObject instance() {
        if (instance == null) instance = new SingleObject();
        return instance;
    }

    /**
     * Replaces all seven callbacks together, so each open overwrites those of an earlier open.
     */
    public void setCallbacks(UniJSCallback onARScan, UniJSCallback onQRScan, UniJSCallback onCameraSwitch, UniJSCallback onFlashlightSwitch, UniJSCallback onFullScreenEnter, UniJSCallback onFullScreenExit, UniJSCallback onExit) {
        jsOnARScan = onARScan;
        jsOnQRScan = onQRScan;
        jsOnCameraSwitch = onCameraSwitch;
        jsOnFlashlightSwitch = onFlashlightSwitch;
        jsOnFullScreenEnter = onFullScreenEnter;
        jsOnFullScreenExit = onFullScreenExit;
        jsOnExit = onExit;
    }

    /** Drops the screen, the target and every callback. */
    public void clear() {
        instance = null;
    }

    public CameraActivity getActivity() {
        return activity;
    }

    public void setActivity(CameraActivity activity) {
        this.activity = activity;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public UniJSCallback getJsOnARScan() {
        return jsOnARScan;
    }

    public UniJSCallback getJsOnQRScan() {
        return jsOnQRScan;
    }

    public UniJSCallback getJsOnCameraSwitch() {
        return jsOnCameraSwitch;
    }

    public UniJSCallback getJsOnFlashlightSwitch() {
        return jsOnFlashlightSwitch;
    }

    public UniJSCallback getJsOnFullScreenEnter() {
        return jsOnFullScreenEnter;
    }

    public UniJSCallback getJsOnFullScreenExit() {
        return jsOnFullScreenExit;
    }

    public UniJSCallback getJsOnExit() {
        return jsOnExit;
    }
}
