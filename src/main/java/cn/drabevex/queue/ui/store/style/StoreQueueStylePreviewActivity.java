/*
 * Shows one tab per queue style and, beneath it, a fragment previewing the selected style for a
 * store. onCreate finishes early when no user is signed in or no storeId extra was given;
 * otherwise it sets up the title bar and tab layout. onInitData builds the tabs once, selects the
 * tab whose tag matches the queueStyle extra and scrolls to it after layout. Each selection or
 * reselection replaces the fragment with a StoreQueueStylePreviewFragment carrying storeId and the
 * tab's style, while selected and queueStyle track the current tab.
 */
package cn.drabevex.queue.ui.store.style;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;

import com.google.android.material.tabs.TabLayout;

public class StoreQueueStylePreviewActivity extends EasyActivity implements TabLayout.OnTabSelectedListener {
    protected TitleBar mTitleBar;
    protected TabLayout mTabLayout;

    protected String storeId;
    protected String queueStyle;
    /**
     * Index of the current tab; stays 0 when the queueStyle extra matches no tag, so the first
     * style is shown.
     */
    protected int selected = 0;

    protected String[] nameArray = new String[]{"基础样式1", "基础样式2", "基础样式3", "基础样式4", "基础样式5", "基础样式6", "基础样式7", "基础样式8",
            "基础样式9", "基础样式10", "基础样式11", "基础样式12", "基础样式13", "基础样式14", "基础样式15", "基础样式16"};
    protected String[] valueArray = new String[]{"general1", "general2", "general3", "general4", "general5", "general6", "general7", "general8",
            "general9", "general10", "general11", "general12", "general13", "general14", "general15", "general16"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }

        storeId = BundleUtils.getExtra(getIntent(), "storeId", "");
        queueStyle = BundleUtils.getExtra(getIntent(), "queueStyle", "");

        if (TextUtils.isEmpty(storeId)) {
            finish();
            return;
        }

        setContentView(R.layout.store_queue_style_preview_activity);

        mTabLayout = ViewFindUtils.findView(view, R.id.store_queue_style_preview_tablayout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_add_queue_style_preview_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
    }

    /**
     * Builds the tabs only when none exist and reports whether it did, so later onInitData calls
     * keep the existing tabs and listener. The listener is attached after all tabs are added, so
     * the automatic selection of the first added tab does not load a fragment.
     */
    public boolean initTab() {
        if (mTabLayout.getTabCount() <= 0) {
            mTabLayout.clearOnTabSelectedListeners();
            mTabLayout.removeAllTabs();
            for (int i = 0; i < nameArray.length; i++) {
                mTabLayout.addTab(mTabLayout.newTab().setText(nameArray[i]).setTag(valueArray[i]));
            }

            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                // Tags hold valueArray entries, e.g. queueStyle general3 sets selected to 2.
                if (TextUtils.equals(mTabLayout.getTabAt(i).getTag().toString(), queueStyle)) {
                    selected = i;
                }
            }

            mTabLayout.addOnTabSelectedListener(this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onInitData() {
        initTab();
        // This fires onTabSelected, which loads the fragment; when selected is 0 the first tab is
        // already selected, so it arrives as onTabReselected, which forwards to the same method.
        mTabLayout.selectTab(mTabLayout.getTabAt(selected));
        mTabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the scroll runs after the tab strip is laid out and its tab widths are
                // known.
                mTabLayout.setScrollPosition(selected, 0, true);
            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        selected = tab.getPosition();
        queueStyle = tab.getTag().toString();
        // The swap is applied synchronously and does not throw if state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.store_queue_style_preview_framelayout, new StoreQueueStylePreviewFragment().putExtra("storeId", storeId).putExtra("queueStyle", queueStyle)).disallowAddToBackStack().commitNowAllowingStateLoss();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        onTabSelected(tab);
    }
}
