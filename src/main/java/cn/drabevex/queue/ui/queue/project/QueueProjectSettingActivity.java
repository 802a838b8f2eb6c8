/*
 * Lets the user pick a set of queue project categories and hands them back to the caller as one
 * semicolon-joined string under the "queueProject" extra. The incoming string is split into
 * selectedList, which holds the choice across tab switches. Each tab carries a category type.
 * Picking a tab fetches that type's categories on an IO thread, flags the ones already chosen, and
 * rebuilds two flow layouts on the main thread. The upper layout shows every fetched category plus
 * a create button, and the lower one shows the chosen titles. Every tap edits both the "selected"
 * flags in list and selectedList, then redraws both layouts.
 */
package cn.drabevex.queue.ui.queue.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.collection.ArrayMap;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyInputDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.flowlayout.FlowLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class QueueProjectSettingActivity extends EasyActivity implements TabLayout.OnTabSelectedListener {
    public static final int REQUEST_CODE = 1205;
    protected TabLayout mTabLayout;
    /**
     * Position of the current tab; onInitData selects it again, and it starts at the first tab.
     */
    protected int selected = 0;
    protected FlowLayout flowLayout1;
    protected FlowLayout flowLayout2;
    /**
     * Categories last fetched for the current tab, each carrying a "selected" flag. Chip click
     * handlers look items up here by the index stored in the chip's tag.
     */
    protected List<JsonObject> list;
    /**
     * Tag of the current tab. It is sent as the category type both when fetching and when creating
     * a category.
     */
    protected String categoryType;
    /**
     * Ordered, duplicate-free titles the user has chosen. This list, not the JSON flags, is what
     * confirm returns, so choices survive switching tabs.
     */
    protected List<String> selectedList;
    /**
     * Holds pending category fetches so onDestroy can cancel them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a signed-in user or a store id the screen closes before any layout is set, so
        // nothing below runs.
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(StoreUtils.getStoreId(this))) {
            finish();
            return;
        }
        String queueProject = BundleUtils.getExtra(getIntent(), "queueProject", "");

        this.selectedList = new ArrayList<>();
        if (!TextUtils.isEmpty(queueProject)) {
            // "A;B" gives two titles. Trailing semicolons produce no entries, but "A;;B" keeps an
            // empty title in the middle, which onRefresh skips when flagging.
            String[] split = queueProject.split(";");
            for (String s : split) {
                selectedList.add(s);
            }
        }

        setContentView(R.layout.queue_project_setting_activity);

        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));
        // Reuses the label string with its full-width colon stripped so it reads as a title.
        titleBar.setTitle(activity.getString(R.string.queue_add_queue_project).replace("：", ""));

        this.flowLayout1 = ViewFindUtils.findView(view, R.id.queue_project_setting_flowlayout1);
        this.flowLayout2 = ViewFindUtils.findView(view, R.id.queue_project_setting_flowlayout2);

        this.mTabLayout = ViewFindUtils.findView(view, R.id.queue_project_setting_tablayout);

        ViewFindUtils.setOnClickListener(view, R.id.queue_project_setting_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String queueProject = "";
                for (int i = 0; i < selectedList.size(); i++) {
                    queueProject += selectedList.get(i) + ";";
                }
                // Joins the chosen titles with a semicolon after each, then drops the last one.
                // For example, ["Wash","Cut"] becomes "Wash;Cut;" and then "Wash;Cut". An empty
                // selection stays "".
                if (queueProject.endsWith(";")) queueProject = queueProject.substring(0, queueProject.length() - 1);
                // The result is set before leaving so the caller receives the joined string.
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("queueProject", queueProject));
                activity.onBackClick();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops an in-flight fetch from reaching onEventMainThread after the views
        // are torn down.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Tapping the current tab again refetches its categories. This also covers selectTab on a
        // tab that is already selected, which reports a reselect rather than a select.
        onTabSelected(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The position is kept for onInitData, and the tab's tag string becomes the category type
        // for the fetch.
        selected = tab.getPosition();
        categoryType = tab.getTag().toString();
        onRefresh();
    }

    /**
     * Rebuilds the tab strip whenever it does not hold exactly four tabs, and returns true when it
     * did. Listeners are cleared first, and this activity is attached only after all five tabs are
     * added, so adding them triggers no fetch.
     */
    public boolean initTab() {
        if (mTabLayout.getTabCount() != 4) {
            this.mTabLayout.clearOnTabSelectedListeners();
            this.mTabLayout.removeAllTabs();
            this.mTabLayout.addTab(this.mTabLayout.newTab().setText(R.string.queue_add_queue_project_general).setTag("queue_scene"));
            this.mTabLayout.addTab(this.mTabLayout.newTab().setText(R.string.queue_add_queue_project_food).setTag("queue_scene_food"));
            this.mTabLayout.addTab(this.mTabLayout.newTab().setText(R.string.queue_add_queue_project_car).setTag("queue_scene_car"));
            this.mTabLayout.addTab(this.mTabLayout.newTab().setText(R.string.queue_add_queue_project_medical).setTag("queue_scene_medical"));
            this.mTabLayout.addTab(this.mTabLayout.newTab().setText(R.string.queue_add_queue_project_beauty).setTag("queue_scene_beauty"));
            this.mTabLayout.addOnTabSelectedListener(this);
            return true;
        }
        return false;
    }

    @Override
    public void onInitData() {
        initTab();
        // Selecting the stored tab fires the listener and so starts the first fetch.
        mTabLayout.selectTab(mTabLayout.getTabAt(selected));
        // Posting defers the scroll until after layout, when the tab strip has measured widths to
        // scroll to.
        mTabLayout.post(new Runnable() {
            @Override
            public void run() {
                mTabLayout.setScrollPosition(selected, 0, true);
            }
        });
    }

    public void onRefresh() {
        if (ActivityUtils.isDestroyed(activity)) return;
        // Copied because the mapping below runs on an IO thread while chip taps keep editing
        // selectedList on the main thread.
        final List<String> selectedSnapshot = new ArrayList<>(selectedList);
        disposables.add(Observable.just(categoryType)
                .map(new Function<String, EasyListEvent<JsonObject>>() {
                    @Override
                    public EasyListEvent<JsonObject> apply(String categoryType) throws Throwable {
                        ArrayMap<String, String> params = new ArrayMap<>();
                        // A null or empty category type is sent as an empty string.
                        params.put("categoryType", TextUtils.isEmpty(categoryType) ? "" : categoryType);
                        // Asks the server to order categories by name, then by creation time, both
                        // ascending.
                        params.put("ord", "category_name asc, create_time asc");
                        params.put("page", "1000");
                        EasyListEvent<JsonObject> result = EasyHttp.post(activity)
                                .url("/api/common/categoryList")
                                .params(params).executeToEasyList(JsonObject.class);
                        // mark categories that are already chosen
                        for (String title : selectedSnapshot) {
                            // Each chosen title is compared with every returned categoryName, and
                            // every match gets selected true. For example, chosen ["Wash"] against
                            // results Wash and Cut flags only Wash.
                            if (TextUtils.isEmpty(title)) continue;
                            for (int i = 0; result.list != null && i < result.list.size(); i++) {
                                if (TextUtils.equals(GsonUtils.get(result.list.get(i), "categoryName", ""), title)) {
                                    result.list.get(i).addProperty("selected", true);
                                }
                            }
                        }
                        return result;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EasyListEvent<JsonObject>>() {
                    @Override
                    public void accept(EasyListEvent<JsonObject> list) throws Throwable {
                        onEventMainThread(list);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failure becomes an event with code -1 and an empty list, so the
                        // layouts still rebuild: the upper one shows only the create button and
                        // the lower one the chosen titles.
                        onEventMainThread(new EasyListEvent<JsonObject>(-1, throwable.getMessage(), new ArrayList<JsonObject>(), null));
                    }
                }));
    }

    public void onEventMainThread(EasyListEvent<JsonObject> list) {
        // Replacing list here means the chip tags drawn next index into this same list.
        this.list = list.list;
        this.setFlowLayout1(flowLayout1, list.list, true, false);
        // The lower layout is drawn second, so the shared count label ends up showing the number
        // of chosen titles rather than the number of fetched categories.
        this.setFlowLayout2(flowLayout2, selectedList, true, true);
    }

    /**
     * Draws one chip per category into flowLayout; clear removes the previous chips first. With
     * selected true, only flagged items are drawn and no create button is added. Each chip's tag
     * is its index in the passed list, while its click handler reads this.list. The two line up
     * because every caller here passes this.list.
     */
    public void setFlowLayout1(FlowLayout flowLayout, List<JsonObject> list, boolean clear, boolean selected) {
        if (clear) flowLayout.removeAllViews();
        int selectedCount = 0;
        for (int i = 0; i < list.size(); i++) {
            if (selected && !GsonUtils.get(list.get(i), "selected", false)) continue;
            selectedCount++;
            View itemView = LayoutInflater.from(activity).inflate(R.layout.queue_project_setting_item, null);
            ViewFindUtils.setText(itemView, R.id.queue_project_setting_item_text, GsonUtils.get(list.get(i), "categoryName", ""));
            // The index is stored as a string and parsed back on click.
            ViewFindUtils.setTag(itemView, R.id.queue_project_setting_item_text, "" + i);
            ViewFindUtils.setSelected(itemView, R.id.queue_project_setting_item_text, GsonUtils.get(list.get(i), "selected", false));
            ViewFindUtils.setOnClickListener(itemView, R.id.queue_project_setting_item_text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = Integer.parseInt(v.getTag().toString());
                    String title = GsonUtils.get(QueueProjectSettingActivity.this.list.get(index), "categoryName", "");
                    // The chip's selected state decides the toggle. A selected chip is unflagged
                    // and its title removed; an unselected chip is flagged and its title appended,
                    // at most once thanks to the contains check.
                    if (v.isSelected()) {
                        QueueProjectSettingActivity.this.list.get(index).addProperty("selected", false);
                        if (selectedList.contains(title)) selectedList.remove(title);
                    } else {
                        QueueProjectSettingActivity.this.list.get(index).addProperty("selected", true);
                        if (!selectedList.contains(title)) selectedList.add(title);
                    }
                    // Both layouts are redrawn so the chip states and the chosen row agree with
                    // the updated list and selectedList.
                    QueueProjectSettingActivity.this.setFlowLayout1(flowLayout1, QueueProjectSettingActivity.this.list, true, false);
                    QueueProjectSettingActivity.this.setFlowLayout2(flowLayout2, selectedList, true, true);
                }
            });
            flowLayout.addView(itemView);
        }
        // The trailing create button opens an input dialog for a new category name.
        if (!selected) {
            View itemCreateView = LayoutInflater.from(activity).inflate(R.layout.queue_project_setting_item_create, null);
            ViewFindUtils.setOnClickListener(itemCreateView, R.id.queue_project_setting_item_create, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EasyInputDialogFragment.newInstance().center(true).title(R.string.queue_add_queue_project_setting_create).positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(EasyInputDialogFragment dialog, EditText editText) {
                            String title = editText.getText().toString();
                            // An empty name is ignored and no request is sent.
                            if (!TextUtils.isEmpty(title)) {
                                ArrayMap<String, String> params = new ArrayMap<>();
                                // The new category is created under the current tab's category
                                // type.
                                params.put("categoryType", QueueProjectSettingActivity.this.categoryType);
                                params.put("categoryName", title);
                                params.put("categoryDesc", "");
                                params.put("categoryImage", "");
                                EasyHttp.post(activity).url("/api/queueCommon/projectCategoryAdd").params(params)
                                        .observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                            @Override
                                            public void accept(EasyBaseEvent event) throws Throwable {
                                                // On success the current loading dialog is dismissed
                                                // and the tab is refetched so the new category
                                                // appears. A failure only dismisses the dialog.
                                                LoadingDialogFragment.dismissCurrent(activity);
                                                QueueProjectSettingActivity.this.onRefresh();
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) throws Throwable {
                                                LoadingDialogFragment.dismissCurrent(activity);
                                            }
                                        });
                            }
                        }
                    }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null).show(activity);
                }
            });
            flowLayout.addView(itemCreateView);
        }
        // The label counts the chips drawn in this call.
        ViewFindUtils.setText(view, R.id.queue_project_setting_select_count, activity.getString(R.string.queue_add_queue_project_setting_selected) + "(" + selectedCount + ")");
    }

    /**
     * Draws each given title as an already-selected chip; tapping one removes that title from the
     * choice.
     */
    public void setFlowLayout2(FlowLayout flowLayout, List<String> list, boolean clear, boolean selected) {
        if (clear) flowLayout.removeAllViews();
        int selectedCount = 0;
        for (int i = 0; i < list.size(); i++) {
            selectedCount++;
            View itemView = LayoutInflater.from(activity).inflate(R.layout.queue_project_setting_item, null);
            ViewFindUtils.setText(itemView, R.id.queue_project_setting_item_text, list.get(i));
            ViewFindUtils.setTag(itemView, R.id.queue_project_setting_item_text, "" + i);
            ViewFindUtils.setSelected(itemView, R.id.queue_project_setting_item_text, true);
            ViewFindUtils.setOnClickListener(itemView, R.id.queue_project_setting_item_text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = Integer.parseInt(v.getTag().toString());
                    // The tagged index is looked up in selectedList, not in the list parameter. It
                    // matches because both callers pass selectedList.
                    String title = QueueProjectSettingActivity.this.selectedList.get(index);
                    // Clears the flag on every fetched category with this name, so the upper
                    // layout shows it unselected after the redraw.
                    for (int i = 0; i < QueueProjectSettingActivity.this.list.size(); i++) {
                        if (TextUtils.equals(GsonUtils.get(QueueProjectSettingActivity.this.list.get(i), "categoryName", ""), title)) {
                            QueueProjectSettingActivity.this.list.get(i).addProperty("selected", false);
                        }
                    }
                    if (selectedList.contains(title)) selectedList.remove(title);
                    QueueProjectSettingActivity.this.setFlowLayout1(flowLayout1, QueueProjectSettingActivity.this.list, true, false);
                    QueueProjectSettingActivity.this.setFlowLayout2(flowLayout2, selectedList, true, true);
                }
            });
            flowLayout.addView(itemView);
        }
        // The same create button as in the upper layout, drawn only when selected is false.
        if (!selected) {
            View itemCreateView = LayoutInflater.from(activity).inflate(R.layout.queue_project_setting_item_create, null);
            ViewFindUtils.setOnClickListener(itemCreateView, R.id.queue_project_setting_item_create, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EasyInputDialogFragment.newInstance().center(true).title(R.string.queue_add_queue_project_setting_create).positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(EasyInputDialogFragment dialog, EditText editText) {
                            String title = editText.getText().toString();
                            if (!TextUtils.isEmpty(title)) {
                                ArrayMap<String, String> params = new ArrayMap<>();
                                params.put("categoryType", QueueProjectSettingActivity.this.categoryType);
                                params.put("categoryName", title);
                                params.put("categoryDesc", "");
                                params.put("categoryImage", "");
                                EasyHttp.post(activity).url("/api/queueCommon/projectCategoryAdd").params(params)
                                        .observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                            @Override
                                            public void accept(EasyBaseEvent event) throws Throwable {
                                                LoadingDialogFragment.dismissCurrent(activity);
                                                QueueProjectSettingActivity.this.onRefresh();
                                            }
                                        });
                            }
                        }
                    }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null).show(activity);
                }
            });
            flowLayout.addView(itemCreateView);
        }
        // The label shows how many titles were drawn, which is the size of the chosen list.
        ViewFindUtils.setText(view, R.id.queue_project_setting_select_count, activity.getString(R.string.queue_add_queue_project_setting_selected) + "(" + selectedCount + ")");
    }
}
