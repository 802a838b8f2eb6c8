/*
 * Receives the WeChat SDK's callbacks for the app. onCreate builds an IWXAPI from the
 * "social_weixin_appid" config value, registers it, and hands the launching intent to
 * handleIntent. handleIntent then calls onReq or onResp on this activity. onResp saves the code
 * from a successful login under "weixin_login_code", logs every other response type, and closes
 * the activity.
 */
package cn.drabevex.easyandroid.util.weixin;

import android.content.Intent;
import android.os.Bundle;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.ConfigUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAPIActivity extends EasyActivity implements IWXAPIEventHandler {
	
	protected IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both the API instance and its registration read the same config key, so the two app ids
		// always agree.
		api = WXAPIFactory.createWXAPI(activity, ConfigUtils.getConfig(activity, "social_weixin_appid"));
        api.registerApp(ConfigUtils.getConfig(activity, "social_weixin_appid"));
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() pointing at the newest callback intent instead of the one
		// that first launched the activity.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		LogUtils.e(GsonUtils.toJson(baseReq));
	}

	@Override
	public void onResp(BaseResp baseResp) {
		if(baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH){
            LogUtils.e("微信登录回调: "+baseResp.getType()+", errCode: "+baseResp.errCode);
            if(baseResp.errCode == BaseResp.ErrCode.ERR_OK){
                // The cast holds because this branch is taken only for COMMAND_SENDAUTH responses;
                // failed or cancelled logins store nothing.
                String code = ((SendAuth.Resp)baseResp).code;
		        PreferencesUtils.set(activity, "weixin_login_code", code);
			}
		}else if(baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX){
			LogUtils.e("微信分享回调: "+baseResp.getType()+", errCode: "+baseResp.errCode);
		}else if(baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM){
			LogUtils.e("微信小程序回调: "+baseResp.getType()+", errCode: "+baseResp.errCode);
		}else{
			LogUtils.e("微信其他回调: "+baseResp.getType()+", errCode: "+baseResp.errCode);
		}
		// the login response carries the authorization code, keep it out of the log
		if(baseResp.getType() != ConstantsAPI.COMMAND_SENDAUTH){
			LogUtils.e(GsonUtils.toJson(baseResp));
		}

		// The activity finishes after every response, whatever its type or error code.
		finish();
	}
}
