/*
 * Embedded web page that watches its loaded URLs for the partner-application redirect, pulls the
 * "code" query parameter out, and feeds it back through onActivityResult under request code 59995.
 * That handler posts the code with AliMamaHttpClient.applyPartnerByCode, toasts the server
 * message, and finishes the host activity with a result chosen by the response code.
 */
package cn.drabevex.android.alimama;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import cn.drabevex.android.R;

import cn.drabevex.easyandroid.EasyWebFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.ArgsParseUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class AliMamaLoginFragment extends EasyWebFragment {

    public AliMamaLoginFragment() {
        put("openClient", "0");
    }

    // Catches the partner authorization redirect and hands its "code" parameter on as a result
    @Override
    public boolean onEasyWebCalled(WebView webView, String url) {
        // Only URLs containing the partner path are intercepted, and only while attached, since
        // the later steps use activity.
        if(isAdded() && url.contains("/api/daogouPartner/applyPartnerByCode")){
            SimpleArrayMap map;
            // With no query string the map stays empty, so the URL falls through to super.
            if(!url.contains("?")){
                map = new ArrayMap();
            }else{
                // Everything after the first '?' is parsed, e.g. "...ByCode?code=ab12&x=1" yields
                // code=ab12 and x=1.
                map = ArgsParseUtils.parseArgs(url.substring(url.indexOf("?") + 1));
            }
            if(map.containsKey("code")){
                // The URL is not passed to super once a code is found.
                onActivityResult(59995, Activity.RESULT_OK, new Intent().putExtra("result", (String) map.get("code")));
                return true;
            }
        }
        return super.onEasyWebCalled(webView, url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(requestCode==59995){
            if(data!=null && data.hasExtra("result")){
                AliMamaHttpClient.applyPartnerByCode(activity, data.getStringExtra("result"), new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent response) throws Throwable {
                        ToastUtils.show(activity, response.message);
                        // Code 0 gives RESULT_OK; any other code gives RESULT_CANCELED, and both
                        // close with the same animation.
                        if(response.code==0){
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish(R.anim.easy_hold, R.anim.easy_fade_out);
                        }else{
                            activity.setResult(Activity.RESULT_CANCELED);
                            activity.finish(R.anim.easy_hold, R.anim.easy_fade_out);
                        }
                    }
                });
            }else{
                // Without a code the activity closes with no result set and default animation.
                activity.finish();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
