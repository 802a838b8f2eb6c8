/*
 * Splash screen that runs for two seconds and turns off the ad flag. When it hands off to
 * MainActivity, it first clears store info if no user is logged in. The preload and version-update
 * hooks are left empty.
 */
package cn.drabevex.queue.ui;

import android.content.Intent;
import android.os.Bundle;

import cn.drabevex.android.preload.Preload;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.ui.EasySplashActivity;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.queue.ui.store.StoreUtils;

public class SplashActivity extends EasySplashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.showSeconds = 2;
        // The "show_ad" preference is reset to "0" on every launch.
        PreferencesUtils.set(activity, "show_ad", "0");
    }

    @Override
    public Intent getMainActivityIntent() {
        // Applies the same logged-out check that MainActivity repeats in onResume.
        if(UserBaseUtils.getCurUser(activity, false) == null){
            StoreUtils.setStoreInfo(activity, null);
        }
        return new Intent(activity, MainActivity.class);
    }

    @Override
    public void onPreloadFinish(EasyListEvent<Preload> preloadList) {
    }

    @Override
    public void onVersionUpdate(long oldVersion, long newVersion) {
    }
}
