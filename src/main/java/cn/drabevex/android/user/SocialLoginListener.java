package cn.drabevex.android.user;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.util.ToastUtils;

/**
 * Receives a platform's authorisation for the login screen and signs in with it on our server
 * (UserLoginApi.socialLogin); the reply goes back to the screen through SocialLoginCallback.
 */
class SocialLoginListener implements UMAuthListener {
    final UserLoginActivity activity;
    final SHARE_MEDIA media;

    SocialLoginListener(UserLoginActivity activity, SHARE_MEDIA media) {
        this.activity = activity;
        this.media = media;
    }

    @Override
    public void onStart(SHARE_MEDIA platform) {
        LoadingDialogFragment.newInstance().text(R.string.tips_login_social_start).show(activity);
    }

    /**
     * data: the platform's user info (uid, openid, unionid, accessToken, refreshToken, name,
     * iconurl, gender, province, city).
     */
    @Override
    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        LoadingDialogFragment.newInstance().text(R.string.tips_login_going).show(activity);
        UserLoginApi.socialLogin(activity, data.get("accessToken"), data.get("refreshToken"), data.get("openid"), data.get("unionid"),
                data.get("uid"), media.name(), data.get("name"), data.get("iconurl"), data.get("gender"), data.get("province"),
                data.get("city"), new SocialLoginCallback(this));
    }

    @Override
    public void onError(SHARE_MEDIA platform, int action, Throwable throwable) {
        LoadingDialogFragment.dismissCurrent(activity);
        ToastUtils.show(activity, throwable.getMessage());
    }

    @Override
    public void onCancel(SHARE_MEDIA platform, int action) {
        LoadingDialogFragment.dismissCurrent(activity);
    }
}
