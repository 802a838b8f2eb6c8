/*
 * Redeems a VIP code for the stores given in the payStoreIds extra. onCreate closes the screen
 * with a fade when there is no current user or payStoreIds is empty. Otherwise it shows the
 * vipCode extra in a text view under a title bar with a back action. The submit button posts the
 * device params plus store ids, code and package name to /api/user/vipUserCodeUse as a signed,
 * timestamped, nonced and encrypted request with a cache time of 0. A response with code 0 is
 * parsed as a fresh login and the screen closes.
 */
package cn.drabevex.queue.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseHttpClient;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

public class UserStoreVipCodeUseActivity extends EasyActivity {

    TitleBar mTitleBar;
    TextView contentView;
    /**
     * Read once in onCreate and reused by every submit; it is non-empty whenever the layout
     * exists.
     */
    String payStoreIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both guards run before setContentView, so a rejected launch never inflates the layout or
        // wires the button.
        if (UserBaseUtils.getCurUser(activity) == null) {
            finish(R.anim.easy_hold, R.anim.easy_fade_out);
            return;
        }
        payStoreIds = BundleUtils.getExtra(getIntent(), "payStoreIds", "");
        if (TextUtils.isEmpty(payStoreIds)) {
            finish(R.anim.easy_hold, R.anim.easy_fade_out);
            return;
        }
        setContentView(cn.drabevex.queue.R.layout.user_store_vip_code_use_activity);
        mTitleBar  = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.titlebar);
        contentView = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.user_store_vip_code_use_content);
        // Prefilled from the vipCode extra, or empty when the extra is absent, in which case the
        // check in the click handler blocks submission.
        contentView.setText(BundleUtils.getExtra(getIntent(), "vipCode", ""));
        mTitleBar.setTitle(R.string.user_vip_code_exchange);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        ViewFindUtils.setOnClickListener(view, cn.drabevex.queue.R.id.user_store_vip_code_use_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code shows a hint and sends no request.
                if (TextUtils.isEmpty(contentView.getText())) {
                    ToastUtils.show(activity, R.string.user_vip_code_exchange_tips);
                    return;
                }
                LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(activity);
                // The device params form the base map, and the three request fields are added on
                // top; the "" + prefix turns each value into a string.
                ArrayMap<String, String> params = UserBaseHttpClient.getDeviceParams(activity);
                params.put("payStoreIds", "" + payStoreIds);
                params.put("vipCode", "" + contentView.getText().toString());
                params.put("userPackage", "" + activity.getString(R.string.user_package));
                EasyHttp.post(activity)
                        .url("/api/user/vipUserCodeUse")
                        .params(params)
                        .cacheTime(0)
                        .sign(true)
                        .timestamp(true)
                        .nonce(true)
                        .encrypt(true)
                        .observeToJson()
                        .subscribe(new Consumer<JsonObject>() {
                            @Override
                            public void accept(JsonObject json) throws Throwable {
                                // A response that arrives after the activity is destroyed is
                                // ignored, so no dialog or toast touches a dead screen.
                                if (ActivityUtils.isDestroyed(activity)) {
                                    return;
                                }
                                LoadingDialogFragment.dismissCurrent(activity);
                                // The server message is shown for success and failure alike. Only
                                // code 0 (a missing code reads as -1) updates the stored login and
                                // finishes the screen.
                                ToastUtils.show(activity, GsonUtils.get(json, "message", ""));
                                if (GsonUtils.get(json, "code", -1) == 0) {
                                    UserBaseUtils.parseUserLogin(activity, json, "", true);
                                    finish();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Throwable {
                                // A transport or parse failure only shows the exception message as
                                // a toast.
                                ToastUtils.show(activity, e.getMessage());
                            }
                        });
            }
        });
    }

}
