/*
 * Loads the user's referrer code and its discount text into two views; the copy button copies
 * whatever the code view currently holds. load puts the loading layout into its loading state and
 * posts the request, then either hides the layout and fills both views or hands the message to
 * showRetry. A tap on that retry text calls load again, so the two methods loop until a load
 * succeeds, with no limit on tries.
 */
package cn.drabevex.android.user;

import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonObject;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.system.ClipboardUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * The signed-in user's referrer code (/api/user/referrerInfo) with what it gives a buyer, and a
 * button that copies it.
 */
public class UserReferrerInfoActivity extends EasyActivity {

    /**
     * Covers the content while loading or after a failure; hide() on success uncovers it.
     */
    private LoadingLayout mLoadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_referrer_info_activity);
        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.user_referrer_info_title);
        titleBar.setLeftAction(new TitleBar.BackAction(this));
        mLoadingLayout = ViewFindUtils.findView(view, R.id.loading_layout);
        ViewFindUtils.setOnClickListener(view, R.id.user_referrer_info_copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copied text is the code view's current content, so a tap before a successful
                // load copies whatever that view holds then; the success toast ignores the code
                // passed to onClipboard.
                ClipboardUtils.copyToClipboard(activity, ViewFindUtils.getText(view, R.id.user_referrer_info_code), new ClipboardUtils.ClipboardListener<CharSequence>() {
                    @Override
                    public void onClipboard(int code, CharSequence text) {
                        ToastUtils.show(activity, R.string.social_copy_success);
                    }
                });
            }
        });
        // Loaded once on create; later loads come only from retry taps.
        load();
    }

    private void load() {
        mLoadingLayout.showLoadingText("");
        EasyHttp.post(this).url("/api/user/referrerInfo").observeToEasyObject(JsonObject.class).subscribe(new Consumer<EasyObjectEvent<JsonObject>>() {
            @Override
            public void accept(EasyObjectEvent<JsonObject> event) throws Throwable {
                // A reply after destroy is dropped before touching the layout or views.
                if (ActivityUtils.isDestroyed(activity)) {
                    return;
                }
                // A non-zero code and missing data both count as failure: code 0 with data null
                // still shows retry, with the server's message.
                if (event.code != 0 || event.data == null) {
                    showRetry(event.message);
                    return;
                }
                mLoadingLayout.hide();
                // A field missing from data shows as empty text through the "" default of
                // GsonUtils.get.
                ViewFindUtils.setText(view, R.id.user_referrer_info_code, GsonUtils.get(event.data, "referrerCode", ""));
                ViewFindUtils.setText(view, R.id.user_referrer_info_desc, GsonUtils.get(event.data, "referrerDiscountDesc", ""));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // Network errors take the same retry path, showing the throwable's message.
                showRetry(throwable.getMessage());
            }
        });
    }

    private void showRetry(String message) {
        // Each tap on the message calls load, which puts the layout back into its loading state
        // and posts a fresh request.
        mLoadingLayout.showText(message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
    }
}
