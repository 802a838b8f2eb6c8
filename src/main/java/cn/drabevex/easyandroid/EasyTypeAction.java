package cn.drabevex.easyandroid;

import android.app.Activity;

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
    }
}
