package cn.drabevex.easyandroid.dialog;

public class EasyColorPickDialogFragment extends AppCompatBaseDialogFragment {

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
        return this;
    }

    public EasyColorPickDialogFragment positiveButton(int textId, OnColorSelectListener listener) {
        return this;
    }

    public EasyColorPickDialogFragment negativeButton(int textId, OnClickListener listener) {
        return this;
    }
}
