// GSYVideoPlayer stand-in: the player view. Window fullscreen moves this view over the
// activity's whole content and back to its place.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;

public class StandardGSYVideoPlayer extends FrameLayout implements SurfaceHolder.Callback {
    private String url;
    private GSYSampleCallBack callBack;
    private boolean fullscreen;
    private ViewGroup parent;
    private int index;
    private ViewGroup.LayoutParams params;
    private int visibility;

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUp(String url) {
        this.url = url;
    }

    public void setVideoAllCallBack(GSYSampleCallBack callBack) {
        this.callBack = callBack;
    }

    public void startPlayLogic() {
        GSYVideoManager.instance().prepare(this, url);
    }

    public void onPrepared() {
        if (callBack != null) callBack.onPrepared(url, "", this);
    }

    public void onVideoPause() {
        GSYVideoManager.instance().pause();
    }

    public void onVideoResume() {
        GSYVideoManager.instance().start();
    }

    public void seekTo(long position) {
        GSYVideoManager.instance().seekTo(position);
    }

    public boolean isIfCurrentIsFullscreen() {
        return fullscreen;
    }

    /**
     * This stub moves this same view and returns nothing, whereas GSYVideoPlayer builds a new
     * full-screen player, copies the state into it and returns it.
     */
    public void startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        parent = (ViewGroup) getParent();
        index = parent.indexOfChild(this);
        params = getLayoutParams();
        visibility = getVisibility();
        parent.removeView(this);
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setVisibility(VISIBLE);
        fullscreen = true;
        if (callBack != null) callBack.onEnterFullscreen(url, "", this);
    }

    public void quitWindowFullscreen() {
        ((ViewGroup) getParent()).removeView(this);
        parent.addView(this, index, params);
        setVisibility(visibility);
        fullscreen = false;
        if (callBack != null) callBack.onQuitFullscreen(url, "", this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        GSYVideoManager.instance().setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        GSYVideoManager.instance().setDisplay(null);
    }
}
