/*
 * Shows a store's daping settings fetched from StoreApi, lets the user copy its url, and lets the
 * user pick text and background colours that are sent back to the server. onInitData loads the
 * info into dapingInfo and writes each colour both as a swatch background and as that swatch's hex
 * label. Each colour picker updates one swatch, then submitColors reads both labels from rootView,
 * so the views themselves hold the pending colours. Each submit, whether it succeeds or fails,
 * ends by calling onInitData again, so the screen redisplays what the server returns.
 */
package cn.drabevex.queue.ui.store.daping;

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
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.response.model.EasyBaseResponse;
import cn.drabevex.easyandroid.response.model.EasyObjectResponse;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyColorPickDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.json.GsonUtils;
import cn.drabevex.easyandroid.util.share.ShareUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreApi;
import cn.drabevex.queue.ui.store.StoreHelper;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreDapingAddressFragment extends EasyFragment {

    protected TitleBar titleBar;

    protected String storeId;
    /**
     * Set only when a load returns code 0; the copy button reads its url key from here.
     */
    protected JsonObject dapingInfo;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_daping_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The id is concatenated onto an empty string to get a String value, and the screen closes
        // if that result is empty.
        storeId = "" + StoreHelper.getStoreId(activity);
        if(TextUtils.isEmpty(storeId)){
            activity.finish();
            return;
        }

        titleBar = (TitleBar) ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.store_daping_address_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Copies the url field of the loaded info to the clipboard and shows a success toast from
        // the share callback; it returns silently while dapingInfo has no url.
        ViewFindUtils.setOnClickListener(view, R.id.store_daping_address_copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!GsonUtils.has(dapingInfo, "url")){
                    return;
                }
                ShareUtils.copy(activity, GsonUtils.getString(dapingInfo, "url", ""), new ShareUtils.OnResultListener<CharSequence>() {
                    @Override
                    public void onResult(int index, CharSequence label) {
                        ToastUtils.showRes(activity, R.string.social_copy_success);
                    }
                });
            }
        });

        // Opens a colour picker; on OK the chosen hex string becomes both the swatch background
        // and its label, then both colours are submitted together. Cancel does nothing.
        ViewFindUtils.setOnClickListener(view, R.id.store_daping_text_color_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyColorPickDialogFragment.newInstance().positiveButton(R.string.dialog_ok, new EasyColorPickDialogFragment.OnPositiveClickListener() {
                    @Override
                    public void onClick(EasyColorPickDialogFragment dialog, String hexColor, int color) {
                        ViewFindUtils.setBackgroundColor(view, R.id.store_daping_text_color, Color.parseColor(hexColor));
                        ViewFindUtils.setText(view, R.id.store_daping_text_color, hexColor);
                        submitColors();
                    }
                }).negativeButton(R.string.dialog_cancel, new EasyColorPickDialogFragment.OnNegativeClickListener() {
                    @Override
                    public void onClick(EasyColorPickDialogFragment dialog, int color) {

                    }
                }).show(activity);
            }
        });

        // Same flow as the text colour, applied to the background swatch; submitColors still sends
        // the current text colour too, taken from its label.
        ViewFindUtils.setOnClickListener(view, R.id.store_daping_background_color_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyColorPickDialogFragment.newInstance().positiveButton(R.string.dialog_ok, new EasyColorPickDialogFragment.OnPositiveClickListener() {
                    @Override
                    public void onClick(EasyColorPickDialogFragment dialog, String hexColor, int color) {
                        ViewFindUtils.setBackgroundColor(view, R.id.store_daping_background_color, Color.parseColor(hexColor));
                        ViewFindUtils.setText(view, R.id.store_daping_background_color, hexColor);
                        submitColors();
                    }
                }).negativeButton(R.string.dialog_cancel, new EasyColorPickDialogFragment.OnNegativeClickListener() {
                    @Override
                    public void onClick(EasyColorPickDialogFragment dialog, int color) {

                    }
                }).show(activity);
            }
        });

    }

    /**
     * Sends both colours as read from the swatch labels, so each label must hold the hex string
     * that the picker or the last load put there. It shows a submitting dialog, then reloads
     * through onInitData on success and on error alike, so the screen shows the server's stored
     * values rather than only the local pick.
     */
    @SuppressLint("CheckResult")
    public void submitColors() {
        String textColor = ViewFindUtils.getText(rootView, R.id.store_daping_text_color).toString();
        String backgroundColor = ViewFindUtils.getText(rootView, R.id.store_daping_background_color).toString();
        LoadingDialogFragment.newInstance().message(R.string.tips_submitting).show(activity);
        StoreApi.updateDapingColors(activity, storeId, textColor, backgroundColor).observeToEasyBase().subscribe(new Consumer<EasyBaseResponse>(){

            @Override
            public void accept(@NonNull EasyBaseResponse EasyResponse) throws Throwable {
                onInitData();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Throwable {
                onInitData();
            }
        });
    }

    /**
     * Fetches the daping info for storeId, with an empty third argument, behind a waiting dialog
     * that is dismissed in both the success path and the error path.
     */
    @Override
    @SuppressLint("CheckResult")
    public void onInitData(){
        super.onInitData();
        LoadingDialogFragment.newInstance().message(R.string.tips_waiting).show(activity);
        StoreApi.getDapingInfo(activity, storeId, "").observeToEasyObject(JsonObject.class).subscribe(new Consumer<EasyObjectResponse<JsonObject>>(){

            @Override
            public void accept(EasyObjectResponse<JsonObject> EasyResponse) throws Throwable {
                AppCompatBaseDialogFragment.dismissDialog(activity);
                // A code of 0 marks success: the body is kept in dapingInfo, the style label gets
                // the store_daping_style_1 text, and each colour key fills its swatch's background
                // and label, which submitColors later reads. Any other code only shows the server
                // message.
                if(EasyResponse.code == 0) {
                    dapingInfo = EasyResponse.data;
                    ViewFindUtils.setTextResource(rootView, R.id.store_daping_style, R.string.store_daping_style_1);

                    ViewFindUtils.setBackgroundColor(rootView, R.id.store_daping_text_color, Color.parseColor(GsonUtils.getString(EasyResponse.data, "dapingTextColor", "")));
                    ViewFindUtils.setText(rootView, R.id.store_daping_text_color, GsonUtils.getString(EasyResponse.data, "dapingTextColor", ""));
                    ViewFindUtils.setBackgroundColor(rootView, R.id.store_daping_background_color, Color.parseColor(GsonUtils.getString(EasyResponse.data, "dapingBackgroundColor", "")));
                    ViewFindUtils.setText(rootView, R.id.store_daping_background_color, GsonUtils.getString(EasyResponse.data, "dapingBackgroundColor", ""));
                } else {
                    ToastUtils.show(activity, EasyResponse.message);
                }
            }
        }, new Consumer<Throwable>() {
            // Network or parsing errors just close the dialog and leave the previous values on
            // screen.
            @Override
            public void accept(Throwable throwable) throws Throwable {
                AppCompatBaseDialogFragment.dismissDialog(activity);
            }
        });
    }

    /**
     * A RESULT_OK result with any request code triggers a reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            onInitData();
        }
    }
}
