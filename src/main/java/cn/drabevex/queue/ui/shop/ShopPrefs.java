/*
 * Stores the current shop's profile and voice settings in preferences through PreferencesHelper,
 * with one fixed key per field. Each getter returns a default when its key is missing: "" for the
 * text fields, "baidu_0" for the speaker, 5 for spd, pit and vol, and 0 for rpt. saveShop copies
 * the eleven fields of a Shop into those keys one setter at a time. Values are stored exactly as
 * given, without the range substitution that ShopApi applies.
 */
package cn.drabevex.queue.ui.shop;

import android.content.Context;

import com.yuanhang.easyandroid.helper.PreferencesHelper;

public class ShopPrefs {
    public static String getId(Context context) {
        return PreferencesHelper.getString(context, "queue_shop_id", "");
    }

    public static void setId(Context context, String value) {
        PreferencesHelper.putString(context, "queue_shop_id", value);
    }

    public static String getName(Context context) {
        return PreferencesHelper.getString(context, "queue_shop_name", "");
    }

    public static void setName(Context context, String value) {
        PreferencesHelper.putString(context, "queue_shop_name", value);
    }

    public static String getLogo(Context context) {
        return PreferencesHelper.getString(context, "queue_shop_logo", "");
    }

    public static void setLogo(Context context, String value) {
        PreferencesHelper.putString(context, "queue_shop_logo", value);
    }

    public static String getDesc(Context context) {
        return PreferencesHelper.getString(context, "queue_shop_desc", "");
    }

    public static void setDesc(Context context, String value) {
        PreferencesHelper.putString(context, "queue_shop_desc", value);
    }

    public static String getPhone(Context context) {
        return PreferencesHelper.getString(context, "queue_shop_phone", "");
    }

    public static void setPhone(Context context, String value) {
        PreferencesHelper.putString(context, "queue_shop_phone", value);
    }

    public static String getVoice(Context context) {
        return PreferencesHelper.getString(context, "queue_shop_voice", "");
    }

    public static void setVoice(Context context, String value) {
        PreferencesHelper.putString(context, "queue_shop_voice", value);
    }

    /**
     * Unlike the other text fields, the speaker falls back to the non-empty "baidu_0" when nothing
     * is stored.
     */
    public static String getSpeaker(Context context) {
        return PreferencesHelper.getString(context, "queue_shop_speaker", "baidu_0");
    }

    public static void setSpeaker(Context context, String value) {
        PreferencesHelper.putString(context, "queue_shop_speaker", value);
    }

    /**
     * The default of 5 matches the value that voiceUpdateRequest sends for an out-of-range spd.
     * The same holds for pit and vol below.
     */
    public static int getSpd(Context context) {
        return PreferencesHelper.getInt(context, "queue_shop_spd", 5);
    }

    public static void setSpd(Context context, int value) {
        PreferencesHelper.putInt(context, "queue_shop_spd", value);
    }

    public static int getPit(Context context) {
        return PreferencesHelper.getInt(context, "queue_shop_pit", 5);
    }

    public static void setPit(Context context, int value) {
        PreferencesHelper.putInt(context, "queue_shop_pit", value);
    }

    public static int getVol(Context context) {
        return PreferencesHelper.getInt(context, "queue_shop_vol", 5);
    }

    public static void setVol(Context context, int value) {
        PreferencesHelper.putInt(context, "queue_shop_vol", value);
    }

    /**
     * The default of 0 matches the fallback that voiceUpdateRequest uses for rpt outside 0..2.
     */
    public static int getRpt(Context context) {
        return PreferencesHelper.getInt(context, "queue_shop_rpt", 0);
    }

    public static void setRpt(Context context, int value) {
        PreferencesHelper.putInt(context, "queue_shop_rpt", value);
    }
    /**
     * Overwrites all eleven keys with the Shop's current values, so anything stored earlier is
     * replaced. A null shop throws NullPointerException at the first getter, before any key is
     * written.
     */
    public static void saveShop(Context context, Shop shop) {
        setId(context, shop.getShopId());
        setName(context, shop.getShopName());
        setLogo(context, shop.getShopLogo());
        setDesc(context, shop.getShopDesc());
        setPhone(context, shop.getPhone());
        setVoice(context, shop.getVoice());
        setSpeaker(context, shop.getSpeaker());
        setSpd(context, shop.getSpd());
        setPit(context, shop.getPit());
        setVol(context, shop.getVol());
        setRpt(context, shop.getRpt());
    }
}
