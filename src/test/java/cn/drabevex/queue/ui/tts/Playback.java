package cn.drabevex.queue.ui.tts;

import android.app.Activity;
import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.drabevex.easyandroid.video.VideoPlayView;
import cn.drabevex.queue.R;

/** What a screen's player was handed to play, for the voice tests. */
public class Playback {

    /** The playlist of the screen's player: asset URIs as given, files as paths. */
    public static List<String> playlist(Activity activity) throws Exception {
        VideoPlayView view = activity.findViewById(R.id.video_play_view);
        Field field = VideoPlayView.class.getDeclaredField("player");
        field.setAccessible(true);
        SimpleExoPlayer player = (SimpleExoPlayer) field.get(view);
        List<String> list = new ArrayList<>();
        for (int i = 0; player != null && i < player.getMediaItemCount(); i++) {
            Uri uri = player.getMediaItemAt(i).playbackProperties.uri;
            list.add("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
        }
        return list;
    }

    /** True when the file holds the speech that the server renders for the text with the store's first voice settings. */
    public static boolean isServerSpeech(String path, String text) throws Exception {
        return isServerSpeech(path, text, "speaker=baidu_0&spd=5&pit=5&vol=5");
    }

    /** True when the file holds the speech that the server renders for the text with these settings. */
    public static boolean isServerSpeech(String path, String text, String settings) throws Exception {
        String server = System.getProperty("queue.server.url");
        try (InputStream in = new URL(server + "/api/tts/voiceUrl?" + settings + "&voice=" + URLEncoder.encode(text, "UTF-8")).openStream()) {
            return Arrays.equals(in.readAllBytes(), Files.readAllBytes(Paths.get(path)));
        }
    }
}
