package cn.drabevex.easyandroid.view.bottomnavbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class BottomNavBar extends LinearLayout {
    protected List<BottomNav> bottomNavs = new ArrayList<BottomNav>();

    public BottomNavBar(Context context) {
        this(context, null);
    }

    public BottomNavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNav newBottomNav() {
        return new BottomNav();
    }

    public void addBottomNav(BottomNav bottomNav) {
        bottomNavs.add(bottomNav);
    }

    public BottomNav getBottomNavItem(int position) {
        return position >= 0 && position < bottomNavs.size() ? bottomNavs.get(position) : null;
    }

    public void setFragments(FragmentActivity activity, int containerId, BottomNavFragmentCreateAdapter adapter) {
    }

    public void selected(int index) {
    }

    public interface BottomNavFragmentCreateAdapter {
        Fragment createFragment(int position);
    }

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

        public BottomNav icon(int icon) {
            this.icon = icon;
            return this;
        }
    }
}
