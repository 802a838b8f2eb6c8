/*
 * Reads Intent extras and Bundle values, returning the given default when the Intent, its extras
 * or the key is missing.
 */
package cn.drabevex.easyandroid.util;

import android.content.Intent;
import android.os.Bundle;

/**
 * Null-safe reads of Intent extras and fragment arguments.
 */
public final class BundleUtils {

    private BundleUtils() {
    }

    public static String getExtra(Intent intent, String key, String def) {
        // getExtras is null when the Intent has no extras, and the Bundle overload turns that into
        // def.
        return getExtra(intent == null ? null : intent.getExtras(), key, def);
    }

    public static boolean getExtra(Bundle bundle, String key, boolean def) {
        return bundle == null ? def : bundle.getBoolean(key, def);
    }

    public static CharSequence getExtra(Bundle bundle, String key, CharSequence def) {
        return bundle == null ? def : bundle.getCharSequence(key, def);
    }

    public static String getExtra(Bundle bundle, String key, String def) {
        // Uses get and toString, so an extra of any type reads as text: an int 5 gives "5". A
        // stored null also gives def.
        Object value = bundle == null ? null : bundle.get(key);
        return value == null ? def : value.toString();
    }

    public static boolean hasExtra(Intent intent, String key) {
        return intent != null && intent.hasExtra(key);
    }
}
