/*
 * Alert dialog on the shared base. Its builder methods store title, message, items and button
 * labels in the arguments Bundle and keep the three listeners in fields. onCreateDialog adds the
 * message and one row per item to the common view. onButtonClick picks the button's listener by
 * which. Item rows and buttons each call their listener first and dismiss afterwards.
 */
package cn.drabevex.easyandroid.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import cn.drabevex.android.R;

/**
 * Alert dialog: newInstance().center(true).title(..).message(..)/content(..).items(list, l)
 * .positiveButton(text, l).negativeButton(text, l).show(activity). message and content are the
 * same body text. A tapped item reports its index, a button DialogInterface.BUTTON_POSITIVE or
 * BUTTON_NEGATIVE; then the dialog closes (a null listener just closes it).
 */
public class EasyAlertDialogFragment extends AppCompatBaseDialogFragment {
    /**
     * Listeners live only in these fields, not in the Bundle, and each stays null until its
     * builder method is called.
     */
    protected OnClickListener itemClickListener;
    protected OnClickListener positiveClickListener;
    protected OnClickListener negativeClickListener;

    /**
     * BUTTON_POSITIVE and BUTTON_NEGATIVE are negative ints (-1 and -2), so they never clash with
     * an item index starting at 0.
     */
    public interface OnClickListener {
        void onClick(EasyAlertDialogFragment dialog, int which);
    }

    public static EasyAlertDialogFragment newInstance() {
        return new EasyAlertDialogFragment();
    }

    public EasyAlertDialogFragment center(boolean center) {
        bundle.putBoolean("center", center);
        return this;
    }

    /**
     * titleId is read only when no CharSequence title is set; see setText in the base.
     */
    public EasyAlertDialogFragment title(int titleId) {
        bundle.putInt("titleId", titleId);
        return this;
    }

    public EasyAlertDialogFragment title(CharSequence title) {
        bundle.putCharSequence("title", title);
        return this;
    }

    /**
     * Both overloads fill the pair that setText reads: "message" first, then "messageId".
     */
    public EasyAlertDialogFragment message(int messageId) {
        bundle.putInt("messageId", messageId);
        return this;
    }

    public EasyAlertDialogFragment message(CharSequence message) {
        bundle.putCharSequence("message", message);
        return this;
    }

    public EasyAlertDialogFragment content(int contentId) {
        return message(contentId);
    }

    public EasyAlertDialogFragment content(CharSequence content) {
        return message(content);
    }

    public EasyAlertDialogFragment items(CharSequence[] items, OnClickListener listener) {
        bundle.putCharSequenceArray("items", items);
        itemClickListener = listener;
        return this;
    }

    public EasyAlertDialogFragment items(List<? extends CharSequence> items, OnClickListener listener) {
        // The list is copied into an array because the Bundle stores CharSequence arrays. An empty
        // list adds no rows.
        return items(items.toArray(new CharSequence[0]), listener);
    }

    /**
     * textId must be nonzero, since zero tells the base to leave the button out. A null listener
     * still shows the button, which then just closes the dialog.
     */
    public EasyAlertDialogFragment positiveButton(int textId, OnClickListener listener) {
        bundle.putInt("positiveId", textId);
        positiveClickListener = listener;
        return this;
    }

    public EasyAlertDialogFragment negativeButton(int textId, OnClickListener listener) {
        bundle.putInt("negativeId", textId);
        negativeClickListener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View contentView = createDialogView();
        // The message is filled here rather than in createDialogView, because only dialogs with a
        // message body fill that view.
        setText(contentView, R.id.easy_dialog_message, "message");
        CharSequence[] items = bundle.getCharSequenceArray("items");
        // Rows are added only when items exist; otherwise easy_dialog_items keeps its layout
        // visibility.
        if (items != null && items.length > 0) {
            LinearLayout itemsLayout = contentView.findViewById(R.id.easy_dialog_items);
            itemsLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < items.length; i++) {
                // Inflating with the parent and false takes the parent's layout params without
                // attaching, because addView below attaches the row.
                TextView itemView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.easy_dialog_item, itemsLayout, false);
                itemView.setText(items[i]);
                // This is a copy of the loop index for the listener; for example, the third row
                // reports 2.
                final int which = i;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onClick(EasyAlertDialogFragment.this, which);
                        }
                        dismissAllowingStateLoss();
                    }
                });
                itemsLayout.addView(itemView);
            }
        }
        return createAlertDialog(contentView);
    }

    @Override
    protected void onButtonClick(int which) {
        // Any which other than BUTTON_POSITIVE goes to the negative listener.
        OnClickListener listener = which == DialogInterface.BUTTON_POSITIVE ? positiveClickListener : negativeClickListener;
        if (listener != null) {
            listener.onClick(this, which);
        }
    }
}
