/*
 * Shows ShopQrCodeFragment for the current shop after two checks in onCreate: without a logged-in
 * user it just closes, and without a stored shop id it shows a toast, opens shop creation and
 * closes.
 */
package cn.drabevex.queue.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserManager;
import cn.drabevex.queue.R;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.helper.ToastUtils;

public class ShopQrCodeActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserManager.getLoginUser(this) == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(ShopManager.getShopId(this))) {
            ToastUtils.show(this, R.string.shop_add_first);
            startActivity(new Intent(this, ShopAddActivity.class));
            // Finishing after starting shop creation means backing out of that screen doesn't
            // return to an empty QR screen.
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new ShopQrCodeFragment()).commitNowAllowingStateLoss();
    }

}
