package cn.drabevex.easyandroid.view.titlebar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

public class TitleBar extends FrameLayout {

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(int titleId) {
    }

    public void setTitle(CharSequence title) {
    }

    public void setLeftAction(AbstractAction action) {
    }

    public void setFirstAction(AbstractAction action) {
        setLeftAction(action);
    }

    public void setRightAction(AbstractAction action) {
    }

    public EditText setSearchAction(String hint, View.OnClickListener listener) {
        return null;
    }

    public abstract static class AbstractAction {
        protected int drawable;
        protected String text;

        public AbstractAction(int drawable) {
            this.drawable = drawable;
        }

        public AbstractAction(String text) {
            this.text = text;
        }

        public abstract void performAction(View view);
    }

    public static class BackAction extends AbstractAction {
        protected Activity activity;

        public BackAction(Activity activity) {
            super(0);
            this.activity = activity;
        }

        @Override
        public void performAction(View view) {
            activity.finish();
        }
    }
}
