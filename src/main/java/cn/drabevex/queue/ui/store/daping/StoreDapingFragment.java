/*
 * Lets a store manager whose store owner is VIP view and change the store's daping settings:
 * style, text colour, background colour and whether the name is hidden. onInitData fetches the
 * settings as JSON into dapingAddress, fills the views, and stores each current value as the
 * matching view's tag. Each edit handler writes its new value into a tag and calls onConfirmClick,
 * which sends all four tags to the server and then reloads through onInitData. The style chooser
 * runs as a separate activity, and its result comes back through onActivityResult under
 * StoreDapingActivity.REQUEST_CODE.
 */
package cn.drabevex.queue.ui.store.daping;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyColorPickDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.ui.EasyChooseActivity;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ClipboardUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class StoreDapingFragment extends EasyFragment {
    protected TitleBar mTitleBar;
    /**
     * Last successful settings response, holding url, tvApkUrl and the dapingStyles list used by
     * the click handlers. It stays null until the first load succeeds and keeps its previous value
     * when a later load fails.
     */
    protected JsonObject dapingAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_daping_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_daping_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Copies the screen URL from the last response. It does nothing if the VIP and manage
        // checks fail or the response has no url key, and shows a notice dialog once the clipboard
        // callback runs.
        ViewFindUtils.setOnClickListener(view, R.id.store_daping_copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreOwnerVip(activity) || !StoreUtils.isStoreManage(activity)){
                    return;
                }
                if(!GsonUtils.has(dapingAddress, "url")){
                    return;
                }
                ClipboardUtils.copyToClipboard(activity, GsonUtils.get(dapingAddress, "url", ""), new ClipboardUtils.ClipboardListener<CharSequence>() {
                    @Override
                    public void onClipboard(int index, CharSequence text) {
                        EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                                .content(cn.drabevex.android.R.string.social_copy_success)
                                .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                                .show(activity);
                    }
                });
            }
        });

        // Same flow as the URL copy, but for the tvApkUrl value.
        ViewFindUtils.setOnClickListener(view, R.id.store_daping_apk_url_copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreOwnerVip(activity) || !StoreUtils.isStoreManage(activity)){
                    return;
                }
                if(!GsonUtils.has(dapingAddress, "tvApkUrl")){
                    return;
                }
                ClipboardUtils.copyToClipboard(activity, GsonUtils.get(dapingAddress, "tvApkUrl", ""), new ClipboardUtils.ClipboardListener<CharSequence>() {
                    @Override
                    public void onClipboard(int index, CharSequence text) {
                        EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                                .content(cn.drabevex.android.R.string.social_copy_success)
                                .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                                .show(activity);
                    }
                });
            }
        });

        // Builds two parallel lists from dapingStyles: values holds the raw style codes and names
        // holds their descriptions at the same index. For example, values [a, b] gives names
        // [desc(a), desc(b)]. Both are passed to EasyChooseActivity as JSON strings.
        ViewFindUtils.setOnClickListener(view, R.id.store_daping_style_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreOwnerVip(activity) || !StoreUtils.isStoreManage(activity)){
                    return;
                }
                List<String> values = GsonUtils.fromJsonArray(GsonUtils.getJsonArray(dapingAddress, "dapingStyles"), String.class);
                List<String> names = new ArrayList<String>();
                for(int i = 0; i < values.size(); i++){
                    names.add(StoreUtils.getDapingStyleDesc(activity, values.get(i)));
                }
                // The chooser's result is matched by StoreDapingActivity.REQUEST_CODE in
                // onActivityResult.
                activity.startActivityForResult(new Intent(activity, EasyChooseActivity.class)
                        .putExtra("title", activity.getString(R.string.store_daping_style_title))
                        .putExtra("chooseType", "dapingStyle")
                        .putExtra("names", GsonUtils.toJson(names))
                        .putExtra("values", GsonUtils.toJson(values)), StoreDapingActivity.REQUEST_CODE);
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_daping_text_color_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreOwnerVip(activity) || !StoreUtils.isStoreManage(activity)){
                    return;
                }
                EasyColorPickDialogFragment.newInstance().center(true).positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyColorPickDialogFragment.OnColorSelectListener() {
                    @Override
                    public void onColorSelected(EasyColorPickDialogFragment fragment, String color, int checkedId) {
                        // The picked colour string paints the swatch and is also kept as the tag.
                        // The tag matters because onConfirmClick reads the tag, not the painted
                        // colour.
                        ViewFindUtils.setBackgroundColor(view, R.id.store_daping_text_color, android.graphics.Color.parseColor(color));
                        ViewFindUtils.setTag(view, R.id.store_daping_text_color, color);
                        onConfirmClick();
                    }
                }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, new EasyColorPickDialogFragment.OnClickListener() {
                    // Cancel only closes the dialog, so the tag and the server value stay
                    // unchanged.
                    @Override
                    public void onClick(EasyColorPickDialogFragment fragment, int checkedId) {
                    }
                }).show(activity);
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_daping_background_color_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreOwnerVip(activity) || !StoreUtils.isStoreManage(activity)){
                    return;
                }
                // Same flow as the text colour, applied to the background swatch and its tag.
                EasyColorPickDialogFragment.newInstance().center(true).positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyColorPickDialogFragment.OnColorSelectListener() {
                    @Override
                    public void onColorSelected(EasyColorPickDialogFragment fragment, String color, int checkedId) {
                        ViewFindUtils.setBackgroundColor(view, R.id.store_daping_background_color, android.graphics.Color.parseColor(color));
                        ViewFindUtils.setTag(view, R.id.store_daping_background_color, color);
                        onConfirmClick();
                    }
                }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, new EasyColorPickDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyColorPickDialogFragment fragment, int checkedId) {
                    }
                }).show(activity);
            }
        });

        ViewFindUtils.setOnCheckedChangeListener(view, R.id.store_daping_hide_name, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!StoreUtils.isStoreOwnerVip(activity) || !StoreUtils.isStoreManage(activity)){
                    return;
                }
                // The tag holds the last known value, "1" or "0". An empty tag makes the listener
                // ignore the toggle.
                String hideName = ViewFindUtils.getTag(view, R.id.store_daping_hide_name).toString();
                if(TextUtils.isEmpty(hideName)){
                    return;
                }
                // unchanged state (e.g. set from loaded data) needs no update
                if(TextUtils.equals(hideName, isChecked ? "1" : "0")){
                    return;
                }
                // Record the new state first, because onConfirmClick sends this tag rather than
                // reading the checkbox.
                ViewFindUtils.setTag(view, R.id.store_daping_hide_name, isChecked ? "1" : "0");
                onConfirmClick();
            }
        });
    }

    /**
     * Sends all four settings together, read from the view tags, so changing one value also
     * resubmits the unchanged ones. Both success and failure reload through onInitData, which
     * resets views and tags to the server's stored values when that reload succeeds.
     */
    public void onConfirmClick(){
        String style = ViewFindUtils.getTag(view, R.id.store_daping_style).toString();
        String foreground = ViewFindUtils.getTag(view, R.id.store_daping_text_color).toString();
        String background = ViewFindUtils.getTag(view, R.id.store_daping_background_color).toString();
        String hideName = ViewFindUtils.getTag(view, R.id.store_daping_hide_name).toString();

        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_updating).show(activity);

        StoreHttpClient.storeDapingUpdate(activity, StoreUtils.getStoreId(activity), style, foreground, background, hideName).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
            @Override
            public void accept(EasyBaseEvent event) throws Throwable {
                onInitData();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                onInitData();
            }
        });
    }

    @Override
    public void onInitData() {
        super.onInitData();

        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);

        // Loads the settings for the stored store id and shows a waiting dialog that each callback
        // dismisses.
        StoreHttpClient.daPingAddress(activity, StoreUtils.getStoreId(activity), "").observeToEasyObject(JsonObject.class).subscribe(new Consumer<EasyObjectEvent<JsonObject>>() {
            @Override
            public void accept(EasyObjectEvent<JsonObject> event) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                // A non-zero code counts as failure: the message is shown and logged, and
                // dapingAddress and the views keep their previous values.
                if(event.code != 0){
                    ToastUtils.show(activity, event.message);
                    LogUtils.e(event.message);
                    return;
                }
                dapingAddress = event.data;
                // The text shows the style description, while the tag keeps the raw code that
                // onConfirmClick sends back.
                ViewFindUtils.setText(view, R.id.store_daping_style, StoreUtils.getDapingStyleDesc(activity, GsonUtils.get(event.data, "dapingStyle", "")));
                ViewFindUtils.setTag(view, R.id.store_daping_style, GsonUtils.get(event.data, "dapingStyle", ""));

                ViewFindUtils.setBackgroundColor(view, R.id.store_daping_text_color, android.graphics.Color.parseColor(GsonUtils.get(event.data, "dapingTextColor","")));
                ViewFindUtils.setTag(view, R.id.store_daping_text_color, GsonUtils.get(event.data, "dapingTextColor",""));

                ViewFindUtils.setBackgroundColor(view, R.id.store_daping_background_color, android.graphics.Color.parseColor(GsonUtils.get(event.data, "dapingBackgroundColor","")));
                ViewFindUtils.setTag(view, R.id.store_daping_background_color, GsonUtils.get(event.data, "dapingBackgroundColor",""));

                // A dapingHideName of "1" checks the box, and any other value unchecks it.
                // setChecked runs before setTag, so a listener call it triggers compares against
                // the old tag; the following setTag then stores the loaded value.
                ViewFindUtils.setChecked(view, R.id.store_daping_hide_name, TextUtils.equals(GsonUtils.get(event.data, "dapingHideName",""), "1"));
                ViewFindUtils.setTag(view, R.id.store_daping_hide_name, GsonUtils.get(event.data, "dapingHideName",""));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // The dialog is dismissed and the error message shown and logged; the previous
                // data stays in place.
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, throwable.getMessage());
                LogUtils.e(throwable.getMessage());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK && requestCode == StoreDapingActivity.REQUEST_CODE) {
            // The chooser returns chooseName for display and chooseValue for the tag, and the new
            // style is sent to the server at once.
            ViewFindUtils.setText(view, R.id.store_daping_style, StoreUtils.getDapingStyleDesc(activity, BundleUtils.getExtra(data, "chooseName", "")));
            ViewFindUtils.setTag(view, R.id.store_daping_style, BundleUtils.getExtra(data, "chooseValue", ""));
            onConfirmClick();
        }else if(resultCode == Activity.RESULT_OK){
            onInitData();
        }
    }
}
