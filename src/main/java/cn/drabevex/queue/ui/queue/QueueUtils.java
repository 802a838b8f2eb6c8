/*
 * Time-of-day helpers for queue business hours, plus a label for the location fence. Times are
 * compared as zero-padded "HH:mm" strings checked against TIME_PATTERN, so string order matches
 * clock order. Blank or malformed input is handled leniently: isDuringBusinessHour treats it as
 * open and isCrossDayBusiness as not cross-day.
 */
package cn.drabevex.queue.ui.queue;

import android.content.Context;
import android.text.TextUtils;

import cn.drabevex.queue.R;

import java.util.regex.Pattern;

import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;

public class QueueUtils {
    /**
     * Accepts 00:00 through 23:59 with a two-digit hour and minute; "9:30" and "24:00" both fail.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("^([01][0-9]|2[0-3]):([0-5][0-9])$");
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * 判断当前时间是否在营业时间内
     * @param openTime 开始时间，格式为 "HH:mm"，例如 "10:30"
     * @param closeTime 结束时间，格式为 "HH:mm"，例如 "15:30"
     * @return true 当前时间在营业时间内或时间为空、格式无效，false 当前时间不在营业时间内
     */
    public static boolean isDuringBusinessHour(String openTime, String closeTime) {
        LocalTime now = LocalTime.now();
        // The current time is cut to whole minutes, so both bounds are inclusive by minute. At
        // 18:00:45 with a close time of "18:00", nowString is "18:00" and still counts as open.
        String nowString = now.format(TIME_FORMATTER);
        
        // 1. 参数校验
        openTime = openTime == null ? "" : openTime.trim();
        closeTime = closeTime == null ? "" : closeTime.trim();
        
        // 如果任意一个时间为空，视为正常营业
        if (openTime.isEmpty() || closeTime.isEmpty()) {
            return true;
        }
        
        // 2. 格式校验
        if (!TIME_PATTERN.matcher(openTime).matches() || !TIME_PATTERN.matcher(closeTime).matches()) {
            // 格式无效，视为正常营业
            return true;
        }
        
        // 3. 时间比较
        if (openTime.compareTo(closeTime) < 0) {
            // 正常营业时间（如 09:00-18:00）
            return nowString.compareTo(openTime) >= 0 && nowString.compareTo(closeTime) <= 0;
        } else if (openTime.compareTo(closeTime) > 0) {
            // 开始时间晚于结束时间（如 15:00 - 02:00）
            // 当前时间早于开始时间且晚于结束时间，即非营业时间
            return !(nowString.compareTo(openTime) < 0 && nowString.compareTo(closeTime) > 0);
        } else {
            // 开始时间等于结束时间，视为正常营业
            return true;
        }
    }

    /**
     * 判断营业时间是否跨天
     * @param openTime 开始时间，格式为 "HH:mm"
     * @param closeTime 结束时间，格式为 "HH:mm"
     * @return true 跨天时间，false 不跨天时间
     */
    public static boolean isCrossDayBusiness(String openTime, String closeTime) {
        // 1. 参数校验
        openTime = openTime == null ? "" : openTime.trim();
        closeTime = closeTime == null ? "" : closeTime.trim();
        
        // 如果任意一个时间为空或格式无效，视为不跨天
        if (openTime.isEmpty() || closeTime.isEmpty() 
            || !TIME_PATTERN.matcher(openTime).matches() 
            || !TIME_PATTERN.matcher(closeTime).matches()) {
            return false;
        }
        
        // Equal times count as cross-day here, while isDuringBusinessHour treats equal times as
        // open all day. For example, "22:00" to "02:00" gives true and "09:00" to "18:00" gives
        // false.
        return openTime.compareTo(closeTime) >= 0;
    }

    public static String getLocationFenceTipText(Context context, String locationFence) {
        if (TextUtils.equals(locationFence, "-1")) {
            return context.getString(R.string.queue_add_location_fence_hint_all);
        }
        // Any value other than "-1" is inserted into the hint text; for example, "500" fills {m}
        // with 500.
        return context.getString(R.string.queue_add_location_fence_hint).replace("{m}", locationFence);
    }
}
