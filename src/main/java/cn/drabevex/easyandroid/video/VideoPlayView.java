package cn.drabevex.easyandroid.video;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.util.List;

/**
 * Player view (ExoPlayer) used for voice playback: prepare(list) plays the audio URLs or file
 * paths one after another. The screen forwards onResume/onPause/onDestroy; a pause stops the
 * playback and the next resume continues it.
 */
public class VideoPlayView extends FrameLayout {
    protected SimpleExoPlayer player;
    protected boolean playOnResume = false;

    public VideoPlayView(Context context) {
        this(context, null);
    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the player (the argument is not used).
     */
    public void initPlayer(int type) {
        if (player == null) {
            player = new SimpleExoPlayer.Builder(getContext()).build();
        }
    }

    /**
     * Replaces the playlist with the given URLs or file paths and starts playing from the first.
     */
    public void prepare(List<String> list) {
        initPlayer(0);
        player.stop();
        player.clearMediaItems();
        for (String item : list) {
            player.addMediaItem(MediaItem.fromUri(item.startsWith("/") ? Uri.fromFile(new File(item)) : Uri.parse(item)));
        }
        player.prepare();
        player.setPlayWhenReady(true);
    }

    public void onResume() {
        if (player != null && playOnResume) {
            player.setPlayWhenReady(true);
        }
        playOnResume = false;
    }

    public void onPause() {
        if (player != null) {
            playOnResume = player.getPlayWhenReady() && player.getPlaybackState() != SimpleExoPlayer.STATE_ENDED;
            player.setPlayWhenReady(false);
        }
    }

    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
