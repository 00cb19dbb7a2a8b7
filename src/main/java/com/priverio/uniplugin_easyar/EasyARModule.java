/*
 * Gives the uni-app page its entry points. open saves the page's seven callbacks in the
 * SingleObject singleton, then starts CameraActivity with the four cloud settings as string
 * extras. play passes a video url to whichever CameraActivity SingleObject currently holds.
 */
package com.priverio.uniplugin_easyar;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/** The plug-in's module, which the uni-app page calls. */
public class EasyARModule extends UniModule {
    /**
     * Option keys copied one to one into same-named intent extras; a key absent from options goes
     * in as null.
     */
    private static final String[] EXTRAS = {"cloudRecognitionServiceServerAddress", "apiKey", "apiSecret", "cloudRecognitionServiceAppId"};

    @UniJSMethod(uiThread = true)
    public void open(JSONObject options, UniJSCallback onARScan, UniJSCallback onQRScan, UniJSCallback onCameraSwitch, UniJSCallback onFlashlightSwitch, UniJSCallback onFullScreenEnter, UniJSCallback onFullScreenExit, UniJSCallback onExit) {
        SingleObject.instance().setCallbacks(onARScan, onQRScan, onCameraSwitch, onFlashlightSwitch, onFullScreenEnter, onFullScreenExit, onExit);
        Context context = mUniSDKInstance.getContext();
        Intent intent = new Intent(context, CameraActivity.class);
        for (String extra : EXTRAS) {
            intent.putExtra(extra, options.getString(extra));
        }
        // The SDK context need not be an Activity, and starting an activity from a non-Activity
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @UniJSMethod(uiThread = true)
    public void play(String url) {
        // Reaches the CameraActivity held by SingleObject, so it only works while one is open and
        // registered.
        SingleObject.instance().getActivity().play(url);
    }
}
