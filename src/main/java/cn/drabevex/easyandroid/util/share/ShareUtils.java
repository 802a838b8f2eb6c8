package cn.drabevex.easyandroid.util.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.drabevex.easyandroid.util.ConfigUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;

/**
 * Opens the social apps at the app's own accounts; each returns false when no app can do it.
 */
public final class ShareUtils {

    private ShareUtils() {
    }

    /**
     * QQ group card of the key, or of the configured "qq_group_number" when the key is null.
     */
    public static boolean openQQGroupCard(Context context, String key) {
        String group = TextUtils.isEmpty(key) ? ConfigUtils.getConfig(context, "qq_group_number") : key;
        return open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&card_type=group&uin=" + Uri.encode(group))));
    }

    /**
     * Weibo profile of the uid, or of the configured "weibo_name" when the uid is null.
     */
    public static boolean openWeiboProfileInfo(Context context, String uid) {
        Uri uri = TextUtils.isEmpty(uid)
                ? Uri.parse("sinaweibo://userinfo?nick=" + Uri.encode(ConfigUtils.getConfig(context, "weibo_name")))
                : Uri.parse("sinaweibo://userinfo?uid=" + Uri.encode(uid));
        return open(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Launches WeChat (where the user pastes the copied account name).
     */
    public static boolean openWeixin(Context context, String account) {
        return open(context, context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm"));
    }

    private static boolean open(Context context, Intent intent) {
        if (!ActivityUtils.hasIntentActivity(context, intent)) {
            return false;
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
