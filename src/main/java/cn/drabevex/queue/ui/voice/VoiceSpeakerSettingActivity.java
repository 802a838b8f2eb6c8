/*
 * Shows the voice speaker settings screen only to a signed-in user who has a shop. Without a user
 * it closes at once. Without a shop id it shows a notice, opens the shop-add screen and closes.
 * Otherwise it loads the settings fragment.
 */
package cn.drabevex.queue.ui.voice;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserManager;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.shop.ShopAddActivity;
import cn.drabevex.queue.ui.shop.ShopManager;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.helper.ToastUtils;

public class VoiceSpeakerSettingActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserManager.getUser(this) == null) {
            finish();
            return;
        } else if(TextUtils.isEmpty(ShopManager.getShopId(this))) {
            ToastUtils.show(this, R.string.shop_add_first);
            startActivity(new Intent(this, ShopAddActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // commitNow runs the replace synchronously, and the state-loss variant does not throw if
        // the activity state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new VoiceSpeakerSettingFragment()).commitNowAllowingStateLoss();
    }
}
