package cn.drabevex.easyandroid.util.character;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * SpannableStringBuilder whose appended pieces can carry spans over their whole length.
 */
public class Spanny extends SpannableStringBuilder {

    public Spanny() {
        super("");
    }

    public Spanny(CharSequence text) {
        super(text == null ? "" : text);
    }

    public Spanny(CharSequence text, Object... spans) {
        this(text);
        for (Object span : spans) {
            setSpan(span, 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public Spanny append(CharSequence text) {
        super.append(text == null ? "" : text);
        return this;
    }

    public Spanny append(CharSequence text, Object... spans) {
        int start = length();
        append(text);
        for (Object span : spans) {
            setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    @Override
    public Spanny replace(int start, int end, CharSequence text) {
        super.replace(start, end, text);
        return this;
    }
}
