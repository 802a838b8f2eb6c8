/*
 * Turns receipt content into ESC/POS byte sequences and writes them to one output stream. Command
 * bytes and plain text go through a charset-encoding writer, while column rows and raster images
 * go straight to the raw stream. The constructor wraps the stream in a writer, using GBK unless
 * another charset is given, then immediately sends the initialization command. Column rows are
 * assembled as text and absolute-position commands in one byte array, with widths estimated at 12
 * or 24 dots per character against a 384-dot line. Both paths end in the same stream, so writer
 * output must be flushed before raw bytes are written, or the raw bytes arrive first.
 */
package cn.drabevex.queue.ui.printer;

import android.graphics.Bitmap;

import com.yuanhang.easyandroid.utils.image.BitmapUtils;

import d.c.a.a.c_2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class EscPosPrinter {
    /**
     * 纸宽384px
     */
    public static final int PRINT_WIDTH = 384;
    /**
     * Upper bound in dots, applied to both the width and the height passed to printBitmap before
     * scaling.
     */
    public static final int MAX_IMAGE_WIDTH = 320;

    /**
     * Target of writeBytes and also the stream under writer, so both paths end in the same place.
     */
    private OutputStream outputStream;
    /**
     * Buffers encoded characters, so its output reaches outputStream only when flushed.
     */
    private OutputStreamWriter writer;
    /**
     * Shared by writer and toBytes, so text sent by either path is encoded the same way.
     */
    private String charsetName;

    /**
     * Blocks the calling thread; an interrupt ends the wait early and is swallowed without
     * restoring the interrupt flag.
     */
    private void delay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    private byte[] bitmapToRaster(Bitmap bitmap) {
        // Each band of 24 rows takes 5 header bytes, 3 bytes per column and a line feed, that is 3
        // * width + 6 bytes. A 320 x 100 image has 5 bands needing 4830 bytes, within the 5000
        // allocated here, and the result is trimmed to k below.
        byte[] buffer = new byte[bitmap.getWidth() * bitmap.getHeight() / 8 + 1000];
        int k = 0;
        // 每24行像素生成一段位图数据
        for (int i = 0; i < (double) bitmap.getHeight() / 24; i++) {
            // ESC * m nL nH，m=33 为24点双密度
            buffer[k++] = 0x1B;
            buffer[k++] = 0x2A;
            buffer[k++] = 33;
            // The width in dots is split into a low and a high byte; 320 gives 64 and 1.
            buffer[k++] = (byte) (bitmap.getWidth() % 256);
            buffer[k++] = (byte) (bitmap.getWidth() / 256);

            for (int j = 0; j < bitmap.getWidth(); j++) {
                for (int m = 0; m < 3; m++) {
                    for (int n = 0; n < 8; n++) {
                        // In the last band the row index can run past the image height;
                        // getPixelBit returns 0 there, so the missing rows print blank.
                        byte b = getPixelBit(j, i * 24 + m * 8 + n, bitmap);
                        // Same as buffer[k] = buffer[k] * 2 + b: earlier bits shift left, so the
                        // first of the 8 rows ends in the top bit. Bits 1, 0, 1 give 1, 2, 5.
                        buffer[k] += buffer[k] + b;
                    }
                    // Each column contributes 3 bytes, one per 8-row slice, top slice first.
                    k++;
                }
            }
            // A line feed ends the band; printBitmap sets line spacing to 0, so the next band
            // starts directly below.
            buffer[k++] = 10;
        }

        byte[] ret = new byte[k];
        System.arraycopy(buffer, 0, ret, 0, k);
        return ret;
    }

    /**
     * Characters for which c_2.e returns true count 24 dots and all others 12; three characters
     * with e false give 36.
     */
    private int getTextWidth(String text) {
        int lengthCount = 0;
        for(int i = 0; i<text.length(); i++) {
            if(c_2.e(text.charAt(i))) {
                lengthCount = lengthCount + 24;
            } else {
                lengthCount = lengthCount + 12;
            }
        }
        return lengthCount;
    }

    private byte getPixelBit(int x, int y, Bitmap bit) {
        byte b = 0;
        if (x < bit.getWidth() &&  y < bit.getHeight()) {
            // Alpha bits are masked off below, so only the RGB channels decide the dot.
            int pixel = bit.getPixel(x, y);
            // 提取RGB值
            int redValue = (pixel & 0x00ff0000) >> 16;
            int greenValue = (pixel & 0x0000ff00) >> 8;
            int blueValue = pixel & 0x000000ff;
            int grayValue = toGray(redValue, greenValue, blueValue);
            // A pixel darker than mid-gray becomes 1, a printed dot; RGB (200, 100, 50) gives gray
            // 124 and prints.
            if (grayValue < 128) {
                b = 1;
            }
        }

        return b;
    }

    private int toGray(int red, int green, int blue) {
        return (int)(0.299 * red + 0.587 * green + 0.114 * blue);
    }

    public EscPosPrinter(OutputStream output) throws IOException {
        // Defaults to GBK for both the writer and toBytes.
        this(output, "GBK");
    }

    /**
     * 打印机初始化
     */
    public void initPrinter() throws IOException{
        // The constructor calls this, so the reset goes out before any other output.
        writer.write(0x1B); writer.write(0x40); writer.flush();
    }

    /**
     * 设置对齐 0-left 1-center 2-right
     * @throws IOException
     */
    public void setAlign(int mode) throws IOException{
        // mode is written as one char through the writer; under GBK the values 0, 1 and 2 encode
        // to single bytes of the same value.
        writer.write(0x1B); writer.write(0x61); writer.write(mode);
        writer.flush();
    }

    /**
     * 设置黑体 0-cancel 1-highlight
     * @throws IOException
     */
    public void setBold(int mode) throws IOException {
        writer.write(0x1B); writer.write(0x45); writer.write(mode);
        writer.flush();
    }

    /**
     * 设置是否双倍大小
     * @param mode 0-normal 1-double size
     * @throws IOException
     */
    public void setDoubleSize(int mode) throws IOException {
        // 0x11 sets both the width and height nibbles to 1, doubling both. Any mode other than 1
        // resets to normal size, not just 0.
        setCharSize(mode == 1 ? 0x11 : 0x00);
    }

    /**
     * 设置左边距
     *
     * @param leftMargin 左边距的低字节，高字节为 0。
     * @throws IOException
     */
    public void setLeftMargin(int leftMargin) throws IOException {
        // The high byte is fixed at 0, so the margin is limited to the range of the low byte.
        setLeftMarginBytes(leftMargin, 0);
    }

    /**
     * 设置左侧边界
     *
     * @param  nL 左边距的低字节。
     * @param  nH 左边距的高字节。
     * @throws IOException
     */
    public void setLeftMarginBytes(int nL, int nH) throws IOException {
        writer.write(0x1D); writer.write(0x4C); writer.write(nL);writer.write(nH);
        writer.flush();
    }

    /**
     * 设置任意的行距，行间距以点为单位。
     *
     * @param  height 要应用的点数中的行间距。
     * @throws IOException
     */
    public void setLineSpacing(int height) throws IOException {
        writer.write(0x1B); writer.write(0x33); writer.write(height);
        writer.flush();
    }

    /**
     * 生成将打印位置移动到指定绝对位置的指令。
     *
     * @param  position 要移动到的位置（以点为单位）。
     * @return     返回移动打印位置命令字节数组。
     */
    public byte[] buildAbsolutePosition(int position) {
        // Splits the position into low and high bytes; 300 dots gives 44 and 1, and 192 gives 192
        // and 0.
        return new byte[]{0x1B, 0x24, (byte) (position % 256), (byte) (position / 256)};
    }

    /**
     * 指定字符大小用于文本的所有后续打印数据。 两个组件构成尺寸：高度和宽度。 一个
     * 加倍高度意味着每个字符的行数是普通大小的两倍。 增加两倍 宽度意味着每个字符的空间是普通大小的两倍。 Nibble-sized
     * 值标识字符大小。
     *
     * @param  mode 打印模式设置。
     * @throws IOException
     */
    public void setCharSize(int mode) throws IOException {
        writer.write(0x1D); writer.write(0x21); writer.write(mode);
        writer.flush();
    }

    /**
     * 配置字体和大小，依次发送 ESC M 与 FS ! 指令。
     *
     * @param  mode 两条指令共用的参数。
     * @throws IOException
     */
    public void setFontAndSize(int mode) throws IOException {
        // The same mode value goes to both commands, each flushed separately.
        writer.write(0x1B); writer.write(0x4D); writer.write(mode);
        writer.flush();
        writer.write(0x1C); writer.write(0x21); writer.write(mode);
        writer.flush();
    }

    /**
     * 设置下划线或者取消 mode为0 1 2(0 cancel 1 highlight 2 1/2)
     * @param mode 0-取消 1-实选 2-半选
     * @throws IOException
     */
    public void setUnderline(int mode) throws IOException{
        writer.write(0x1B); writer.write(0x2D); writer.write(mode);
        writer.flush();
    }

    /**
     * 纸张走纸
     * @throws IOException
     */
    public void feedLines(int n) throws IOException{
        writer.write(0x1B); writer.write(0x64); writer.write(n);
        writer.flush();
    }


    /**
     * Tabs go through the writer, so they land after any pending text and are flushed with it.
     */
    public void writeTabs(int quantity) throws IOException {
        for (int i = 0; i < quantity; i++) {
            writer.write("\t");
        }
        writer.flush();
    }

    public void printLine(String text) throws IOException {
        writeText(text);
        feedNewLines(1);
    }

    public void writeText(String text) throws IOException {
        // Does not flush, so the text waits in the writer until the next flushing call such as
        // feedNewLines. Make such a call before writeBytes, or the raw bytes go out ahead of the
        // text.
        writer.write(text);
        delay(100); // 写入后给点时间
    }

    public void printDoubleLine() throws IOException {
        // Holds 32 characters, which is 384 / 12 under getTextWidth's 12-dot count.
        printLine("================================");
    }

    public void printDashedLine() throws IOException {
        printLine("--------------------------------");
    }

    /**
     * Sends no alignment command, only switches to double size and back. The flush in
     * setDoubleSize(0) is what sends the text.
     */
    public void printCentered(String text) throws IOException {
        setDoubleSize(1);
        writeText(text);
        setDoubleSize(0);
    }

    /**
     * Uses the same charset as the writer; an unknown charset name throws
     * UnsupportedEncodingException.
     */
    public byte[] toBytes(String msg) throws IOException {
        return msg.getBytes(charsetName);
    }

    public void printAtPositionLine(String text, int position) throws IOException {
        printAtPosition(text, position);
        feedNewLines(1);
    }

    public void printCenteredAtLine(String text, int position) throws IOException {
        printCenteredAt(text, position);
        feedNewLines(1);
    }

    public void printCenteredLine(String text) throws IOException {
        printCentered(text);
        feedNewLines(1);
    }

    public void printCenteredAt(String text, int position) throws IOException {
        setDoubleSize(1);
        printAtPosition(text, position);
        setDoubleSize(0);
    }

    /**
     * Puts the position command and then the text into one array, sent by a single raw write
     * instead of through the writer.
     */
    public void printAtPosition(String str, int position) throws IOException {
        final byte CMD[] = new byte[100];
        int i = 0;
        byte[] cmd = buildAbsolutePosition(position);
        System.arraycopy(cmd, 0, CMD, i, cmd.length);
        i += cmd.length;
        byte[] bytes = toBytes(str);
        System.arraycopy(bytes, 0, CMD, i, bytes.length);
        writeBytes(CMD);
    }

    public void printThreeColumnRow(String left, String center, String right) throws IOException {
        final byte CMD[] = new byte[1024];
        int i = 0;
        byte[] leftBytes = toBytes(left);
        System.arraycopy(leftBytes, 0, CMD, i, leftBytes.length);
        i += leftBytes.length;
        // The modulo keeps only the width of the last printed line of left text; 34 characters at
        // 12 dots is 408, leaving 24.
        int leftWidth = getTextWidth(left)%PRINT_WIDTH;
        // 当文本超过该行对应宽度时，换行显示
        String centerFinal = center;
        // The center column moves to a new line indented by two tabs when the left text passes the
        // 192-dot midpoint or ends exactly on a line boundary. Empty left text also gives 0 and
        // takes this branch.
        if(leftWidth > PRINT_WIDTH * 0.5f || leftWidth == 0) {
            centerFinal = "\n\t\t" + center;
        }

        // The center column is positioned at dot 192 whatever the left width.
        byte[] cmd = buildAbsolutePosition((int)(PRINT_WIDTH * 0.5f));
        System.arraycopy(cmd, 0, CMD, i, cmd.length);
        i += cmd.length;

        byte[] centerBytes = toBytes(centerFinal);
        System.arraycopy(centerBytes, 0, CMD, i, centerBytes.length);
        i += centerBytes.length;

        // Right-aligns the last column: text 60 dots wide starts at 324.
        cmd = buildAbsolutePosition(getRemainingWidth(right));
        System.arraycopy(cmd, 0, CMD, i, cmd.length);
        i += cmd.length;

        byte[] rightBytes = toBytes(right);
        System.arraycopy(rightBytes, 0, CMD, i, rightBytes.length);

        writeBytes(CMD);
        // The row ends with a newline written through the writer and flushed at once.
        feedNewLines(1);
    }

    public void printTwoColumnRow(String left, String right) throws IOException {
        final byte CMD[] = new byte[1024];
        int i = 0;
        byte[] leftBytes = toBytes(left);
        System.arraycopy(leftBytes, 0, CMD, i, leftBytes.length);
        i += leftBytes.length;

        // Unlike the three-column row, the left text is not measured here; only the right column's
        // start is computed.
        byte[] cmd = buildAbsolutePosition(getRemainingWidth(right));
        System.arraycopy(cmd, 0, CMD, i, cmd.length);
        i += cmd.length;

        byte[] rightBytes = toBytes(right);
        System.arraycopy(rightBytes, 0, CMD, i, rightBytes.length);

        writeBytes(CMD);
        feedNewLines(1);
    }

    /**
     * 直接写入 byte数组
     *
     * @param data  原始数据
     * @throws IOException
     */
    public void writeBytes(byte[] data) throws IOException {
        // Bypasses the writer, so any unflushed writer text follows these bytes. It then pauses
        // 100 ms, like writeText.
        outputStream.write(data);
        outputStream.flush();
        delay(100); // 写入后给点时间
    }

    /**
     * 设置默认行距
     * @throws IOException
     */
    public void setDefaultLineSpacing() throws IOException {
        writer.write(0x1B); writer.write(0x32); writer.flush();
    }

    /**
     * 打印图片
     * @param mBitmap 原始图片
     * @throws IOException
     */
    public void printBitmap(Bitmap mBitmap, int maxWidth, int maxHeight) throws IOException {
        // A null bitmap sends nothing, not even the line-spacing commands.
        if(mBitmap == null) {
            return;
        }
        // 设置行间距为0
        setLineSpacing(0);
        // 发送位图数据
        byte[] bt = bitmapToRaster(BitmapUtils.toGrayscale(BitmapUtils.scale(mBitmap, maxWidth > MAX_IMAGE_WIDTH ? MAX_IMAGE_WIDTH : maxWidth, maxHeight > MAX_IMAGE_WIDTH ? MAX_IMAGE_WIDTH : maxHeight)));
        // Both bounds were capped at 320 before BitmapUtils.scale, and the image was grayscaled
        // before rasterising. setLineSpacing(0) has already flushed the writer, so its command
        // goes out before this raster.
        writeBytes(bt);
        // 恢复默认行距
        setDefaultLineSpacing();
    }

    /**
     * Gives the start position that makes the text end at the right edge; 5 characters with c_2.e
     * false give 384 - 60 = 324. Text wider than 384 dots gives a negative value.
     */
    public int getRemainingWidth(String text) {
        return PRINT_WIDTH - getTextWidth(text);
    }

    public void printFourColumnRow(String col1, String col2, String col3, String col4) throws IOException {
        final byte CMD[] = new byte[1024];
        int i = 0;
        byte[] leftBytes = toBytes(col1);
        System.arraycopy(leftBytes, 0, CMD, i, leftBytes.length);
        i += leftBytes.length;
        int leftWidth = getTextWidth(col1)%PRINT_WIDTH;
        // 当文本超过该行对应宽度时，换行显示
        String centerFinal = col2;
        // The second column wraps to a new line with two tabs when the first column passes 144
        // dots (0.375 of 384) or ends on a line boundary.
        if(leftWidth > PRINT_WIDTH * 0.375f || leftWidth == 0) {
            centerFinal = "\n\t\t" + col2;
        }

        byte[] cmd = buildAbsolutePosition((int)(PRINT_WIDTH * 0.375f));
        System.arraycopy(cmd, 0, CMD, i, cmd.length);
        i += cmd.length;
        byte[] centerBytes = toBytes(centerFinal);
        System.arraycopy(centerBytes, 0, CMD, i, centerBytes.length);
        i += centerBytes.length;

        // The third column starts at the fixed dot 231; the fourth is right-aligned as in the
        // other rows.
        cmd = buildAbsolutePosition(231);
        System.arraycopy(cmd, 0, CMD, i, cmd.length);
        i += cmd.length;
        byte[] rightBytes = toBytes(col3);
        System.arraycopy(rightBytes, 0, CMD, i, rightBytes.length);
        i += rightBytes.length;

        cmd = buildAbsolutePosition(getRemainingWidth(col4));
        System.arraycopy(cmd, 0, CMD, i, cmd.length);
        i += cmd.length;
        byte[] lastColBytes = toBytes(col4);
        System.arraycopy(lastColBytes, 0, CMD, i, lastColBytes.length);

        writeBytes(CMD);
        feedNewLines(1);
    }

    /**
     * The line feeds are flushed, which also sends any text left pending by writeText.
     */
    public void feedNewLines(int lineCount) throws IOException {
       for (int i = 0; i < lineCount; i++) {
           writer.write("\n");
       }
        writer.flush();
    }

    public EscPosPrinter(OutputStream output, String charsetName) throws IOException {
        this.outputStream = output;
        this.charsetName = charsetName;
        // Encodes characters to the given charset; an unsupported name throws
        // UnsupportedEncodingException here.
        writer = new OutputStreamWriter(outputStream, charsetName);
        // Must follow the writer assignment, because initPrinter writes through the writer.
        initPrinter();
    }
}
