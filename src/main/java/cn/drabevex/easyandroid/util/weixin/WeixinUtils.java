package cn.drabevex.easyandroid.util.weixin;

import android.content.Context;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.util.ConfigUtils;
import cn.drabevex.easyandroid.util.ToastUtils;

/**
 * WeChat Open SDK calls.
 */
public final class WeixinUtils {

    private WeixinUtils() {
    }

    /**
     * Launches the configured mini-program ("weixin_miniprogram_id") at the path; without WeChat
     * installed it tells the user so.
     */
    public static void openMiniprogram(Context context, String path, int miniprogramType) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, ConfigUtils.getConfig(context, "social_weixin_appid"));
        if (!api.isWXAppInstalled()) {
            ToastUtils.show(context, R.string.social_weixin_not_install);
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = ConfigUtils.getConfig(context, "weixin_miniprogram_id");
        req.path = path;
        req.miniprogramType = miniprogramType;
        api.sendReq(req);
    }
}
