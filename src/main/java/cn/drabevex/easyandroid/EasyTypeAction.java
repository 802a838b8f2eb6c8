package cn.drabevex.easyandroid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

import cn.drabevex.easyandroid.util.ArgsParseUtils;
import cn.drabevex.easyandroid.util.LogUtils;

/**
 * Opens something described by strings (also server-driven banners):
 * - "class": action is an Activity class name; args "k=v&.." become String extras (plus "title");
 * - "url": action is opened in EasyWebActivity with extras title, url and the args;
 * - "action": action is a URI ("tel:.." dials, anything else is viewed).
 * Other types (mini-program banners with appid/ghid) are not opened by this build.
 * A requestCode of 0 or more starts the screen for a result.
 */
public class EasyTypeAction {

    public static void startAction(Activity activity, String title, String type, String action) {
        startAction(activity, title, type, action, "", "", "", -1);
    }

    public static void startAction(Activity activity, String title, String type, String action, String args) {
        startAction(activity, title, type, action, args, "", "", -1);
    }

    public static void startAction(Activity activity, String title, String type, String action, String args, int requestCode) {
        startAction(activity, title, type, action, args, "", "", requestCode);
    }

    public static void startAction(Activity activity, String title, String type, String action, String args, String appid, String ghid) {
        startAction(activity, title, type, action, args, appid, ghid, -1);
    }

    public static void startAction(Activity activity, String title, String type, String action, String args, String appid, String ghid, int requestCode) {
        if (activity == null || TextUtils.isEmpty(action)) {
            return;
        }
        Intent intent;
        if (TextUtils.equals(type, "class")) {
            intent = new Intent().setClassName(activity, action);
        } else if (TextUtils.equals(type, "url")) {
            intent = new Intent(activity, EasyWebActivity.class).putExtra("url", action);
        } else if (TextUtils.equals(type, "action")) {
            intent = new Intent(action.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(action));
        } else {
            LogUtils.e("EasyTypeAction: unknown type " + type);
            return;
        }
        if (!TextUtils.equals(type, "action")) {
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("title", title);
            }
            if (!TextUtils.isEmpty(args)) {
                for (Map.Entry<String, String> entry : ArgsParseUtils.parseArgs(args).entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }
        }
        try {
            if (requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            LogUtils.e(e, e.getMessage());
        }
    }
}
