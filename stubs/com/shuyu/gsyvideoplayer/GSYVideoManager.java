// GSYVideoPlayer stand-in: holds the one android.media.MediaPlayer and the player view
// that uses it.
package com.shuyu.gsyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.io.IOException;

public class GSYVideoManager {
    private static GSYVideoManager manager;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private StandardGSYVideoPlayer listener;

    public static synchronized GSYVideoManager instance() {
        if (manager == null) manager = new GSYVideoManager();
        return manager;
    }

    public void prepare(StandardGSYVideoPlayer player, String url) {
        releaseAllVideos();
        listener = player;
        // This stub always uses android.media.MediaPlayer, whereas GSYVideoPlayer chooses its
        // playback engine through a player factory.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
            player.onPrepared();
        });
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Debuger.printfError("cannot play " + url + ": " + e);
        }
    }

    public void setDisplay(SurfaceHolder holder) {
        if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
    }

    public void start() {
        if (prepared) mediaPlayer.start();
    }

    public void pause() {
        if (prepared) mediaPlayer.pause();
    }

    public void seekTo(long position) {
        if (prepared) mediaPlayer.seekTo((int) position);
    }

    public void setNeedMute(boolean needMute) {
        float volume = needMute ? 0f : 1f;
        if (mediaPlayer != null) mediaPlayer.setVolume(volume, volume);
    }

    public static void releaseAllVideos() {
        GSYVideoManager manager = instance();
        if (manager.mediaPlayer != null) manager.mediaPlayer.release();
        manager.mediaPlayer = null;
        manager.prepared = false;
        manager.listener = null;
    }

    public static boolean backFromWindowFull(Context context) {
        StandardGSYVideoPlayer player = instance().listener;
        if (player == null || !player.isIfCurrentIsFullscreen() || player.getContext() != context) return false;
        player.quitWindowFullscreen();
        return true;
    }
}
