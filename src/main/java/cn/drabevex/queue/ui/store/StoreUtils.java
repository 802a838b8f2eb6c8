/*
 * Caches the current store's profile and voice-announcement settings in preferences, and answers
 * permission questions about the signed-in user. setStoreInfo writes every field at once from a
 * Store, or resets them all when given null. The single-field getters and setters read and write
 * the same queue_store_ keys, so any screen sees what the last setStoreInfo or setter stored. The
 * check methods take an EasyActivity and read the cached store id, owner flag and owner JSON
 * together with the current user. When a check returns false, it usually shows an alert dialog
 * itself, so callers only need to stop on false.
 */
package cn.drabevex.queue.ui.store;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyPreferences;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.user.UserStoreVipInfoActivity;

/**
 * Holds only static methods. All state lives in preferences under keys starting with queue_store_,
 * including the owner JSON under queue_store_owner.
 */
public class StoreUtils {

    /**
     * Writes each Store field through its own setter, replacing every key in one pass. A field
     * added here also needs adding in the null branch, or a reset will leave the previous store's
     * value behind. The owner JSON is not touched here; setStoreOwner keeps it separately.
     */
    public static void setStoreInfo(Context context, Store store) {
        if (store != null) {
            setStoreId(context, store.getStoreId());
            setStoreName(context, store.getStoreName());
            setStoreLogo(context, store.getStoreLogo());
            setStoreLogoSmall(context, store.getStoreLogoSmall());
            setStoreDesc(context, store.getStoreDesc());
            setStoreQrcode(context, store.getStoreQrcode());
            setStoreStartHour(context, store.getStoreStartHour());
            setStoreEndHour(context, store.getStoreEndHour());
            setStoreExpireTime(context, store.getStoreExpireTime());
            setStoreLicense(context, store.getStoreLicense());
            setBusinessLicense(context, store.getBusinessLicense());
            setCreateUserId(context, store.getCreateUserId());
            setCategory(context, store.getCategory());
            setProvince(context, store.getProvince());
            setCity(context, store.getCity());
            setDistrict(context, store.getDistrict());
            setAddress(context, store.getAddress());
            setPhone(context, store.getPhone());
            setDingdong(context, store.getDingdong());
            setVoice(context, store.getVoice());
            setSpeaker(context, store.getSpeaker());
            setSpeakerName(context, store.getSpeakerName());
            setSpd(context, store.getSpd());
            setPit(context, store.getPit());
            setVol(context, store.getVol());
            setRpt(context, store.getRpt());
            setIsOwner(context, store.getIsOwner());
            setQueueScene(context, store.getQueueScene());
        } else {
            // With no store, each key is overwritten with a value rather than removed. Strings
            // become empty and the numeric and voice settings return to fixed starting values, so
            // getStoreId afterwards yields an empty id and checkStore treats the user as having no
            // store.
            setStoreId(context, "");
            setStoreName(context, "");
            setStoreLogo(context, "");
            setStoreLogoSmall(context, "");
            setStoreDesc(context, "");
            setStoreQrcode(context, "");
            setStoreStartHour(context, "");
            setStoreEndHour(context, "");
            setStoreExpireTime(context, "");
            setStoreLicense(context, "");
            setBusinessLicense(context, "");
            setCreateUserId(context, "");
            setCategory(context, "");
            setProvince(context, "");
            setCity(context, "");
            setDistrict(context, "");
            setAddress(context, "");
            setPhone(context, "");
            // dingdong resets to 1, the same value getDingdong falls back to when the key is
            // absent.
            setDingdong(context, 1);
            setVoice(context, "");
            // The speaker id and its display name are written as a pair, so the stored name goes
            // with the stored speaker.
            setSpeaker(context, "baidu_0");
            setSpeakerName(context, "女声小美(标准女主播)");
            // spd, pit and vol reset to 5 and rpt to 0, the same values their getters fall back to
            // when unset.
            setSpd(context, 5);
            setPit(context, 5);
            setVol(context, 5);
            setRpt(context, 0);
            // With isOwner at 0, the owner shortcut in isStoreEmployee and the other role checks
            // no longer applies.
            setIsOwner(context, 0);
            setQueueScene(context, "");
        }
    }

    /**
     * checkStore tests this value; an empty string stands for no store selected.
     */
    public static String getStoreId(Context context) {
        return PreferencesUtils.get(context, "queue_store_id", "");
    }

    public static void setStoreId(Context context, String storeId) {
        PreferencesUtils.set(context, "queue_store_id", storeId);
    }

    public static String getStoreName(Context context) {
        return PreferencesUtils.get(context, "queue_store_name", "");
    }

    public static void setStoreName(Context context, String storeName) {
        PreferencesUtils.set(context, "queue_store_name", storeName);
    }

    public static String getStoreLogo(Context context) {
        return PreferencesUtils.get(context, "queue_store_logo", "");
    }

    public static void setStoreLogo(Context context, String storeLogo) {
        PreferencesUtils.set(context, "queue_store_logo", storeLogo);
    }

    /**
     * The small logo uses its own key, separate from queue_store_logo, so the two values can
     * differ.
     */
    public static void setStoreLogoSmall(Context context, String storeLogo) {
        PreferencesUtils.set(context, "queue_store_logo_small", storeLogo);
    }

    public static String getStoreLogoSmall(Context context) {
        return PreferencesUtils.get(context, "queue_store_logo_small", "");
    }

    public static String getStoreDesc(Context context) {
        return PreferencesUtils.get(context, "queue_store_desc", "");
    }

    public static void setStoreDesc(Context context, String storeDesc) {
        PreferencesUtils.set(context, "queue_store_desc", storeDesc);
    }

    public static String getStoreQrcode(Context context) {
        return PreferencesUtils.get(context, "queue_store_qrcode", "");
    }

    public static void setStoreQrcode(Context context, String storeQrcode) {
        PreferencesUtils.set(context, "queue_store_qrcode", storeQrcode);
    }

    public static String getStoreStartHour(Context context) {
        return PreferencesUtils.get(context, "queue_store_start_hour", "");
    }

    public static void setStoreStartHour(Context context, String storeStartHour) {
        PreferencesUtils.set(context, "queue_store_start_hour", storeStartHour);
    }

    public static String getStoreEndHour(Context context) {
        return PreferencesUtils.get(context, "queue_store_end_hour", "");
    }

    public static void setStoreEndHour(Context context, String storeEndHour) {
        PreferencesUtils.set(context, "queue_store_end_hour", storeEndHour);
    }

    public static String getStoreExpireTime(Context context) {
        return PreferencesUtils.get(context, "queue_store_expireTime", "");
    }

    public static void setStoreExpireTime(Context context, String storeExpireTime) {
        PreferencesUtils.set(context, "queue_store_expireTime", storeExpireTime);
    }

    public static String getStoreLicense(Context context) {
        return PreferencesUtils.get(context, "queue_store_license", "");
    }

    public static void setStoreLicense(Context context, String storeLicense) {
        PreferencesUtils.set(context, "queue_store_license", storeLicense);
    }

    public static String getBusinessLicense(Context context) {
        return PreferencesUtils.get(context, "queue_store_business_license", "");
    }

    public static void setBusinessLicense(Context context, String businessLicence) {
        PreferencesUtils.set(context, "queue_store_business_license", businessLicence);
    }

    public static String getCreateUserId(Context context) {
        return PreferencesUtils.get(context, "queue_store_create_user_id", "");
    }

    public static void setCreateUserId(Context context, String createUserId) {
        PreferencesUtils.set(context, "queue_store_create_user_id", createUserId);
    }

    public static String getCategory(Context context) {
        return PreferencesUtils.get(context, "queue_store_category_id", "");
    }

    public static void setCategory(Context context, String category) {
        PreferencesUtils.set(context, "queue_store_category_id", category);
    }

    public static String getProvince(Context context) {
        return PreferencesUtils.get(context, "queue_store_province", "");
    }

    public static void setProvince(Context context, String province) {
        PreferencesUtils.set(context, "queue_store_province", province);
    }

    public static String getCity(Context context) {
        return PreferencesUtils.get(context, "queue_store_city", "");
    }

    public static void setCity(Context context, String city) {
        PreferencesUtils.set(context, "queue_store_city", city);
    }

    public static String getDistrict(Context context) {
        return PreferencesUtils.get(context, "queue_store_district", "");
    }

    public static void setDistrict(Context context, String district) {
        PreferencesUtils.set(context, "queue_store_district", district);
    }

    public static String getAddress(Context context) {
        return PreferencesUtils.get(context, "queue_store_address", "");
    }

    public static void setAddress(Context context, String address) {
        PreferencesUtils.set(context, "queue_store_address", address);
    }

    public static String getPhone(Context context) {
        return PreferencesUtils.get(context, "queue_store_phone", "");
    }

    public static void setPhone(Context context, String phone) {
        PreferencesUtils.set(context, "queue_store_phone", phone);
    }

    /**
     * Returns 1 when nothing has been stored.
     */
    public static int getDingdong(Context context) {
        return PreferencesUtils.get(context, "queue_store_dingdong", 1);
    }

    public static void setDingdong(Context context, int dingdong) {
        PreferencesUtils.set(context, "queue_store_dingdong", dingdong);
    }

    public static String getVoice(Context context) {
        return PreferencesUtils.get(context, "queue_store_voice", "");
    }

    public static void setVoice(Context context, String voice) {
        PreferencesUtils.set(context, "queue_store_voice", voice);
    }

    /**
     * Falls back to "baidu_0" when no speaker has been stored.
     */
    public static String getSpeaker(Context context) {
        return PreferencesUtils.get(context, "queue_store_speaker", "baidu_0");
    }

    public static void setSpeaker(Context context, String speaker) {
        PreferencesUtils.set(context, "queue_store_speaker", speaker);
    }

    /**
     * Falls back to "baidu_0" when no name has been stored.
     */
    public static String getSpeakerName(Context context) {
        return PreferencesUtils.get(context, "queue_store_speaker_name", "baidu_0");
    }

    public static void setSpeakerName(Context context, String speakerName) {
        PreferencesUtils.set(context, "queue_store_speaker_name", speakerName);
    }

    /**
     * spd, pit and vol each fall back to 5 when unset.
     */
    public static int getSpd(Context context) {
        return PreferencesUtils.get(context, "queue_store_spd", 5);
    }

    public static void setSpd(Context context, int spd) {
        PreferencesUtils.set(context, "queue_store_spd", spd);
    }

    public static int getPit(Context context) {
        return PreferencesUtils.get(context, "queue_store_pit", 5);
    }

    public static void setPit(Context context, int pit) {
        PreferencesUtils.set(context, "queue_store_pit", pit);
    }

    public static int getVol(Context context) {
        return PreferencesUtils.get(context, "queue_store_vol", 5);
    }

    public static void setVol(Context context, int vol) {
        PreferencesUtils.set(context, "queue_store_vol", vol);
    }

    /**
     * Falls back to 0 when unset.
     */
    public static int getRpt(Context context) {
        return PreferencesUtils.get(context, "queue_store_rpt", 0);
    }

    public static void setRpt(Context context, int rpt) {
        PreferencesUtils.set(context, "queue_store_rpt", rpt);
    }

    /**
     * The role checks below compare this against exactly 1. Any other value, including the default
     * 0, does not grant the owner shortcut.
     */
    public static int getIsOwner(Context context) {
        return PreferencesUtils.get(context, "queue_store_is_owner", 0);
    }

    public static void setIsOwner(Context context, int isOwner) {
        PreferencesUtils.set(context, "queue_store_is_owner", isOwner);
    }

    public static String getQueueScene(Context context) {
        return PreferencesUtils.get(context, "queue_store_queue_scene", "");
    }

    /**
     * The scene id stored here is the suffix getQueueSceneString tries first.
     */
    public static void setQueueScene(Context context, String sceneId) {
        PreferencesUtils.set(context, "queue_store_queue_scene", sceneId);
    }

    /**
     * Reads the scene through getQueueScene, so results follow whatever setQueueScene or
     * setStoreInfo last stored.
     */
    public static String getQueueSceneString(Context context, String key) {
        return getQueueSceneString(context, key, getQueueScene(context));
    }

    /**
     * Resolves a string resource by name, preferring a scene-specific variant. With key "k" and
     * scene "s", it first looks up a resource named "k_s" and returns its text if found. Otherwise
     * it uses the plain "k" resource, and if neither exists it returns the empty string.
     */
    public static String getQueueSceneString(Context context, String key, String sceneId) {
        // An empty or null scene skips the suffixed lookup entirely, so a name ending in a bare
        // underscore is never tried.
        if (!TextUtils.isEmpty(sceneId)) {
            int resId = ResourceUtils.getStringId(context, key + "_" + sceneId);
            // An id of 0 means no resource with that name was found, so the code falls through to
            // the unsuffixed key.
            if (resId != 0) {
                return context.getString(resId);
            }
        }
        int resId = ResourceUtils.getStringId(context, key);
        if (resId != 0) {
            return context.getString(resId);
        } else {
            return "";
        }
    }

    /**
     * Swaps the leading style word for its localized label and keeps any suffix; for example,
     * "food2" becomes the food label followed by "2". A style with none of the listed prefixes is
     * returned unchanged, and a null style throws on startsWith.
     */
    public static String getDapingStyleDesc(Context context, String style) {
        // generalplus must be tested before general, because every "generalplus" style also starts
        // with "general". Otherwise it would become the general label followed by "plus".
        if (style.startsWith("generalplus")) {
            // String.replace swaps every occurrence of the word, not only the leading one.
            return style.replace("generalplus", context.getString(R.string.store_daping_style_generalplus));
        } else if (style.startsWith("general")) {
            return style.replace("general", context.getString(R.string.store_daping_style_general));
        } else if (style.startsWith("food")) {
            return style.replace("food", context.getString(R.string.store_daping_style_food));
        } else if (style.startsWith("car")) {
            return style.replace("car", context.getString(R.string.store_daping_style_car));
        } else if (style.startsWith("medical")) {
            return style.replace("medical", context.getString(R.string.store_daping_style_medical));
        } else if (style.startsWith("beauty")) {
            return style.replace("beauty", context.getString(R.string.store_daping_style_beauty));
        } else {
            return style;
        }
    }

    /**
     * Rebuilds the owner from the JSON saved by setStoreOwner. It returns null when nothing is
     * stored, when parsing throws, or when parsing yields null, so callers must check for null.
     * The VIP checks treat a null owner as passing.
     */
    public static UserBase getStoreOwner(Context context) {
        String userJson = PreferencesUtils.get(context, "queue_store_owner", "");
        if (!TextUtils.isEmpty(userJson)) {
            try {
                UserBase userBase = GsonUtils.fromJson(userJson, UserBase.class);
                if (userBase != null) {
                    return userBase;
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Serializes the whole user to JSON under one key, which getStoreOwner reads back.
     */
    public static void setStoreOwner(Context context, UserBase userBase) {
        PreferencesUtils.set(context, "queue_store_owner", GsonUtils.toJson(userBase));
    }

    /**
     * Returns true when a store id is cached. Otherwise it shows a dialog whose positive button
     * opens StoreAddActivity and whose negative button opens a second notice. It returns false at
     * once without waiting for a choice, so the caller should abandon its action.
     */
    public static boolean checkStore(EasyActivity activity) {
        if (TextUtils.isEmpty(getStoreId(activity))) {
            EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                    .content(R.string.store_add_first_or_join).positiveButton(R.string.store_add_title, new EasyAlertDialogFragment.OnClickListener() {
                @Override
                public void onClick(EasyAlertDialogFragment dialogFragment, int which) {
                    // Runs after checkStore has already returned false, so the caller's action
                    // does not resume when the add screen closes.
                    activity.startActivity(new Intent(activity, StoreAddActivity.class));
                }
            }).negativeButton(R.string.store_join_title, new EasyAlertDialogFragment.OnClickListener() {
                @Override
                public void onClick(EasyAlertDialogFragment dialogFragment, int which) {
                    // The join notice inserts the current user's id into the store_join_tip5 text
                    // through String.format.
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                            .message(String.format(activity.getString(R.string.store_join_tip5), UserBaseUtils.getCurUser(activity).getUserId()))
                            .positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                }
            }).show(activity);
            return false;
        }
        return true;
    }

    /**
     * Gates a feature on the store owner's vipType being at least 20. No current user gives false,
     * and a missing owner or a vipType of 20 or more gives true. Below 20, the check still passes
     * when EasyPreferences.isStoreVerify is true or the current user's userType is 40 or more;
     * otherwise it shows a notice and returns false.
     */
    public static boolean isStoreOwnerVip(EasyActivity activity) {
        if (UserBaseUtils.getCurUser(activity) == null) {
            return false;
        } else if (getStoreOwner(activity) != null && getStoreOwner(activity).getVipType() < 20) {
            // This branch applies when the current user's id equals the owner's id, and the
            // dialog's OK button then opens UserStoreVipInfoActivity with canExchangeVip "0". For
            // example, owner vipType 10, current userType 30, store not verified and matching ids
            // give this dialog and a false result.
            if (!EasyPreferences.isStoreVerify(activity) && UserBaseUtils.getCurUser(activity).getUserType() < 40 &&
                    TextUtils.equals(getStoreOwner(activity).getUserId(), UserBaseUtils.getCurUser(activity).getUserId())) {
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                        .message(R.string.store_tips_not_vip20_1).positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment dialogFragment, int which) {
                        activity.startActivity(new Intent(activity, UserStoreVipInfoActivity.class).putExtra("canExchangeVip", "0"));
                    }
                }).show(activity);
                return false;
            } else if (!EasyPreferences.isStoreVerify(activity) && UserBaseUtils.getCurUser(activity).getUserType() < 40) {
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                        .message(R.string.store_tips_not_vip20)
                        .positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                return false;
            } else {
                // Reached when the store is verified or the current user's userType is 40 or more,
                // which lets the check pass despite the owner's low vipType.
                return true;
            }
        } else {
            // Also covers a null owner, since getStoreOwner returns null for unset or unreadable
            // JSON.
            return true;
        }
    }

    /**
     * Same decision tree as isStoreOwnerVip, with the threshold raised to 22 and its own pair of
     * messages. An owner with vipType 20 or 21 passes isStoreOwnerVip but fails here, unless the
     * store is verified or the current userType is 40 or more.
     */
    public static boolean isStoreOwnerVip22(EasyActivity activity) {
        if (UserBaseUtils.getCurUser(activity) == null) {
            return false;
        } else if (getStoreOwner(activity) != null && getStoreOwner(activity).getVipType() < 22) {
            if (!EasyPreferences.isStoreVerify(activity) && UserBaseUtils.getCurUser(activity).getUserType() < 40 &&
                    TextUtils.equals(getStoreOwner(activity).getUserId(), UserBaseUtils.getCurUser(activity).getUserId())) {
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                        .message(R.string.store_tips_not_vip22_1).positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment dialogFragment, int which) {
                        activity.startActivity(new Intent(activity, UserStoreVipInfoActivity.class).putExtra("canExchangeVip", "0"));
                    }
                }).show(activity);
                return false;
            } else if (!EasyPreferences.isStoreVerify(activity) && UserBaseUtils.getCurUser(activity).getUserType() < 40) {
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                        .message(R.string.store_tips_not_vip22)
                        .positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * This method and the next three share one pattern: an owner flag equal to 1 always passes,
     * otherwise employeeType must reach 11, 12, 13 or 14 respectively. Because the thresholds
     * rise, an employeeType of 12 passes this method and isStoreManage but fails isStoreAdmin and
     * isStoreFinalAdmin, each of which shows its own notice.
     */
    public static boolean isStoreEmployee(EasyActivity activity) {
        // With no user from getCurUser(activity, false), the method returns false without showing
        // any dialog.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            return false;
        } else if (getIsOwner(activity) == 1 || UserBaseUtils.getCurUser(activity).getEmployeeType() >= 11) {
            return true;
        } else {
            // Reached when the user is neither owner nor at employeeType 11. The notice offers
            // only a dismiss button.
            EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                    .message(R.string.store_tips_not_employee11).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
            return false;
        }
    }

    /**
     * Requires employeeType 12 or more unless the owner flag is 1.
     */
    public static boolean isStoreManage(EasyActivity activity) {
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            return false;
        } else if (getIsOwner(activity) == 1 || UserBaseUtils.getCurUser(activity).getEmployeeType() >= 12) {
            return true;
        } else {
            EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                    .message(R.string.store_tips_not_employee12).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
            return false;
        }
    }

    /**
     * Requires employeeType 13 or more unless the owner flag is 1.
     */
    public static boolean isStoreAdmin(EasyActivity activity) {
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            return false;
        } else if (getIsOwner(activity) == 1 || UserBaseUtils.getCurUser(activity).getEmployeeType() >= 13) {
            return true;
        } else {
            EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                    .message(R.string.store_tips_not_employee13).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
            return false;
        }
    }

    /**
     * The highest tier: requires employeeType 14 or more unless the owner flag is 1.
     */
    public static boolean isStoreFinalAdmin(EasyActivity activity) {
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            return false;
        } else if (getIsOwner(activity) == 1 || UserBaseUtils.getCurUser(activity).getEmployeeType() >= 14) {
            return true;
        } else {
            EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                    .message(R.string.store_tips_not_employee14).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
            return false;
        }
    }

}
