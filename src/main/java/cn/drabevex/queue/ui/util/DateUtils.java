/*
 * Tells whether two "yyyy-MM-dd HH:mm:ss" timestamps fall on calendar dates at most days apart, in
 * either order. Times of day are dropped, so 23:59 on one day and 00:01 on the next count as 1 day
 * apart. Null or unparsable input returns false, and so does any negative days value.
 */
package cn.drabevex.queue.ui.util;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.ChronoUnit;

public class DateUtils {

    public static boolean isWithinDays(String time1, String time2, int days) {
        if (time1 == null || time2 == null)
            return false;

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        try {
            // 解析时间字符串为本地日期时间对象
            LocalDateTime dateTime1 = LocalDateTime.parse(time1, formatter);
            LocalDateTime dateTime2 = LocalDateTime.parse(time2, formatter);

            // 将日期时间对象转换为日期部分（年月日）
            LocalDate date1 = dateTime1.toLocalDate();
            LocalDate date2 = dateTime2.toLocalDate();

            // 计算天数差
            long daysDifference = Math.abs(ChronoUnit.DAYS.between(date1, date2));

            // 判断天数差是否不超过指定天数
            return daysDifference <= days;
        } catch (Exception e) {
            return false;
        }
    }
}
