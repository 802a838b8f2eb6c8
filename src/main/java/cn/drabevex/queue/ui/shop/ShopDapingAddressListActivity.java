/*
 * Entry screen for the Daping address list: it closes at once when UserManager has no user, shows
 * a toast and opens ShopAddActivity when ShopManager holds no shop id, and otherwise hosts
 * ShopDapingAddressListFragment in a blank layout.
 */
package cn.drabevex.queue.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserManager;
import cn.drabevex.queue.R;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.helper.ToastUtils;

public class ShopDapingAddressListActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserManager.getUser(this) == null){
            finish();
            return;
        }
        if(TextUtils.isEmpty(ShopManager.getShopId(this))){
            ToastUtils.show(this, R.string.shop_add_first);
            Intent intent = new Intent(ShopDapingAddressListActivity.this, ShopAddActivity.class);
            startActivity(intent);
            finish();
        }else {
            setContentView(R.layout.blank_activity);
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new ShopDapingAddressListFragment()).commitNowAllowingStateLoss();
        }
    }
}
