package cn.drabevex.easyandroid.ui;

import android.content.Intent;

import cn.drabevex.android.preload.Preload;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;

public class EasySplashActivity extends EasyActivity {
    public int showSeconds = 3;

    public Intent getMainActivityIntent() {
        return null;
    }

    public void onPreloadFinish(EasyListEvent<Preload> event) {
    }

    public void onVersionUpdate(long oldVersion, long newVersion) {
    }
}
