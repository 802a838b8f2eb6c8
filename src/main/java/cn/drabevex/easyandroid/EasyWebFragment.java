package cn.drabevex.easyandroid;

import android.webkit.WebView;

public class EasyWebFragment extends EasyFragment {

    public boolean onEasyWebCalled(WebView webView, String arg) {
        return false;
    }

    @Override
    public EasyWebFragment put(String key, String value) {
        super.put(key, value);
        return this;
    }
}
