/*
 * Builds a row of equal-width text tabs, each with an optional top icon, and keeps one tab
 * selected. Each tab's fragment lives in the container under the tag from tagOf. selected() hides
 * the other tabs' fragments and shows this one, and asks the adapter to create it only when no
 * fragment has that tag yet. Tabs should be added before setFragments, which selects tab 0 and
 * leaves fragments alone if no tab exists.
 */
package cn.drabevex.easyandroid.view.bottomnavbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import cn.drabevex.android.R;

/**
 * Bottom tab bar that also swaps the tabs' fragments in a container: each tab's fragment is
 * created by the adapter the first time the tab is selected, then shown and hidden. setFragments
 * selects the first tab.
 */
public class BottomNavBar extends LinearLayout {
    /**
     * Tab data in the order added. Each entry's index matches the index of its child view, which
     * selected() relies on when it marks the children.
     */
    protected List<BottomNav> bottomNavs = new ArrayList<BottomNav>();
    protected FragmentActivity activity;
    protected int containerId;
    protected BottomNavFragmentCreateAdapter adapter;

    public BottomNavBar(Context context) {
        this(context, null);
    }

    public BottomNavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public BottomNav newBottomNav() {
        return new BottomNav();
    }

    public void addBottomNav(BottomNav bottomNav) {
        // The index is taken before the add and captured by the click listener, so the first tab
        // selects 0, the second 1, and so on.
        final int index = bottomNavs.size();
        bottomNavs.add(bottomNav);
        TextView itemView = new TextView(getContext());
        itemView.setGravity(Gravity.CENTER);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Selected tabs take the action color and all others the second text color. The empty
        // state set matches any state, so it must come last.
        itemView.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{ContextCompat.getColor(getContext(), R.color.easy_action_color), ContextCompat.getColor(getContext(), R.color.easy_item_second_text)}));
        if (bottomNav.textRes != 0) {
            itemView.setText(bottomNav.textRes);
        }
        if (bottomNav.icon != 0) {
            itemView.setCompoundDrawablesWithIntrinsicBounds(0, bottomNav.icon, 0, 0);
        }
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selected(index);
            }
        });
        // Width 0 with weight 1 shares the bar's width equally among the tabs.
        addView(itemView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    public BottomNav getBottomNavItem(int position) {
        return position >= 0 && position < bottomNavs.size() ? bottomNavs.get(position) : null;
    }

    public void setFragments(FragmentActivity activity, int containerId, BottomNavFragmentCreateAdapter adapter) {
        this.activity = activity;
        this.containerId = containerId;
        this.adapter = adapter;
        selected(0);
    }

    /**
     * Marks the tab selected and shows its fragment in the container.
     */
    public void selected(int index) {
        // An out-of-range index changes nothing: no tab is unselected and no fragment is touched.
        if (index < 0 || index >= bottomNavs.size()) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
        // Before setFragments, only the look of the tabs changes.
        if (activity == null || adapter == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Every other tab's fragment is hidden, not removed, so its views and state stay alive for
        // the next switch.
        for (int i = 0; i < bottomNavs.size(); i++) {
            Fragment fragment = fragmentManager.findFragmentByTag(tagOf(i));
            if (i != index && fragment != null) {
                transaction.hide(fragment);
            }
        }
        Fragment fragment = fragmentManager.findFragmentByTag(tagOf(index));
        if (fragment != null) {
            transaction.show(fragment);
        } else {
            // On the first visit to this tab the fragment is created now. A null from the adapter
            // adds nothing, and the other fragments still end up hidden.
            fragment = adapter.createFragment(index);
            if (fragment != null) {
                transaction.add(containerId, fragment, tagOf(index));
            }
        }
        // Commits synchronously, so the tag lookups of the next selection already find a fragment
        // added here. Allowing state loss keeps the commit from throwing when it runs after the
        // activity's state was saved.
        transaction.commitNowAllowingStateLoss();
    }

    protected String tagOf(int index) {
        return "bottomnav_" + index;
    }

    public interface BottomNavFragmentCreateAdapter {
        Fragment createFragment(int position);
    }

    /**
     * Builder-style tab description in which each setter returns this. A textRes or icon of 0
     * means none.
     */
    public static class BottomNav {
        protected Object tag;
        protected int textRes;
        protected int icon;

        public BottomNav tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Object tag() {
            return tag;
        }

        public BottomNav textRes(int textRes) {
            this.textRes = textRes;
            return this;
        }

        /**
         * Icon drawable, usually a selector on the selected state.
         */
        public BottomNav icon(int icon) {
            this.icon = icon;
            return this;
        }
    }
}
