/*
 * Login screen that offers four routes to a signed-in user: account and password, social platforms
 * through UMShareAPI, Huawei ID sign-in, and child screens for web QQ login, phone sign-up and
 * password reset. Every route that gets a server reply parses it with UserBaseUtils.parseUserLogin
 * and ends in handleLoginResult, which finishes with RESULT_OK on code 0. Child screens report
 * back through onActivityResult, whose RESULT_OK cases run onRefresh to log in by token. The
 * policy-agreement toggle gates every login and sign-up route. The sp_social_qq_appid_changed
 * preference ties the web QQ branch of onClick to finish and onBackPressed, which restore the
 * usual QQ app id.
 */
package cn.drabevex.android.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.drabevex.android.R;

import com.google.gson.JsonObject;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.util.ClickUtils;
import cn.drabevex.easyandroid.util.ConfigUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.system.PackageManagerUtils;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import com.umeng.socialize.UMShareAPI;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

/**
 * 登录界面
 */
public class UserLoginActivity extends EasyActivity implements View.OnClickListener {

    /**
     * Request codes for child screens. onActivityResult tells results apart by these values, so
     * each must stay distinct; a result whose code and status are not handled falls through to
     * UMShareAPI.
     */
    public static final int REQUEST_CODE_UNUSED = 20051;
    private static final int REQUEST_CODE_HUAWEI_LOGIN = 20052;
    public static final int REQUEST_CODE_QQ_WEB_LOGIN = 20053;
    public static final int REQUEST_CODE_OTHER_LOGIN = 20054;
    public static final int REQUEST_CODE_PHONE_REGISTER = 20055;
    public static final int REQUEST_CODE_FORGET_PASSWORD = 20056;

    private TitleBar titleBar;
    private TextView accountInput;
    private EditText passwordInput;
    /**
     * Its selected state is the agreement flag. Only the agreement layout click flips it, and each
     * login or sign-up route checks it before starting.
     */
    private ImageView policyAgreementCheck;

    /**
     * Created only when UserBaseUtils.isHuaweiEnabled(this), which also decides whether the Huawei
     * button is visible. onClick uses it with no null check, so the two conditions must stay tied.
     */
    private HuaweiIdAuthService huaweiAuthService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login_activity);

        // An optional "tips" extra is shown once as a toast when the screen opens.
        if(!TextUtils.isEmpty(getIntent().getStringExtra("tips"))){
            ToastUtils.show(this, getIntent().getStringExtra("tips"));
        }

        titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        accountInput = ViewFindUtils.findView(view, R.id.login_input_account);
        passwordInput = ViewFindUtils.findView(view, R.id.login_input_lpwd);
        policyAgreementCheck = ViewFindUtils.findView(view, R.id.user_login_policy_agreement_radio);

        ViewFindUtils.setOnClickListener(view, R.id.login_show_lpwd, this);
        ViewFindUtils.setOnClickListener(view, R.id.login_show_account, this);
        ViewFindUtils.setOnClickListener(view, R.id.login_input_login_btn, this);
        ViewFindUtils.setOnClickListener(view, R.id.login_platform_huawei, this);
        ViewFindUtils.setOnClickListener(view, R.id.login_platform_weixin, this);
        ViewFindUtils.setOnClickListener(view, R.id.login_platform_qq, this);
        ViewFindUtils.setOnClickListener(view, R.id.login_platform_sina, this);
        ViewFindUtils.setOnClickListener(view, R.id.login_platform_facebook, this);
        ViewFindUtils.setOnClickListener(view, R.id.login_platform_twitter, this);
        ViewFindUtils.setOnClickListener(view, R.id.login_register, this);
        ViewFindUtils.setOnClickListener(view, R.id.login_forget, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_login_policy_agreement_layout, this);
        ViewFindUtils.setOnClickListener(view, R.id.login_agreement, this);
        ViewFindUtils.setOnClickListener(view, R.id.login_policy, this);

        // The saved-accounts picker button is made visible only when at least one account is
        // stored.
        String[] accounts = UserBaseUtils.getAccountArray(this);
        if (accounts != null && accounts.length > 0) {
            ViewFindUtils.setVisible(view, R.id.login_show_account, true);
        }
        // The "other platforms" title shows when any social platform except Huawei is enabled,
        // because the Huawei button has its own visibility.
        ViewFindUtils.setVisible(view, R.id.login_platform_title_layout, UserBaseUtils.isWeixinEnabled(this)
                || UserBaseUtils.isQQWebEnabled(this) || UserBaseUtils.isQQEnabled(this)
                || UserBaseUtils.isSinaEnabled(this) || UserBaseUtils.isFacebookEnabled(this)
                || UserBaseUtils.isTwitterEnabled(this));
        ViewFindUtils.setVisible(view, R.id.login_platform_huawei, UserBaseUtils.isHuaweiEnabled(this));
        ViewFindUtils.setVisible(view,  R.id.login_platform_weixin, UserBaseUtils.isWeixinEnabled(this));
        // One QQ button serves both QQ modes. onClick tries the web mode first.
        ViewFindUtils.setVisible(view,  R.id.login_platform_qq, UserBaseUtils.isQQWebEnabled(this) || UserBaseUtils.isQQEnabled(this));
        ViewFindUtils.setVisible(view,  R.id.login_platform_sina, UserBaseUtils.isSinaEnabled(this));
        // Facebook and Twitter also need the UMENG_CHANNEL meta-data to equal "google", ignoring
        // case. For example, "Google" shows them and a missing value hides them.
        ViewFindUtils.setVisible(view,  R.id.login_platform_facebook, UserBaseUtils.isFacebookEnabled(this) && "google".equalsIgnoreCase(PackageManagerUtils.getMetaDataValue(this, "UMENG_CHANNEL")));
        ViewFindUtils.setVisible(view,  R.id.login_platform_twitter, UserBaseUtils.isTwitterEnabled(this) && "google".equalsIgnoreCase(PackageManagerUtils.getMetaDataValue(this, "UMENG_CHANNEL")));

        titleBar.setTitle(R.string.user_login_title);
        titleBar.setLeftAction(new TitleBar.BackAction(this));

        // A "userId" extra takes precedence for the account field. Otherwise the last entry of the
        // saved list is used, so for a list [a, b, c] the field shows c.
        String userId = getIntent().getStringExtra("userId");
        if (!TextUtils.isEmpty(userId)) {
            accountInput.setText(userId);
        } else {
            List<String> accountList = UserBaseUtils.getAccountList(this);
            if (accountList != null && accountList.size() > 0) {
                accountInput.setText(accountList.get(accountList.size() - 1));
            }
        }

        // The same isHuaweiEnabled check controls the Huawei button's visibility above, so the
        // service exists whenever that button can be clicked.
        if (UserBaseUtils.isHuaweiEnabled(this)) {
            huaweiAuthService = UserBaseUtils.getHuaweiAuthService(this);
        }
    }

    /**
     * If web QQ login swapped in the web app id (flag "1"), the usual QQ app id and secret are
     * restored and the flag is reset to "0". The reset stops a later finish or back press from
     * repeating the restore.
     */
    @Override
    public void finish(int in, int out) {
        if(TextUtils.equals(PreferencesUtils.get(this, "sp_social_qq_appid_changed", "0"), "1")){
            PreferencesUtils.set(this, "sp_social_qq_appid_changed", "0");
            PlatformConfig.setQQZone(ConfigUtils.getConfig(this, "social_qq_appid")
                    , ConfigUtils.getConfig(this, "social_qq_appsecret"));
        }
        super.finish(in, out);
    }

    @Override
    public void onBackPressed() {
        // A loading dialog may still be up from a pending login, so it is dismissed before the
        // screen closes.
        LoadingDialogFragment.dismissCurrent(this);

        // This is the same restore as in finish, done here too because onBackPressed goes to
        // super.onBackPressed rather than to finish(int, int).
        if(TextUtils.equals(PreferencesUtils.get(this, "sp_social_qq_appid_changed", "0"), "1")){
            PreferencesUtils.set(this, "sp_social_qq_appid_changed", "0");
            PlatformConfig.setQQZone(ConfigUtils.getConfig(this, "social_qq_appid")
                    , ConfigUtils.getConfig(this, "social_qq_appsecret"));
        }

        // RESULT_CANCELED is set before super.onBackPressed so the caller sees a cancel and not a
        // stale result.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Starts a social login through UMShareAPI. The SocialLoginListener is built from this
     * activity and the platform. SocialLoginCallback later parses the server reply under
     * listener.media's name and calls listener.activity.handleLoginResult.
     */
    public void loginWithSocial(final SHARE_MEDIA platform) {
        // The guard drops clicks that reach a screen already being torn down.
        if (ActivityUtils.isDestroyed(this)) {
            return;
        }

        if (!policyAgreementCheck.isSelected()) {
            ToastUtils.show(this, R.string.user_login_policy_agreement_tips_error);
            return;
        }

        AppAgentUtils.onEvent(this, "SOCIAL_OAUTH", "" + platform.name());

        UMShareAPI.get(this).getPlatformInfo(this, platform, new SocialLoginListener(this, platform));
    }

    /**
     * Common end point for account, social, Huawei and token logins. It always dismisses the
     * loading dialog and toasts the message. On code 0 it closes the screen with RESULT_OK; on any
     * other code the user stays here to retry.
     */
    public void handleLoginResult(UserLoginApi.LoginResult result) {
        if (ActivityUtils.isDestroyed(this)) {
            return;
        }
        LoadingDialogFragment.dismissCurrent(this);

        ToastUtils.show(this, "" + result.message);

        if (result.code == 0) {
            // Only an ACCOUNT login with non-empty input saves the typed account, so later
            // launches can prefill it and offer it in the picker.
            if (TextUtils.equals(result.type, "ACCOUNT") && !TextUtils.isEmpty(accountInput.getText())) {
                UserBaseUtils.saveAccount(this, accountInput.getText().toString());
            }
            // result.user is read only on the success path. parseUserLogin's user is needed only
            // when code is 0.
            AppAgentUtils.onEvent(this, "PROFILE_SIGN_IN", result.type + " " + result.user.getUserId());

            setResult(Activity.RESULT_OK);
            finish(R.anim.easy_hold, R.anim.easy_fade_out);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // super runs first so results meant for fragments are still delivered before the checks
        // below.
        super.onActivityResult(requestCode, resultCode, data);

        // This branch does not return, so the same result still reaches the later checks and
        // UMShareAPI.
        if (requestCode == REQUEST_CODE_HUAWEI_LOGIN) {
            LoadingDialogFragment.dismissCurrent(this);

            // On failure, task.getException() supplies the text for the toast in the else branch.
            Task<AuthHuaweiId> task = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
            if (task.isSuccessful()) {
                AuthHuaweiId result = task.getResult();
                String accessToken = result.getAccessToken();
                String openId = result.getOpenId();
                String unionId = result.getUnionId();
                // 如果unionid不为空则使用unionid作为用户唯一标识，否则使用openid作为用户唯一标识
                String userId = !TextUtils.isEmpty(unionId) ? unionId : openId;
                String nickName = result.getDisplayName();
                String avatarUrl = result.getAvatarUriString();
                // Perform authentication result processing
                LoadingDialogFragment.newInstance().text(R.string.tips_login_going).show(this);

                // The empty strings fill the socialLogin arguments that Huawei sign-in does not
                // provide. The reply is parsed under the "HUAWEI" type.
                UserLoginApi.socialLogin(this, accessToken, "", openId, unionId, userId,
                        "HUAWEI", nickName, avatarUrl, "", "", "", new Consumer<JsonObject>() {
                            @Override
                            public void accept(@NonNull JsonObject json) throws Throwable {
                                handleLoginResult(UserBaseUtils.parseUserLogin(UserLoginActivity.this, json, "HUAWEI", true));
                            }
                        });
            } else {
                // Login failed.
                ToastUtils.show(this, task.getException().getMessage());
            }
        }

        // The four child-screen codes share one pattern. RESULT_CANCELED clears any current user
        // the child may have stored. RESULT_OK shows the loading dialog and runs onRefresh so the
        // session the child set up is confirmed by a token login. Either way the method returns
        // before UMShareAPI.
        if (requestCode == REQUEST_CODE_QQ_WEB_LOGIN) {
            if (resultCode == Activity.RESULT_CANCELED) {
                UserBaseUtils.clearCurUser(this);
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                LoadingDialogFragment.newInstance().text(R.string.tips_login_going).show(this);
                // onRefresh's reply goes to handleLoginResult, which dismisses the dialog shown on
                // the previous line.
                onRefresh();
                return;
            }
        }

        if (requestCode == REQUEST_CODE_OTHER_LOGIN) {
            if (resultCode == Activity.RESULT_CANCELED) {
                UserBaseUtils.clearCurUser(this);
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                LoadingDialogFragment.newInstance().text(R.string.tips_login_going).show(this);
                onRefresh();
                return;
            }
        }

        if (requestCode == REQUEST_CODE_PHONE_REGISTER) {
            if (resultCode == Activity.RESULT_CANCELED) {
                UserBaseUtils.clearCurUser(this);
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                LoadingDialogFragment.newInstance().text(R.string.tips_login_going).show(this);
                onRefresh();
                return;
            }
        }

        if (requestCode == REQUEST_CODE_FORGET_PASSWORD) {
            if (resultCode == Activity.RESULT_CANCELED) {
                UserBaseUtils.clearCurUser(this);
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                LoadingDialogFragment.newInstance().text(R.string.tips_login_going).show(this);
                onRefresh();
                return;
            }
        }

        // Results not returned above are passed on so UMShareAPI can finish its own authorize
        // flow.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // UMShareAPI is released here because every social login started from this screen holds it
        // through getPlatformInfo.
        UMShareAPI.get(this).release();
    }

    @Override
    public void onClick(View view) {
        // Rapid repeat clicks are dropped, so one tap cannot start two logins or open two child
        // screens.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (view.getId() == R.id.login_show_lpwd) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "SHOW_PWD_CLICK");
            // The tag under R.id.login_input_lpwd holds the visibility state: null or "0" means
            // hidden, so the click reveals the password and stores "1". A second click restores
            // the other input type and stores "0".
            if (passwordInput.getTag(R.id.login_input_lpwd) == null
                    || passwordInput.getTag(R.id.login_input_lpwd).toString().equals("0")) {
                passwordInput.setInputType(0x00000001);
                // The cursor is moved back to the end of the text after the input type changes.
                passwordInput.setSelection(passwordInput.getText().length());
                passwordInput.setTag(R.id.login_input_lpwd, "1");
                ViewFindUtils.setSelected(view, R.id.login_show_lpwd, true);
            } else {
                passwordInput.setInputType(0x00000081);
                passwordInput.setSelection(passwordInput.getText().length());
                passwordInput.setTag(R.id.login_input_lpwd, "0");
                ViewFindUtils.setSelected(view, R.id.login_show_lpwd, false);
            }
        } else if (view.getId() == R.id.login_show_account) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "SHOW_ACCOUNT_CLICK");
            // The accounts are read again, not taken from onCreate, so the picker shows the
            // current stored list.
            final String[] accounts = UserBaseUtils.getAccountArray(this);
            if (accounts == null || accounts.length < 1) {
                return;
            }
            EasyAlertDialogFragment.newInstance().title(R.string.tips_login_dialog_show_account).items(accounts,
                    new EasyAlertDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, final int which) {
                            // which is the index of the tapped item in the same array passed to
                            // items.
                            accountInput.setText(accounts[which]);
                        }
                    }).show(this);
        } else if (view.getId() == R.id.login_input_login_btn) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "LOGIN_ACCOUNT_CLICK");
            // The checks run in order: empty account, empty password, password shorter than 8
            // characters, then policy agreement. The first failure toasts and stops. For example,
            // "1234567" has 7 characters and fails the length check.
            final String account = accountInput.getText().toString();
            final String pwd = passwordInput.getText().toString();
            if (TextUtils.isEmpty(account)) {
                ToastUtils.show(this, R.string.user_login_input_account_hint);
                accountInput.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(pwd)) {
                ToastUtils.show(this, R.string.user_login_input_lpwd_hint);
                passwordInput.requestFocus();
                return;
            }
            if (pwd.length() < 8) {
                ToastUtils.show(this, R.string.user_login_input_lpwd_length_error);
                passwordInput.requestFocus();
                return;
            }

            if (!policyAgreementCheck.isSelected()) {
                ToastUtils.show(this, R.string.user_login_policy_agreement_tips_error);
                return;
            }

            // This dialog stays up until handleLoginResult dismisses it when the reply arrives.
            LoadingDialogFragment.newInstance().text(R.string.tips_login_going).show(this);
            UserLoginApi.accountLogin(this, account, pwd, new Consumer<JsonObject>() {
                @Override
                public void accept(@NonNull JsonObject json) throws Throwable {
                    handleLoginResult(UserBaseUtils.parseUserLogin(UserLoginActivity.this, json, "ACCOUNT", true));
                }
            });
        } else if (view.getId() == R.id.login_platform_huawei) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_HUAWEI");

            // The policy check runs before the Huawei sign-in screen opens, so no Huawei result
            // arrives without agreement.
            if (!policyAgreementCheck.isSelected()) {
                ToastUtils.show(this, R.string.user_login_policy_agreement_tips_error);
                return;
            }

            ToastUtils.show(this, R.string.tips_login_social_start);
            Intent signInIntent = huaweiAuthService.getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_CODE_HUAWEI_LOGIN);
        } else if (view.getId() == R.id.login_platform_weixin) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_WEIXIN");
            loginWithSocial(SHARE_MEDIA.WEIXIN);
        } else if (view.getId() == R.id.login_platform_qq) {
            // The web mode is chosen over the app mode when both are enabled. With a web app id
            // configured, the QQ platform is switched to the web pair and the flag is set so
            // finish or back press can switch it back, and login continues through UMShareAPI.
            // Without one, a web page opens instead.
            if (UserBaseUtils.isQQWebEnabled(this)) {
                AppAgentUtils.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_QQ_WEB");
                AppAgentUtils.onEvent(this, "SOCIAL_OAUTH","QQ_WEB");
                if(!TextUtils.isEmpty(ConfigUtils.getConfig(this, "social_qq_web_appid"))) {
                    PreferencesUtils.set(this, "sp_social_qq_appid_changed", "1");

                    PlatformConfig.setQQZone(ConfigUtils.getConfig(this, "social_qq_web_appid")
                            , ConfigUtils.getConfig(this, "social_qq_web_appsecret"));

                    loginWithSocial(SHARE_MEDIA.QQ);
                } else {
                    // This branch needs its own policy check because it opens the web page
                    // directly rather than going through loginWithSocial.
                    if (!policyAgreementCheck.isSelected()) {
                        ToastUtils.show(this, R.string.user_login_policy_agreement_tips_error);
                        return;
                    }

                    // The page result returns under REQUEST_CODE_QQ_WEB_LOGIN and is handled in
                    // onActivityResult.
                    EasyTypeAction.startAction(this, "QQ登录", "url"
                            , EasyHttp.url(this, getString(R.string.url_login_qq_web)).toString(), "", REQUEST_CODE_QQ_WEB_LOGIN);
                }
            } else if(UserBaseUtils.isQQEnabled(this)) {
                AppAgentUtils.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_QQ");
                loginWithSocial(SHARE_MEDIA.QQ);
            }
        } else if (view.getId() == R.id.login_platform_sina) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_SINA");
            loginWithSocial(SHARE_MEDIA.SINA);
        } else if (view.getId() == R.id.login_platform_facebook) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_FACEBOOK");
            loginWithSocial(SHARE_MEDIA.FACEBOOK);
        } else if (view.getId() == R.id.login_platform_twitter) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_TWITTER");
            loginWithSocial(SHARE_MEDIA.TWITTER);
        } else if (view.getId() == R.id.login_register) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "PHONE_REGISTER_CLICK");

            if (!policyAgreementCheck.isSelected()) {
                ToastUtils.show(this, R.string.user_login_policy_agreement_tips_error);
                return;
            }

            // A RESULT_OK from sign-up leads to a token login in onActivityResult, so a new
            // account is signed in without a second step.
            startActivityForResult(new Intent(this, UserPhoneSignUpActivity.class), REQUEST_CODE_PHONE_REGISTER);
        } else if (view.getId() == R.id.login_forget) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "PHONE_FORGET_CLICK");

            if (!policyAgreementCheck.isSelected()) {
                ToastUtils.show(this, R.string.user_login_policy_agreement_tips_error);
                return;
            }

            // The reset screen reports RESULT_OK after a successful reset, and this screen then
            // confirms the session with a token login.
            startActivityForResult(new Intent(this, UserLoginPwdResetActivity.class), REQUEST_CODE_FORGET_PASSWORD);
        } else if (view.getId() == R.id.user_login_policy_agreement_layout) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "SERVICE_POLICY_AGREEMENT_RADIO_CLICK");
            // The agreement is a toggle: each click flips the selected state that the login routes
            // check.
            policyAgreementCheck.setSelected(!policyAgreementCheck.isSelected());
        } else if (view.getId() == R.id.login_agreement) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "SERVICE_AGREEMENT_CLICK");
            // The agreement and policy pages open from configured URLs without the policy check,
            // so the user can read them before agreeing.
            EasyTypeAction.startAction(this, getString(R.string.about_agreement), "url", EasyHttp.url(this, ConfigUtils.getConfig(this, "url_agreement")).toString());
        } else if (view.getId() == R.id.login_policy) {
            AppAgentUtils.onEvent(this, "LOGIN_CLICK", "SERVICE_POLICY_CLICK");
            EasyTypeAction.startAction(this, getString(R.string.about_policy), "url", EasyHttp.url(this, ConfigUtils.getConfig(this, "url_policy")).toString());
        }
    }

    /**
     * Logs in with the stored token and sends the reply, parsed under type "TOKEN", to
     * handleLoginResult. It runs after a child screen returns RESULT_OK.
     */
    public void onRefresh() {
        if (ActivityUtils.isDestroyed(this)) {
            return;
        }

        UserLoginApi.tokenLogin(this, new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject json) throws Throwable {
                handleLoginResult(UserBaseUtils.parseUserLogin(UserLoginActivity.this, json, "TOKEN", false));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android calls onActivityResult before onResume. So when a child screen has already
        // stored a user, this check can close the screen with RESULT_OK, even while the token
        // login started in onActivityResult is pending.
        if (UserBaseUtils.getCurUser(this, false) != null) {
            // 如果此时已经登录了
            setResult(Activity.RESULT_OK);
            finish(R.anim.easy_hold, R.anim.easy_fade_out);
        }
    }
}
