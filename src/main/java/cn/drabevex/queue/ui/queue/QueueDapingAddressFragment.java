/*
 * Shows a queue's daping address and lets the user copy it and pick the text and background colors
 * stored for that queue. onViewCreated reads the "queueId" argument and wires the click handlers.
 * loadData fires two independent requests: one for the address JSON kept in dapingInfo, and one
 * for the queue detail, whose colors are painted onto the two swatch views. The swatch views' tags
 * hold the current color strings. saveStyle sends both tags to QueueApi and then calls loadData
 * whether the save succeeds or fails, so the screen reloads from the server after each pick.
 */
package cn.drabevex.queue.ui.queue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewBindUtils;
import cn.drabevex.easyandroid.common.ExtraUtils;
import cn.drabevex.easyandroid.common.ToastUtils;
import cn.drabevex.easyandroid.common.json.JsonUtils;
import cn.drabevex.easyandroid.common.system.ClipboardUtils;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyColorPickDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.http.model.EasyBase;
import cn.drabevex.easyandroid.http.model.EasyObject;
import cn.drabevex.easyandroid.util.umeng.StatsUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreApi;
import cn.drabevex.queue.ui.store.StoreCache;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

public class QueueDapingAddressFragment extends EasyFragment {
    protected TitleBar titleBar;
    /**
     * Queue id from the fragment arguments, set in onViewCreated. All three requests in this class
     * use it, so loadData and saveStyle rely on onViewCreated having run first.
     */
    protected String queueId;
    /**
     * Last successful address response. The copy handler reads its "url" key and does nothing
     * until a response containing that key has been stored. A failed reload leaves the previous
     * value in place.
     */
    protected JsonObject dapingInfo;

    /**
     * Sends both colors together, even when only one was just picked, by reading the string tags
     * on the two swatch views. Both tags must therefore already hold color strings from a detail
     * load or a pick. The submitting dialog opened here is not dismissed in this method; the
     * dismissAll calls in the address-request callbacks of the following loadData close it.
     */
    @SuppressLint("CheckResult")
    public void saveStyle() {
        String textColor = ViewBindUtils.getView(rootView, R.id.store_daping_text_color).getTag().toString();
        String bgColor = ViewBindUtils.getView(rootView, R.id.store_daping_background_color).getTag().toString();

        LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(activity);
        // Either outcome reloads instead of reporting, so a rejected save shows up as the swatches
        // returning to the server's colors.
        QueueApi.updateDapingColor(activity, queueId, textColor, bgColor).observeToEasyBase().subscribe(new Consumer<EasyBase>() {
            @Override
            public void accept(@NonNull EasyBase response) throws Throwable {
                loadData();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Throwable {
                loadData();
            }
        });
    }

    /**
     * Starts two requests that are not chained and may complete in either order. Only the address
     * request's callbacks dismiss the waiting dialog, so the dialog stays up until that request
     * finishes, whatever the detail request does.
     */
    @SuppressLint("CheckResult")
    @Override
    public void loadData() {
        super.loadData();

        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
        StoreApi.getDapingAddress(activity, StoreCache.getStoreId(activity), queueId).observeToEasyObject(JsonObject.class).subscribe(new Consumer<EasyObject<JsonObject>>() {
            @Override
            public void accept(EasyObject<JsonObject> result) throws Throwable {
                AppCompatBaseDialogFragment.dismissAll(activity);
                // A code of 0 is the only success case. Any other code shows the server message
                // and keeps the old dapingInfo.
                if (result.code == 0) {
                    dapingInfo = result.data;

                    // 显示大屏样式
                    ViewBindUtils.setText(rootView, R.id.store_daping_style, R.string.store_daping_style_1);
                } else {
                    ToastUtils.showText(activity, result.message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                AppCompatBaseDialogFragment.dismissAll(activity);
                ToastUtils.showText(activity, throwable.getMessage());
            }
        });

        // Writes each color twice: the parsed int paints the swatch, and the raw string goes into
        // the view tag that saveStyle later reads back. For example, "#FFFFFF" becomes a white
        // swatch tagged "#FFFFFF".
        QueueApi.getQueueDetail(activity, queueId, 100, 1).observeToEasyObject(Queue.class).subscribe(new Consumer<EasyObject<Queue>>() {
            @Override
            public void accept(EasyObject<Queue> result) throws Throwable {
                if (result.code == 0) {
                    // 显示大屏文字和背景颜色
                    ViewBindUtils.setColor(rootView, R.id.store_daping_text_color, Color.parseColor(result.data.getDapingTextColor()));
                    ViewBindUtils.setTag(rootView, R.id.store_daping_text_color, result.data.getDapingTextColor());
                    ViewBindUtils.setColor(rootView, R.id.store_daping_background_color, Color.parseColor(result.data.getDapingBackgroundColor()));
                    ViewBindUtils.setTag(rootView, R.id.store_daping_background_color, result.data.getDapingBackgroundColor());
                } else {
                    ToastUtils.showText(activity, result.message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on any RESULT_OK returned to this fragment, without checking requestCode.
        if (resultCode == Activity.RESULT_OK) {
            loadData();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_daping_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Repeats the store id check and reads the queue id from the arguments set by the
        // activity. If either is empty, the host activity is finished and no click handlers are
        // installed.
        if (TextUtils.isEmpty(StoreCache.getStoreId(activity))) {
            activity.finish();
            return;
        }
        queueId = ExtraUtils.getStringArgument(getArguments(), "queueId", "");
        if (TextUtils.isEmpty(queueId)) {
            activity.finish();
            return;
        }

        titleBar = (TitleBar) ViewBindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.queue_daping_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        // 复制大屏地址
        ViewBindUtils.setOnClickListener(view, R.id.store_daping_address_copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps until an address response with a "url" key has arrived. After that,
                // the stats event is recorded before the copy.
                if (!JsonUtils.has(dapingInfo, "url")) {
                    return;
                }
                StatsUtils.onEvent(activity, "STORE_QRCODE_CLICK", "SAVE_TO_PICTURE");
                ClipboardUtils.copy(activity, JsonUtils.getString(dapingInfo, "url", ""), new ClipboardUtils.Callback<CharSequence>() {
                    @Override
                    public void onResult(int index, CharSequence content) {
                        ToastUtils.show(activity, R.string.social_copy_success);
                    }
                });
            }
        });

        // 选择大屏文字颜色
        ViewBindUtils.setOnClickListener(view, R.id.store_daping_text_color_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsUtils.onEvent(activity, "STORE_ADD_CLICK", "STORE_DAPING_TEXT_COLOR");
                // On confirm, the picked string is shown and tagged first, then saved, so
                // saveStyle reads the new text color together with the current background tag.
                // Cancel does nothing, leaving the swatch and the server unchanged.
                EasyColorPickDialogFragment.newInstance().positiveButton(R.string.dialog_ok, new EasyColorPickDialogFragment.OnColorPickListener() {
                    @Override
                    public void onColorPick(EasyColorPickDialogFragment dialog, String color, int position) {
                        ViewBindUtils.setColor(view, R.id.store_daping_text_color, Color.parseColor(color));
                        ViewBindUtils.setTag(view, R.id.store_daping_text_color, color);
                        // 保存颜色到接口
                        saveStyle();
                    }
                }).negativeButton(R.string.dialog_cancel, new EasyColorPickDialogFragment.OnNegativeClickListener() {
                    @Override
                    public void onClick(EasyColorPickDialogFragment dialog, int position) {

                    }
                }).show(activity);
            }
        });

        // 选择大屏背景颜色
        ViewBindUtils.setOnClickListener(view, R.id.store_daping_background_color_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsUtils.onEvent(activity, "STORE_ADD_CLICK", "STORE_DAPING_BACKGROUND_COLOR");

                // Mirrors the text-color picker for the background swatch. The save still posts
                // both tags, pairing the new background with the text color currently tagged.
                EasyColorPickDialogFragment.newInstance().positiveButton(R.string.dialog_ok, new EasyColorPickDialogFragment.OnColorPickListener() {
                    @Override
                    public void onColorPick(EasyColorPickDialogFragment dialog, String color, int position) {
                        ViewBindUtils.setColor(view, R.id.store_daping_background_color, Color.parseColor(color));
                        ViewBindUtils.setTag(view, R.id.store_daping_background_color, color);
                        // 保存颜色到接口
                        saveStyle();
                    }
                }).negativeButton(R.string.dialog_cancel, new EasyColorPickDialogFragment.OnNegativeClickListener() {
                    @Override
                    public void onClick(EasyColorPickDialogFragment dialog, int position) {

                    }
                }).show(activity);
            }
        });
    }
}
