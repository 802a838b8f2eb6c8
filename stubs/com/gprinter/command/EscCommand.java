// Stand-in for the Gprinter SDK (com.gprinter, not served by Maven Central): builds ESC/POS bytes.
// Text is encoded in GB18030, the Chinese code page of ESC/POS receipt printers.
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class EscCommand {
    private static final Charset CHARSET = Charset.forName("GB18030");

    public enum JUSTIFICATION {
        LEFT, CENTER
    }

    public enum WIDTH_ZOOM {
        MUL_1, MUL_2
    }

    public enum HEIGHT_ZOOM {
        MUL_1, MUL_2
    }

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /** ESC @ */
    public void addInitializePrinter() {
        add(0x1B, 0x40);
    }

    /** LF */
    public void addPrintAndLineFeed() {
        add(0x0A);
    }

    /** ESC a n: 0 left, 1 centre */
    public void addSelectJustification(JUSTIFICATION justification) {
        add(0x1B, 0x61, justification.ordinal());
    }

    /** GS ! n: width factor - 1 in the high nibble, height factor - 1 in the low one */
    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add(0x1D, 0x21, width.ordinal() << 4 | height.ordinal());
    }

    public void addText(String text) {
        byte[] encoded = text.getBytes(CHARSET);
        bytes.write(encoded, 0, encoded.length);
    }

    /**
     * GS v 0: the bitmap scaled to the given width in dots, one bit a dot, dark pixels printed.
     */
    public void drawJpgImage(Bitmap bitmap, int width) {
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        int rowBytes = (width + 7) / 8;
        add(0x1D, 0x76, 0x30, 0x00, rowBytes & 0xFF, rowBytes >> 8, height & 0xFF, height >> 8);
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[rowBytes];
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x * bitmap.getWidth() / width, y * bitmap.getHeight() / height);
                int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                if (Color.alpha(pixel) > 127 && gray < 128) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            bytes.write(row, 0, rowBytes);
        }
    }

    public byte[] getCommand() {
        return bytes.toByteArray();
    }

    private void add(int... values) {
        for (int value : values) {
            bytes.write(value);
        }
    }
}
