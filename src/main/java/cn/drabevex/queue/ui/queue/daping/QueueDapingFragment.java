/*
 * Shows and edits one queue's large-screen settings: style, text colour, background colour and a
 * hide-name switch, plus buttons that copy a screen URL and a TV APK URL. onInitData loads the
 * settings and writes each raw value into the matching view's tag. Every edit writes a new tag and
 * calls onConfirmClick, which sends all four tags to the queue update endpoint and then reloads
 * through onInitData. The view tags are the state that loading and saving share, and dapingAddress
 * keeps the last loaded JSON for the copy buttons and the style list. Every edit and copy runs
 * only when StoreUtils.isStoreOwnerVip and isStoreManage both return true.
 */
package cn.drabevex.queue.ui.queue.daping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import cn.drabevex.queue.ui.queue.QueueHttpClient;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class QueueDapingFragment extends EasyFragment {
    /**
     * onActivityResult matches this code to recognise the result of the style chooser.
     */
    public static final int REQUEST_CODE_CHOOSE = 1204;

    protected TitleBar mTitleBar;
    protected String queueId;
    /**
     * Set only when a load returns code 0. The copy buttons read it, and so does the style
     * chooser, which takes its dapingStyles list from it.
     */
    protected JsonObject dapingAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_daping_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // queueId comes from the arguments the hosting activity put on this fragment. An empty
        // value closes the activity before any listener is bound.
        queueId = BundleUtils.getExtra(getArguments(), "queueId", "");
        if (TextUtils.isEmpty(queueId)) {
            activity.finish();
            return;
        }

        mTitleBar = (TitleBar)ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.queue_daping_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        ViewFindUtils.setOnClickListener(view, R.id.store_daping_copy, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The copy happens only if the last load held a url field. The success dialog
                // opens from the clipboard callback, not straight after the call.
                if (StoreUtils.isStoreOwnerVip(activity) && StoreUtils.isStoreManage(activity) && GsonUtils.has(dapingAddress, "url")) {
                    ClipboardUtils.copyToClipboard(activity, GsonUtils.get(dapingAddress,"url", ""), new ClipboardUtils.ClipboardListener<CharSequence>() {
                        @Override
                        public void onClipboard(int requestId, CharSequence text) {
                            EasyAlertDialogFragment.newInstance().center(true)
                                    .title(cn.drabevex.android.R.string.dialog_notice)
                                    .content(cn.drabevex.android.R.string.social_copy_success)
                                    .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                                    .show(activity);
                        }
                    });
                }

            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_daping_apk_url_copy, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the url copy, but for the tvApkUrl field.
                if (StoreUtils.isStoreOwnerVip(activity) && StoreUtils.isStoreManage(activity) && GsonUtils.has(dapingAddress, "tvApkUrl")) {
                    ClipboardUtils.copyToClipboard(activity, GsonUtils.get(dapingAddress,"tvApkUrl", ""), new ClipboardUtils.ClipboardListener<CharSequence>() {
                        @Override
                        public void onClipboard(int requestId, CharSequence text) {
                            EasyAlertDialogFragment.newInstance().center(true)
                                    .title(cn.drabevex.android.R.string.dialog_notice)
                                    .content(cn.drabevex.android.R.string.social_copy_success)
                                    .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                                    .show(activity);
                        }
                    });
                }

            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_daping_style_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!StoreUtils.isStoreOwnerVip(activity) || !StoreUtils.isStoreManage(activity)) {
                    return;
                }
                // Choices come from the dapingStyles array of the last load. names holds the
                // display label for the raw value at the same index, so both lists stay in
                // matching order.
                List<String> dapingStyles = GsonUtils.fromJsonArray(GsonUtils.getJsonArray(dapingAddress, "dapingStyles"), String.class);
                List<String> names = new ArrayList<>();
                for (int i = 0; i < dapingStyles.size(); i++) {
                    names.add(StoreUtils.getDapingStyleDesc(activity, dapingStyles.get(i)));
                }
                // Both lists go to the chooser as JSON arrays. The picked style comes back under
                // REQUEST_CODE_CHOOSE and is handled in onActivityResult.
                activity.startActivityForResult(new Intent(activity, EasyChooseActivity.class)
                        .putExtra("title", activity.getString(R.string.store_daping_style_title))
                        .putExtra("chooseType", "dapingStyle")
                        .putExtra("names", GsonUtils.toJson(names))
                        .putExtra("values", GsonUtils.toJson(dapingStyles)), REQUEST_CODE_CHOOSE);
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_daping_text_color_layout, new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (!StoreUtils.isStoreOwnerVip(activity) || !StoreUtils.isStoreManage(activity)) {
                    return;
                }
                // Picking a colour updates the swatch and the tag, then saves at once. Cancel does
                // nothing, so the previous tag stays.
                EasyColorPickDialogFragment.newInstance().center(true)
                        .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyColorPickDialogFragment.OnColorSelectListener() {
                            @Override
                            public void onColorSelected(EasyColorPickDialogFragment dialog, String color, int colorInt) {
                                // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and
                                // throws on any other string.
                                ViewFindUtils.setBackgroundColor(view, R.id.store_daping_text_color, Color.parseColor(color));
                                // onConfirmClick sends the tag, not the swatch colour, so both
                                // must change together.
                                ViewFindUtils.setTag(view, R.id.store_daping_text_color, color);
                                onConfirmClick();
                            }
                        }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, new EasyColorPickDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyColorPickDialogFragment dialog, int which) {
                    }
                }).show(activity);
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_daping_background_color_layout, new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (!StoreUtils.isStoreOwnerVip(activity) || !StoreUtils.isStoreManage(activity)) {
                    return;
                }
                // Same flow as the text colour picker, applied to the background colour swatch and
                // its tag.
                EasyColorPickDialogFragment.newInstance().center(true)
                        .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyColorPickDialogFragment.OnColorSelectListener() {
                            @Override
                            public void onColorSelected(EasyColorPickDialogFragment dialog, String color, int colorInt) {
                                ViewFindUtils.setBackgroundColor(view, R.id.store_daping_background_color, Color.parseColor(color));
                                ViewFindUtils.setTag(view, R.id.store_daping_background_color, color);
                                onConfirmClick();
                            }
                        }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, new EasyColorPickDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyColorPickDialogFragment dialog, int which) {
                    }
                }).show(activity);
            }
        });

        // The tag holds the last known value as "1" or "0". An empty tag, which is the state
        // before any load, is ignored. The listener saves only when the new state differs from the
        // tag.
        ViewFindUtils.setOnCheckedChangeListener(view, R.id.store_daping_hide_name, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!StoreUtils.isStoreOwnerVip(activity) || !StoreUtils.isStoreManage(activity)) {
                    return;
                }
                String value = ViewFindUtils.getTag(view, R.id.store_daping_hide_name).toString();
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                // Example: a load stores "1" and then checks the box; isChecked maps to "1", which
                // matches, so nothing is saved. If the user unchecks it, "0" differs, so the tag
                // becomes "0" and a save follows.
                if (TextUtils.equals(value, isChecked ? "1" : "0")) {
                    return;
                }
                ViewFindUtils.setTag(view, R.id.store_daping_hide_name, isChecked ? "1" : "0");
                onConfirmClick();
            }
        });
    }

    /**
     * Reads all four settings from the view tags written by onInitData or by the edit handlers, so
     * a save always sends the full set, not just the changed field.
     */
    public void onConfirmClick() {
        String style = ViewFindUtils.getTag(view, R.id.store_daping_style).toString();
        String textColor = ViewFindUtils.getTag(view, R.id.store_daping_text_color).toString();
        String backgroundColor = ViewFindUtils.getTag(view, R.id.store_daping_background_color).toString();
        String hideName = ViewFindUtils.getTag(view, R.id.store_daping_hide_name).toString();
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_updating).show(activity);
        QueueHttpClient.queueDapingUpdate(activity, queueId, style, textColor, backgroundColor, hideName)
                .observeToEasyBase()
                .subscribe(new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent base) throws Throwable {
                        // A successful update and a failed one both reload. Either way the screen
                        // ends up showing the server's current values, not the local edit.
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
        // Loads the settings for the current store id and this queue.
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
        StoreHttpClient.daPingAddress(activity, StoreUtils.getStoreId(activity), queueId).observeToEasyObject(JsonObject.class)
                .subscribe(new Consumer<EasyObjectEvent<JsonObject>>() {
                    @Override
                    public void accept(EasyObjectEvent<JsonObject> event) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        // Code 0 means success. Any other code shows and logs the server message
                        // and leaves the views and dapingAddress unchanged.
                        if (event.code == 0) {
                            dapingAddress = event.data;
                            // The text shows the descriptive label, while the tag below keeps the
                            // raw style value that onConfirmClick sends.
                            ViewFindUtils.setText(view, R.id.store_daping_style, StoreUtils.getDapingStyleDesc(activity, GsonUtils.get(event.data, "dapingStyle", "")));
                            ViewFindUtils.setTag(view, R.id.store_daping_style, GsonUtils.get(event.data, "dapingStyle", ""));
                            // Each colour string is painted on its swatch and also kept as the
                            // tag, so a later save sends it back unchanged unless it was edited.
                            ViewFindUtils.setBackgroundColor(view, R.id.store_daping_text_color, Color.parseColor(GsonUtils.get(event.data, "dapingTextColor", "")));
                            ViewFindUtils.setTag(view, R.id.store_daping_text_color, GsonUtils.get(event.data, "dapingTextColor", ""));
                            ViewFindUtils.setBackgroundColor(view, R.id.store_daping_background_color, Color.parseColor(GsonUtils.get(event.data, "dapingBackgroundColor", "")));
                            ViewFindUtils.setTag(view, R.id.store_daping_background_color, GsonUtils.get(event.data, "dapingBackgroundColor", ""));
                            // setTag runs before setChecked, so the hide-name listener already sees
                            // the server value during this refresh.
                            ViewFindUtils.setTag(view, R.id.store_daping_hide_name, GsonUtils.get(event.data, "dapingHideName", ""));
                            // The box is checked only when dapingHideName is exactly "1"; any
                            // other value, empty included, leaves it unchecked.
                            ViewFindUtils.setChecked(view, R.id.store_daping_hide_name, TextUtils.equals(GsonUtils.get(event.data, "dapingHideName", ""), "1"));
                        } else {
                            ToastUtils.show(activity, event.message);
                            LogUtils.e(event.message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // String.valueOf turns a null message into the text "null", so the toast
                        // and log calls still get a string.
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, String.valueOf(throwable.getMessage()));
                        LogUtils.e(String.valueOf(throwable.getMessage()));
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A style choice updates the label and the tag and saves at once.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE) {
            ViewFindUtils.setText(view, R.id.store_daping_style, StoreUtils.getDapingStyleDesc(activity, BundleUtils.getExtra(data, "chooseName", "")));
            // The tag gets chooseValue, the raw style value that onConfirmClick sends.
            ViewFindUtils.setTag(view, R.id.store_daping_style, BundleUtils.getExtra(data, "chooseValue", ""));
            onConfirmClick();
        } else if (resultCode == Activity.RESULT_OK) {
            onInitData();
        }
    }
}
