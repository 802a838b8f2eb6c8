/*
 * Builds a toggle screen of display options from the bundled showList.json asset, where each entry
 * has a key, a name and optional children. On resume, onResume loads each key's saved "1"/"0"
 * value from preferences into a "value" property on the in-memory JSON objects. initView then
 * rebuilds every row from those objects. The click handlers flip a value in preferences and in the
 * JSON, then call initView again, so showList is the state that all the methods share. The view
 * must exist before initView runs.
 */
package cn.drabevex.queue.ui.store.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.util.ClickUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.file.FileUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.view.flowlayout.FlowLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class StoreDisplaySettingFragment extends EasyFragment {
    protected TitleBar titleBar;
    /**
     * One JsonObject per top-level option, parsed once in onViewCreated; it is changed in place to
     * carry each option's current "value".
     */
    protected List<JsonObject> showList;
    protected String scanCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_display_setting_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.display_setting_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));
        // The parse runs once per view creation, so the list keeps its "value" properties until
        // the view is recreated; onResume refreshes them from preferences.
        showList = GsonUtils.fromJsonArray(FileUtils.readAssetsFile(activity, "showList.json"), JsonObject.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the fragment is not visible to the user, it does not refresh the values or rebuild
        // the rows.
        if (!getUserVisibleHint()) {
            return;
        }
        if (showList != null && showList.size() > 0) {
            for (int i = 0; i < showList.size(); i++) {
                String key = GsonUtils.get(showList.get(i), "key", "");
                // A key that has never been saved reads as "1", so every option starts out
                // enabled.
                showList.get(i).addProperty("value", PreferencesUtils.get(activity, key,"1"));
                JsonArray jsonArray = GsonUtils.getJsonArray(showList.get(i), "children");
                if (jsonArray != null && jsonArray.size() > 0) {
                    for (int j = 0; j < jsonArray.size(); j++) {
                        String key2 = GsonUtils.get(jsonArray.get(j).getAsJsonObject(), "key", "");
                        // The child's value is written through the parent entry's "children"
                        // array, so initView reads it from the same object.
                        showList.get(i).getAsJsonObject().getAsJsonArray("children").get(j).getAsJsonObject().addProperty("value", PreferencesUtils.get(activity, key2, "1"));
                    }
                }
            }
        }
        initView();
    }

    public void initView(){
        LinearLayout linearLayout = ViewFindUtils.findView(view, R.id.store_display_setting_linear_layout);
        // All rows are removed first because each call rebuilds the whole list from showList;
        // without this, rows would pile up after every click.
        linearLayout.removeAllViews();
        if (showList != null && showList.size() > 0) {
            for (int i = 0; i < showList.size(); i++) {
                String key = GsonUtils.get(showList.get(i), "key", "");
                String name = GsonUtils.get(showList.get(i), "name", "");
                String value = GsonUtils.get(showList.get(i), "value", "");
                // The label comes from a string resource named key + "_title". If that resource is
                // missing, the JSON name is shown with a leading underscore.
                int resId = ResourceUtils.getStringId(activity, key + "_title");
                LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.store_display_setting_show_list_item, null);
                // The current store name is added in brackets to every label except the
                // "show_other" row, and only when a store id exists.
                if (TextUtils.isEmpty(StoreUtils.getStoreId(activity)) || TextUtils.equals(key, "show_other")) {
                    ViewFindUtils.setText(view, R.id.store_display_setting_show_list_item_name, resId != 0 ? activity.getString(resId) : "_" + name);
                } else {
                    ViewFindUtils.setText(view, R.id.store_display_setting_show_list_item_name, (resId != 0 ? activity.getString(resId) : "_" + name) + "(" + StoreUtils.getStoreName(activity) + ")");
                }
                ViewFindUtils.setSelected(view, R.id.store_display_setting_show_list_item_radio, TextUtils.equals(value, "1"));
                // The "show_other" row has its radio hidden, and onItemClick also ignores it, so
                // it acts only as a heading for its children.
                ViewFindUtils.setVisible(view, R.id.store_display_setting_show_list_item_radio, !TextUtils.equals(key, "show_other"));

                View nameLayout = ViewFindUtils.findView(view, R.id.store_display_setting_show_list_item_name_layout);
                // The row index is saved as a string tag on the view, and the listener parses it
                // back to find which showList entry was tapped.
                nameLayout.setTag(R.id.store_display_setting_show_list_item_name_layout, "" + i);
                nameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = Integer.parseInt(v.getTag(R.id.store_display_setting_show_list_item_name_layout).toString());
                        onItemClick(i);
                    }
                });
                JsonArray jsonArray = GsonUtils.getJsonArray(showList.get(i), "children");
                if (jsonArray != null && jsonArray.size() > 0) {
                    FlowLayout flowLayout = ViewFindUtils.findView(view, R.id.store_display_setting_show_list_item_flowlayout);
                    for (int j = 0; j < jsonArray.size(); j++) {
                        String key2 = GsonUtils.get(jsonArray.get(j).getAsJsonObject(), "key", "");
                        String name2 = GsonUtils.get(jsonArray.get(j).getAsJsonObject(), "name", "");
                        String value2 = GsonUtils.get(jsonArray.get(j).getAsJsonObject(), "value", "");
                        int resId2 = ResourceUtils.getStringId(activity, key2 + "_title");
                        View itemChild = View.inflate(activity, R.layout.store_display_setting_show_list_item_child, null);
                        ViewFindUtils.setText(itemChild, R.id.store_display_setting_show_list_item_child_name, resId2 != 0 ? activity.getString(resId2) : "_" + name2);
                        // Each child icon is looked up by the drawable name "ic_" + key2.
                        ViewFindUtils.setImageResource(itemChild, R.id.store_display_setting_show_list_item_child_image, ResourceUtils.getDrawableId(activity, "ic_" + key2));
                        ViewFindUtils.setSelected(itemChild, R.id.store_display_setting_show_list_item_child_radio, TextUtils.equals(value2, "1"));
                        // The "display_setting" child shows no radio and cannot be toggled; both
                        // click handlers skip it.
                        ViewFindUtils.setVisible(itemChild, R.id.store_display_setting_show_list_item_child_radio, !TextUtils.equals(key2, "display_setting"));
                        // The two tags store the parent and child indexes under different ids.
                        // This lets one listener class tell which child was tapped.
                        itemChild.setTag(R.id.store_display_setting_show_list_item_child_name, "" + i);
                        itemChild.setTag(R.id.store_display_setting_show_list_item_child_image, "" + j);
                        itemChild.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int i1 = Integer.parseInt(v.getTag(R.id.store_display_setting_show_list_item_child_name).toString());
                                int j1 = Integer.parseInt(v.getTag(R.id.store_display_setting_show_list_item_child_image).toString());
                                onItemChildClick(i1, j1);
                            }
                        });
                        flowLayout.addView(itemChild);
                    }
                }
                linearLayout.addView(view);
            }
        }
    }

    public void onItemClick(int i){
        // Rapid repeated taps are dropped so one tap cannot toggle an option twice.
        if(ClickUtils.isFastClick()){
            return;
        }
        String key = GsonUtils.get(showList.get(i), "key", "");
        String value = GsonUtils.get(showList.get(i), "value", "");
        if (TextUtils.equals(key, "show_other")) {
            return;
        }
        // The new value is the opposite of the parent's old value: "1" becomes "0", and anything
        // else becomes "1".
        PreferencesUtils.set(activity, key, TextUtils.equals(value, "1") ? "0" : "1");
        showList.get(i).addProperty("value", TextUtils.equals(value, "1") ? "0" : "1");
        JsonArray jsonArray = GsonUtils.getJsonArray(showList.get(i), "children");
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int j = 0; j < jsonArray.size(); j++) {
                String key2 = GsonUtils.get(jsonArray.get(j).getAsJsonObject(), "key", "");
                if (TextUtils.equals(key2, "display_setting")) {
                    continue;
                }
                // Each child gets the parent's new value, whatever the child held before. For
                // example, if the parent is "1" and a child is "0", one tap sets both to "0". Only
                // "display_setting" is left unchanged.
                PreferencesUtils.set(activity, key2, TextUtils.equals(value, "1") ? "0" : "1");
                showList.get(i).getAsJsonObject().getAsJsonArray("children").get(j).getAsJsonObject().addProperty("value", TextUtils.equals(value, "1") ? "0" : "1");
            }
        }

        initView();

    }

    public void onItemChildClick(int i ,int j) {
        if(ClickUtils.isFastClick()){
            return;
        }
        // Unlike onItemClick, this reads the key and value directly, so the child must have both
        // "key" and "value" properties. onResume adds "value", so this click must come after
        // onResume has run.
        String key2 = showList.get(i).get("children").getAsJsonArray().get(j).getAsJsonObject().get("key").getAsString();
        String value2 = showList.get(i).get("children").getAsJsonArray().get(j).getAsJsonObject().get("value").getAsString();
        if (TextUtils.equals(key2, "display_setting")) {
            return;
        }
        PreferencesUtils.set(activity, key2, TextUtils.equals(value2, "1") ? "0" : "1");
        showList.get(i).get("children").getAsJsonArray().get(j).getAsJsonObject().addProperty("value", TextUtils.equals(value2, "1") ? "0" : "1");
        // The whole list is rebuilt so the child's radio shows the new state.
        initView();

    }
}
