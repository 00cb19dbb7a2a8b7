// GSYVideoPlayer stand-in: the player's options. Gestures, auto rotation, animation and cache
// are not rebuilt: their options are taken and not used.
package com.shuyu.gsyvideoplayer.builder;

import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class GSYVideoOptionBuilder {
    private String url;
    private GSYSampleCallBack callBack;

    public GSYVideoOptionBuilder setIsTouchWiget(boolean touch) { return this; }
    public GSYVideoOptionBuilder setRotateViewAuto(boolean rotate) { return this; }
    public GSYVideoOptionBuilder setLockLand(boolean lock) { return this; }
    public GSYVideoOptionBuilder setAutoFullWithSize(boolean auto) { return this; }
    public GSYVideoOptionBuilder setShowFullAnimation(boolean show) { return this; }
    public GSYVideoOptionBuilder setCacheWithPlay(boolean cache) { return this; }

    public GSYVideoOptionBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public GSYVideoOptionBuilder setVideoAllCallBack(GSYSampleCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    /**
     * build passes on only the url and the callback in this stub, whereas GSYVideoPlayer's builder
     * applies each option it was given to the player.
     */
    public void build(StandardGSYVideoPlayer player) {
        player.setUp(url);
        player.setVideoAllCallBack(callBack);
    }
}
