package cn.drabevex.easyandroid.util.res;

import android.content.Context;

/**
 * Resource ids by name (0, or the given default, when there is none).
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getDrawableId(Context context, String name, int def) {
        int id = getDrawableId(context, name);
        return id == 0 ? def : id;
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    public static int getStringId(Context context, String name, int def) {
        int id = getStringId(context, name);
        return id == 0 ? def : id;
    }

    private static int getId(Context context, String name, String type) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
