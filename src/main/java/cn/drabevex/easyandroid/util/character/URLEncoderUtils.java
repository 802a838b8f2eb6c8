package cn.drabevex.easyandroid.util.character;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class URLEncoderUtils {

    private URLEncoderUtils() {
    }

    /**
     * UTF-8 form encoding; null reads as "".
     */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
