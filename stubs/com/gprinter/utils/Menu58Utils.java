// Stand-in for the Gprinter SDK (com.gprinter, not served by Maven Central): text layout for 58 mm paper.
package com.gprinter.utils;

public class Menu58Utils {
    /** Single-width columns on one line of 58 mm paper. */
    private static final int LINE_WIDTH = 32;

    /**
     * Left text flush left, right text flush right on one line; CJK and full-width characters
     * take two columns. Texts that don't fit keep one space between them.
     */
    public static String printTwoData(String left, String right) {
        left = left == null ? "" : left;
        right = right == null ? "" : right;
        int spaces = Math.max(1, LINE_WIDTH - width(left) - width(right));
        StringBuilder line = new StringBuilder(left);
        for (int i = 0; i < spaces; i++) {
            line.append(' ');
        }
        return line.append(right).toString();
    }

    private static int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += text.charAt(i) >= 0x2E80 ? 2 : 1;
        }
        return width;
    }
}
