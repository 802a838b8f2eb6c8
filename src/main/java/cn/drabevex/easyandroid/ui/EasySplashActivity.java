package cn.drabevex.easyandroid.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.content.pm.PackageInfoCompat;

import io.reactivex.rxjava3.disposables.Disposable;

import cn.drabevex.android.R;
import cn.drabevex.android.preload.Preload;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;

/**
 * Splash screen: shows for showSeconds (subclasses may change it in onCreate), meanwhile posts
 * /api/common/preload and hands the result (code -1 on failure) to onPreloadFinish, and calls
 * onVersionUpdate when the app's version code differs from the one stored at the last start.
 * Then it starts getMainActivityIntent() and finishes.
 */
public class EasySplashActivity extends EasyActivity {
    public int showSeconds = 3;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected Disposable preloadDisposable;

    protected final Runnable goMain = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            Intent intent = getMainActivityIntent();
            if (intent != null) {
                startActivity(intent);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.easy_splash_activity);
    }

    @Override
    public void onInitData() {
        checkVersion();
        preloadDisposable = EasyHttp.post(activity).url("/api/common/preload").observeToEasyList(Preload.class)
                .subscribe(this::onPreloadFinish, throwable -> onPreloadFinish(new EasyListEvent<Preload>(-1, throwable.getMessage(), null, null)));
        handler.postDelayed(goMain, showSeconds * 1000L);
    }

    protected void checkVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            long newVersion = PackageInfoCompat.getLongVersionCode(info);
            long oldVersion = Long.parseLong(PreferencesUtils.get(activity, "easy_app_version_code", "0"));
            if (oldVersion != newVersion) {
                PreferencesUtils.set(activity, "easy_app_version_code", String.valueOf(newVersion));
                onVersionUpdate(oldVersion, newVersion);
            }
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            LogUtils.e(e, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(goMain);
        if (preloadDisposable != null) {
            preloadDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Intent of the main screen, started when the splash time is over.
     */
    public Intent getMainActivityIntent() {
        return null;
    }

    public void onPreloadFinish(EasyListEvent<Preload> event) {
    }

    /**
     * Called when the version code differs from the stored one (0 on the first start).
     */
    public void onVersionUpdate(long oldVersion, long newVersion) {
    }
}
