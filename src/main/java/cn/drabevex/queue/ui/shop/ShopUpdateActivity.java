/*
 * Gates shop editing. Without a logged-in user it just closes. Without a saved shop id it shows a
 * toast and sends the user to ShopAddActivity. Otherwise it hosts ShopUpdateFragment in a blank
 * container.
 */
package cn.drabevex.queue.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserManager;
import cn.drabevex.queue.R;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.helper.ToastUtils;

public class ShopUpdateActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserManager.getUser(this) == null) {
            finish();
            return;
        }

        String shopId = ShopManager.getShopId(this);
        if (TextUtils.isEmpty(shopId)) {
            ToastUtils.showRes(this, R.string.shop_add_first);
            startActivity(new Intent(this, ShopAddActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.blank_activity);
        // The commit runs synchronously and allows state loss, so the fragment is attached before
        // onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new ShopUpdateFragment())
                .commitNowAllowingStateLoss();
    }
}
