/*
 * Colour picker on the shared base. onCreateDialog adds one square swatch per COLORS entry to the
 * common view. A tap stores the swatch's index in pickedIndex and repaints every swatch.
 * pickedIndex is the state shared by the swatch taps, paintSwatches and onButtonClick. The
 * positive button reads the entry at that index and also parses it to an int.
 */
package cn.drabevex.easyandroid.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.util.res.DimenUtils;

/**
 * Colour picker: a set of colour swatches, the first one picked at the start. The positive
 * button reports the picked colour as "#RRGGBB" and as an int.
 */
public class EasyColorPickDialogFragment extends AppCompatBaseDialogFragment {
    /**
     * Swatch i is child i of the colours layout, so the order here is the on-screen order and the
     * meaning of pickedIndex.
     */
    protected static final String[] COLORS = {"#000000", "#FFFFFF", "#F44336", "#FF9800", "#FFEB3B", "#4CAF50",
            "#009688", "#2196F3", "#3F51B5", "#9C27B0", "#795548", "#9E9E9E"};

    protected OnColorSelectListener positiveClickListener;
    protected OnClickListener negativeClickListener;
    /**
     * This is an index into COLORS; 0 selects "#000000" until a swatch is tapped.
     */
    protected int pickedIndex = 0;

    public interface OnColorSelectListener {
        void onColorSelected(EasyColorPickDialogFragment dialog, String color, int colorInt);
    }

    public interface OnClickListener {
        void onClick(EasyColorPickDialogFragment dialog, int which);
    }

    public static EasyColorPickDialogFragment newInstance() {
        return new EasyColorPickDialogFragment();
    }

    public EasyColorPickDialogFragment center(boolean center) {
        bundle.putBoolean("center", center);
        return this;
    }

    public EasyColorPickDialogFragment positiveButton(int textId, OnColorSelectListener listener) {
        bundle.putInt("positiveId", textId);
        positiveClickListener = listener;
        return this;
    }

    public EasyColorPickDialogFragment negativeButton(int textId, OnClickListener listener) {
        bundle.putInt("negativeId", textId);
        negativeClickListener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View contentView = createDialogView();
        final ViewGroup colorsLayout = contentView.findViewById(R.id.easy_dialog_colors);
        colorsLayout.setVisibility(View.VISIBLE);
        int size = DimenUtils.dp2px(requireContext(), 40);
        int margin = DimenUtils.dp2px(requireContext(), 6);
        for (int i = 0; i < COLORS.length; i++) {
            View swatch = new View(requireContext());
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            // The hex string becomes the swatch's content description, so screen readers announce
            // it.
            swatch.setContentDescription(COLORS[i]);
            final int index = i;
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickedIndex = index;
                    // Repainting every swatch moves the thick frame from the old pick to the new
                    // one.
                    paintSwatches(colorsLayout);
                }
            });
            colorsLayout.addView(swatch, params);
        }
        // The first paint happens before any tap, so swatch 0 starts framed.
        paintSwatches(colorsLayout);
        return createAlertDialog(contentView);
    }

    /**
     * Fills each swatch with its colour; the picked one gets a thick dark frame, the others a
     * thin grey one (so white shows too).
     */
    protected void paintSwatches(ViewGroup colorsLayout) {
        // Children are matched to COLORS by position, which holds as long as the layout contains
        // only the swatches added above.
        for (int i = 0; i < colorsLayout.getChildCount(); i++) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(COLORS[i]));
            drawable.setStroke(DimenUtils.dp2px(requireContext(), i == pickedIndex ? 4 : 1), i == pickedIndex ? Color.parseColor("#333333") : Color.parseColor("#CCCCCC"));
            colorsLayout.getChildAt(i).setBackground(drawable);
            // setSelected mirrors the pick in the view's selected state.
            colorsLayout.getChildAt(i).setSelected(i == pickedIndex);
        }
    }

    @Override
    protected void onButtonClick(int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (positiveClickListener != null) {
                // Both forms come from the same entry; for example, index 2 gives "#F44336" and
                // 0xFFF44336, with parseColor supplying full alpha for a six-digit string.
                positiveClickListener.onColorSelected(this, COLORS[pickedIndex], Color.parseColor(COLORS[pickedIndex]));
            }
        } else if (negativeClickListener != null) {
            // Any which other than BUTTON_POSITIVE is passed on to the negative listener
            // unchanged.
            negativeClickListener.onClick(this, which);
        }
    }
}
