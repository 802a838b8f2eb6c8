/*
 * Lets the user pick project names from fetched categories and returns them as one
 * semicolon-joined string. The incoming "queueProject" extra seeds selectedList. Each tab carries
 * a category-type tag, and selecting or reselecting a tab runs onRefresh, which fetches that
 * type's categories off the main thread and marks those whose name is already selected.
 * flowLayout1 then shows every fetched category and flowLayout2 the selected names. Chip clicks
 * flip the "selected" flag in list, edit selectedList and redraw both layouts, so the two must
 * stay in step.
 */
package cn.drabevex.queue.ui.queue;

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
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class QueueProjectSettingActivity extends EasyActivity implements TabLayout.OnTabSelectedListener {
    public static final int REQUEST_CODE = 1102;

    protected TabLayout mTabLayout;
    protected FlowLayout flowLayout1;
    protected FlowLayout flowLayout2;
    /**
     * Categories of the current tab as last fetched. Each JsonObject may carry a boolean
     * "selected" property that decides its chip state, and the whole list is replaced on every
     * refresh.
     */
    protected List<JsonObject> list;
    /**
     * Selected category names in click order. The list is never cleared on refresh, so a choice
     * made under one tab survives switching to another; names are matched to list entries by their
     * categoryName text.
     */
    protected List<String> selectedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(StoreUtils.getStoreId(this))) {
            finish();
            return;
        }
        String queueProject = BundleUtils.getExtra(getIntent(), "queueProject", "");
        selectedList = new ArrayList<>();
        if (!TextUtils.isEmpty(queueProject)) {
            // String.split drops trailing empty pieces, so "A;B;" seeds [A, B], while "A;;B" keeps
            // an empty name between A and B.
            String[] array = queueProject.split(";");
            for (String a : array) {
                selectedList.add(a);
            }
        }
        setContentView(R.layout.queue_project_setting_activity);
        TitleBar titlebar = ViewFindUtils.findView(view, R.id.titlebar);
        titlebar.setLeftAction(new TitleBar.BackAction(activity));
        titlebar.setTitle(activity.getString(R.string.queue_add_queue_project).replace(":", ""));
        flowLayout1 = ViewFindUtils.findView(view, R.id.queue_project_setting_flowlayout1);
        flowLayout2 = ViewFindUtils.findView(view, R.id.queue_project_setting_flowlayout2);
        mTabLayout = ViewFindUtils.findView(view, R.id.queue_project_setting_tablayout);
        ViewFindUtils.setOnClickListener(view, R.id.queue_project_setting_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = "";
                for (int i = 0; i < selectedList.size(); i++) {
                    result += selectedList.get(i) + ";";
                }
                // Joins the names with ';' and trims the last separator: [A, B] builds "A;B;" and
                // returns "A;B", and an empty selection returns "".
                if (result.endsWith(";")) {
                    result = result.substring(0, result.length() - 1);
                }
                // The caller gets the joined names under the same "queueProject" key it used to
                // pass them in; onBackPressed then closes the screen.
                activity.setResult(RESULT_OK, new Intent().putExtra("queueProject", result));
                activity.onBackPressed();
            }
        });
    }

    /**
     * Adds five tabs unless the layout already holds exactly four, each tagged with the
     * categoryType that onRefresh sends. Listeners are cleared before the tabs are removed and
     * re-added so those changes do not call onRefresh, and this activity is registered only once
     * all tabs exist.
     */
    public void initTab() {
        if (mTabLayout.getTabCount() != 4) {
            mTabLayout.clearOnTabSelectedListeners();
            mTabLayout.removeAllTabs();
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.queue_add_queue_project_general).setTag("queue_scene"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.queue_add_queue_project_food).setTag("queue_scene_food"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.queue_add_queue_project_car).setTag("queue_scene_car"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.queue_add_queue_project_medical).setTag("queue_scene_medical"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.queue_add_queue_project_beauty).setTag("queue_scene_beauty"));
            mTabLayout.addOnTabSelectedListener(this);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        onRefresh();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // A reselection reloads just like a new selection, so tapping the current tab acts as a
        // refresh.
        onRefresh();
    }

    @Override
    public void onInitData() {
        super.onInitData();
        initTab();

        // Selecting the first tab fires onTabSelected, or onTabReselected if it is already
        // selected, and either one performs the first load.
        mTabLayout.selectTab(mTabLayout.getTabAt(0));
    }

    /**
     * Loads categories for the selected tab's type on an io thread and hands the result to
     * onEventMainThread on the main thread. A failure is wrapped as an event with code -1 and no
     * list. Returns early once the activity is destroyed.
     */
    public void onRefresh() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        String categoryType = mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition()).getTag().toString();
        // A copy is taken because the mapping runs off the main thread while chip clicks on the
        // main thread may change selectedList meanwhile.
        final List<String> selectedSnapshot = new ArrayList<>(selectedList);
        Observable.just(categoryType).map(new Function<String, EasyListEvent<JsonObject>>() {
            @Override
            public EasyListEvent<JsonObject> apply(String s) throws Throwable {
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("categoryType", TextUtils.isEmpty(s) ? "" : s);
                params.put("ord", "category_name asc, create_time asc");
                params.put("page", "1000");
                EasyListEvent<JsonObject> rq = EasyHttp.post(activity)
                        .url("/api/common/categoryList")
                        .params(params)
                        .executeToEasyList(JsonObject.class);
                // Flags each fetched category whose categoryName equals a selected name. For
                // example, a selection of [Haircut] marks the Haircut entry so its chip draws
                // selected. Empty names are skipped and a null list is tolerated.
                for (String filed : selectedSnapshot) {
                    if (!TextUtils.isEmpty(filed)) {
                        for (int i = 0; rq.list != null && i < rq.list.size(); i++) {
                            if (TextUtils.equals(GsonUtils.get(rq.list.get(i), "categoryName", ""), filed)) {
                                rq.list.get(i).addProperty("selected", true);
                            }
                        }
                    }
                }
                return rq;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyListEvent<JsonObject>>() {
            @Override
            public void accept(EasyListEvent<JsonObject> homeLogoEasyBase) throws Throwable {
                onEventMainThread(homeLogoEasyBase);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // A failure still redraws: the null list becomes an empty one, leaving only the
                // create chip and the selected names.
                onEventMainThread(new EasyListEvent<JsonObject>(-1, throwable.getMessage(), null, null));
            }
        });
    }

    public void onEventMainThread(EasyListEvent<JsonObject> rq) {
        // Replaces list with the fetched entries, or with an empty list when none came back, then
        // rebuilds both layouts from list and selectedList.
        list = rq.list != null ? rq.list : new ArrayList<JsonObject>();
        setFlowLayout1(flowLayout1, list, true, false);
        setFlowLayout2(flowLayout2, selectedList, true, true);
    }

    /**
     * Draws one chip per entry (only flagged entries when onlySelected is true) and tags each chip
     * with its index as a string so its click handler can find the backing JsonObject. A create
     * chip is appended when onlySelected is false.
     */
    public void setFlowLayout1(FlowLayout flowLayout, List<JsonObject> list, boolean isClear, boolean onlySelected) {
        if (isClear) {
            flowLayout.removeAllViews();
        }
        int selectedCount = 0;
        for (int i = 0; i < list.size(); i++) {
            if (onlySelected) {
                if (!GsonUtils.get(list.get(i), "selected", false)) {
                    continue;
                }
            }
            selectedCount++;
            View view = LayoutInflater.from(activity).inflate(R.layout.queue_project_setting_item, null);
            ViewFindUtils.setText(view, R.id.queue_project_setting_item_text, GsonUtils.get(list.get(i), "categoryName", ""));
            ViewFindUtils.setTag(view, R.id.queue_project_setting_item_text, i + "");
            ViewFindUtils.setSelected(view, R.id.queue_project_setting_item_text, GsonUtils.get(list.get(i), "selected", false));
            ViewFindUtils.setOnClickListener(view, R.id.queue_project_setting_item_text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag indexes QueueProjectSettingActivity.this.list, not the list
                    // parameter, so the two must be the same list when the chips are built, as
                    // they are in every call shown here.
                    int index = Integer.parseInt(v.getTag().toString());
                    String filed = GsonUtils.get(QueueProjectSettingActivity.this.list.get(index), "categoryName", "");
                    // The chip's current state decides the toggle. A selected chip clears its flag
                    // and drops the name; an unselected chip sets its flag and adds the name only
                    // if absent, which keeps selectedList free of duplicates.
                    if (v.isSelected()) {
                        QueueProjectSettingActivity.this.list.get(index).addProperty("selected", false);
                        if (selectedList.contains(filed)) {
                            selectedList.remove(filed);
                        }
                    } else {
                        QueueProjectSettingActivity.this.list.get(index).addProperty("selected", true);
                        if (!selectedList.contains(filed)) {
                            selectedList.add(filed);
                        }
                    }
                    // Both layouts are rebuilt from scratch after every toggle so chip states,
                    // selected names and the count label agree.
                    setFlowLayout1(flowLayout1, QueueProjectSettingActivity.this.list, true, false);
                    setFlowLayout2(flowLayout2, selectedList, true, true);
                }
            });
            flowLayout.addView(view);
        }
        if (!onlySelected) {
            // The type is captured now, so a name created from this chip is filed under the tab
            // that was selected when the layout was drawn.
            String categoryType = mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition()).getTag().toString();
            View view = LayoutInflater.from(activity).inflate(R.layout.queue_project_setting_item_create, null);
            ViewFindUtils.setOnClickListener(view, R.id.queue_project_setting_item_create, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EasyInputDialogFragment.newInstance().title(R.string.queue_add_queue_project_setting_create)
                            .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                                @Override
                                public void onClick(EasyInputDialogFragment dialog, EditText editText) {
                                    String categoryName = editText.getText().toString();
                                    // Blank input sends nothing. A non-empty name is posted under
                                    // the captured type with an empty description and image.
                                    if (!TextUtils.isEmpty(categoryName)) {
                                        ArrayMap<String, String> params = new ArrayMap<>();
                                        params.put("categoryType", categoryType);
                                        params.put("categoryName", categoryName);
                                        params.put("categoryDesc", "");
                                        params.put("categoryImage", "");
                                        EasyHttp.post(activity)
                                                .url("/api/queueCommon/projectCategoryAdd")
                                                .params(params)
                                                .observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                                    @Override
                                                    public void accept(EasyBaseEvent easyBaseEvent) throws Throwable {
                                                        // On success the loading dialog is dismissed and the
                                                        // current tab reloads, so the new category appears
                                                        // as a chip.
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        onRefresh();
                                                    }
                                                });
                                    }
                                }
                                // 设置负按钮及点击事件
                            }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null).show(activity);
                    // 弹窗在activity中
                }
            });
            flowLayout.addView(view);
        }
        // This view is the activity's own view field, not a chip, because the chip locals are
        // scoped to the loop and the if block. With onlySelected false the count covers every
        // drawn entry, but setFlowLayout2 runs next in each call shown and rewrites the label with
        // the number of selected names.
        ViewFindUtils.setText(view, R.id.queue_project_setting_select_count, activity.getString(R.string.queue_add_queue_project_setting_selected) + "(" + selectedCount + ")");
    }

    /**
     * Draws one always-selected chip per name, tagged with its index in the list parameter. The
     * click handler resolves that index against selectedList, which is the list passed in every
     * call shown here.
     */
    public void setFlowLayout2(FlowLayout flowLayout, List<String> list, boolean isClear, boolean onlySelected) {
        if (isClear) {
            flowLayout.removeAllViews();
        }
        int selectedCount = 0;
        for (int i = 0; i < list.size(); i++) {
            selectedCount++;
            View view = LayoutInflater.from(activity).inflate(R.layout.queue_project_setting_item, null);
            ViewFindUtils.setText(view, R.id.queue_project_setting_item_text, list.get(i));
            ViewFindUtils.setTag(view, R.id.queue_project_setting_item_text, i + "");
            ViewFindUtils.setSelected(view, R.id.queue_project_setting_item_text, true);
            ViewFindUtils.setOnClickListener(view, R.id.queue_project_setting_item_text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = Integer.parseInt(v.getTag().toString());
                    String onFiled = selectedList.get(index);
                    // Removing a name here also clears the flag on every fetched category with
                    // that name, so the matching chip in flowLayout1 redraws as unselected.
                    for (int i = 0; i < QueueProjectSettingActivity.this.list.size(); i++) {
                        if (TextUtils.equals(GsonUtils.get(QueueProjectSettingActivity.this.list.get(i), "categoryName", ""), onFiled)) {
                            QueueProjectSettingActivity.this.list.get(i).addProperty("selected", false);
                        }
                    }
                    if (selectedList.contains(onFiled)) {
                        selectedList.remove(onFiled);
                    }
                    setFlowLayout1(flowLayout1, QueueProjectSettingActivity.this.list, true, false);
                    setFlowLayout2(flowLayout2, selectedList, true, true);
                }
            });
            flowLayout.addView(view);
        }
        if (!onlySelected) {
            String categoryType = mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition()).getTag().toString();
            View view = LayoutInflater.from(activity).inflate(R.layout.queue_project_setting_item_create, null);
            ViewFindUtils.setOnClickListener(view, R.id.queue_project_setting_item_create, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EasyInputDialogFragment.newInstance().title(R.string.queue_add_queue_project_setting_create)
                            .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                                @Override
                                public void onClick(EasyInputDialogFragment dialog, EditText editText) {
                                    String categoryName = editText.getText().toString();
                                    if (!TextUtils.isEmpty(categoryName)) {
                                        ArrayMap<String, String> params = new ArrayMap<>();
                                        params.put("categoryType", categoryType);
                                        params.put("categoryName", categoryName);
                                        params.put("categoryDesc", "");
                                        params.put("categoryImage", "");
                                        EasyHttp.post(activity)
                                                .url("/api/queueCommon/projectCategoryAdd")
                                                .params(params)
                                                .observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                                    @Override
                                                    public void accept(EasyBaseEvent easyBaseEvent) throws Throwable {
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        onRefresh();
                                                    }
                                                });
                                    }
                                }
                            // 设置负按钮及点击事件
                            }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null).show(activity);
                    // 弹窗在activity中
                }
            });
            flowLayout.addView(view);
        }
        // The count equals the number of names drawn; for example, three selected names show "(3)"
        // after the label text.
        ViewFindUtils.setText(view, R.id.queue_project_setting_select_count, activity.getString(R.string.queue_add_queue_project_setting_selected) + "(" + selectedCount + ")");
    }
}
