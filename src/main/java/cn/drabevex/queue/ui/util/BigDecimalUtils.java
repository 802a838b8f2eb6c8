/*
 * Does decimal arithmetic on numeric strings and returns plain-notation strings. A null or empty
 * operand counts as 0, a negative scale is raised to 0, and each result is rounded half-up to
 * scale digits with trailing zeros stripped. For example, add("1.005","2",2) gives 3.01, and
 * mul("2.50","4",2) gives 10.00, which becomes "10". An operand that is not numeric makes the
 * BigDecimal constructor throw NumberFormatException.
 */
package cn.drabevex.queue.ui.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtils {
    public static String add(String src, String b, int scale) {
        if (TextUtils.isEmpty(src)) {
            src = "0";
        }
        if (TextUtils.isEmpty(b)) {
            b = "0";
        }
        if (scale < 0) {
            scale = 0;
        }
        return new BigDecimal(src).add(new BigDecimal(b)).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    public static String sub(String src, String b, int scale) {
        if (TextUtils.isEmpty(src)) {
            src = "0";
        }
        if (TextUtils.isEmpty(b)) {
            b = "0";
        }
        if (scale < 0) {
            scale = 0;
        }
        return new BigDecimal(src).subtract(new BigDecimal(b)).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    public static String mul(String src, String b, int scale) {
        if (TextUtils.isEmpty(src)) {
            src = "0";
        }
        if (TextUtils.isEmpty(b)) {
            b = "0";
        }
        if (scale < 0) {
            scale = 0;
        }
        return new BigDecimal(src).multiply(new BigDecimal(b)).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * A divisor that is empty or exactly "0" is replaced by 1, so div("5","0",2) returns "5". A
     * divisor such as "0.0" is not matched and reaches divide, which throws ArithmeticException.
     */
    public static String div(String src, String b, int scale) {
        if (TextUtils.isEmpty(src)) {
            src = "0";
        }
        if (TextUtils.isEmpty(b) || TextUtils.equals(b, "0")) {
            b = "1";
        }
        if (scale < 0) {
            scale = 0;
        }
        return new BigDecimal(src).divide(new BigDecimal(b), scale, RoundingMode.HALF_UP).setScale(scale).stripTrailingZeros().toPlainString();
    }
}
