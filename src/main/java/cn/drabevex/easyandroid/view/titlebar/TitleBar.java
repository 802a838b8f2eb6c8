/*
 * Builds a title bar that inflates a fixed layout into itself and keeps three views from it: a
 * title and a left and a right container. setAction empties a container and then adds one tappable
 * text view, so setting an action again replaces the old one and passing null clears that side.
 * Each action object carries either an icon resource id or a text, and its performAction decides
 * what a tap does. The back action closes its activity, going through EasyActivity.onBackClick
 * when the activity is one.
 */
package cn.drabevex.easyandroid.view.titlebar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.res.DimenUtils;

/**
 * Title bar: a centred title with one action on the left and one on the right.
 */
public class TitleBar extends FrameLayout {
    protected TextView titleView;
    protected LinearLayout leftLayout;
    protected LinearLayout rightLayout;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true the layout's children become this FrameLayout's own, which is why
        // the findViewById calls below must come after this line.
        LayoutInflater.from(context).inflate(R.layout.easy_titlebar_layout, this, true);
        titleView = findViewById(R.id.easy_titlebar_title);
        leftLayout = findViewById(R.id.easy_titlebar_left);
        rightLayout = findViewById(R.id.easy_titlebar_right);
        // A background given through the XML attributes passed to super is kept; the default
        // colour applies only when none was set.
        if (getBackground() == null) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.titlebar_background));
        }
        // 48 dp floor, converted to pixels for the device's density.
        setMinimumHeight(DimenUtils.dp2px(context, 48));
    }

    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setLeftAction(AbstractAction action) {
        setAction(leftLayout, action);
    }

    /**
     * Same as setLeftAction: the first action is the left one.
     */
    public void setFirstAction(AbstractAction action) {
        setLeftAction(action);
    }

    public void setRightAction(AbstractAction action) {
        setAction(rightLayout, action);
    }

    /**
     * An action is shown as a text, an icon, or the icon with a word (the back action).
     */
    protected void setAction(LinearLayout layout, final AbstractAction action) {
        // Clears first, so a null action leaves the side empty instead of keeping the previous
        // view.
        layout.removeAllViews();
        if (action == null) {
            return;
        }
        final TextView actionView = new TextView(getContext());
        int padding = DimenUtils.dp2px(getContext(), 12);
        actionView.setPadding(padding, 0, padding, 0);
        actionView.setGravity(Gravity.CENTER_VERTICAL);
        actionView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        actionView.setCompoundDrawablePadding(DimenUtils.dp2px(getContext(), 4));
        // 0 means no icon; otherwise the icon goes only on the left of the text, at its intrinsic
        // size.
        if (action.drawable != 0) {
            actionView.setCompoundDrawablesWithIntrinsicBounds(action.drawable, 0, 0, 0);
        }
        // The back icon with no text gets the localized back word beside it; any other action
        // shows its own text, which is null for an icon-only action, so only the icon shows.
        actionView.setText(action.drawable == R.drawable.ic_action_back && action.text == null ? getContext().getString(R.string.easy_titlebar_back) : action.text);
        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                action.performAction(v);
            }
        });
        // The view wraps its text's width but fills the container's height, so CENTER_VERTICAL
        // puts the text in the middle of the bar.
        layout.addView(actionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Each constructor sets only one of the two fields, so an action has an icon id with a null
     * text, or a text with a 0 icon, unless a subclass sets both.
     */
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

    /**
     * Back icon: closes the screen as EasyActivity.onBackClick does.
     */
    public static class BackAction extends AbstractAction {
        /**
         * May be null; then a tap does nothing.
         */
        protected Activity activity;

        public BackAction(Activity activity) {
            super(R.drawable.ic_action_back);
            this.activity = activity;
        }

        @Override
        public void performAction(View view) {
            // An EasyActivity gets its own back handling; any other activity is just finished.
            if (activity instanceof EasyActivity) {
                ((EasyActivity) activity).onBackClick();
            } else if (activity != null) {
                activity.finish();
            }
        }
    }
}
