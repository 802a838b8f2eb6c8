package cn.drabevex.easyandroid;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.util.ArgsParseUtils;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

/**
 * Web page screen configured by String arguments: title, url, showTitleBar, showBackAction,
 * showBottomBar, canChangeTitle (the page title replaces an empty title), canGoBack (Back walks
 * the page history), openClient (links of other schemes, such as tel:, open in their app).
 * The page calls back into the app by loading a URL: every URL the page loads goes first to
 * {@link #onEasyWebCalled}, e.g. "easyweb://call?back=1" or
 * "easyweb://call?choose=1&latitude=..&longitude=..". Subclasses handle their calls there.
 */
public class EasyWebFragment extends EasyFragment {
    protected TitleBar titleBar;
    protected WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.easy_web_fragment, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setVisibility(isOn("showTitleBar") ? View.VISIBLE : View.GONE);
        titleBar.setTitle(BundleUtils.getExtra(getArguments(), "title", ""));
        if (isOn("showBackAction")) {
            titleBar.setLeftAction(new TitleBar.BackAction(activity));
        }

        webView = ViewFindUtils.findView(view, R.id.easy_web_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onEasyWebCalled(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isOn("canChangeTitle") && TextUtils.isEmpty(BundleUtils.getExtra(getArguments(), "title", "")) && !TextUtils.isEmpty(view.getTitle())) {
                    titleBar.setTitle(view.getTitle());
                }
            }
        });

        ViewFindUtils.setVisible(view, R.id.easy_web_bottom_bar, isOn("showBottomBar"));
        ViewFindUtils.setOnClickListener(view, R.id.easy_web_back, v -> goBack());
        ViewFindUtils.setOnClickListener(view, R.id.easy_web_forward, v -> {
            if (webView.canGoForward()) webView.goForward();
        });
        ViewFindUtils.setOnClickListener(view, R.id.easy_web_reload, v -> webView.reload());
    }

    @Override
    public void onInitData() {
        webView.loadUrl(BundleUtils.getExtra(getArguments(), "url", ""));
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroyView();
    }

    /**
     * Called with every URL the page loads. Handles "back=1" (closes the screen) and URLs of
     * other schemes; returns true when the call is handled, false to load the URL in the page.
     */
    public boolean onEasyWebCalled(WebView webView, String arg) {
        if (arg == null) {
            return false;
        }
        ArrayMap<String, String> params = ArgsParseUtils.parseArgs(arg);
        if (TextUtils.equals(params.get("back"), "1")) {
            activity.onBackClick();
            return true;
        }
        if (arg.startsWith("http://") || arg.startsWith("https://")) {
            return false;
        }
        if (isOn("openClient") && arg.contains(":") && !arg.startsWith("easyweb:")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
            } catch (ActivityNotFoundException e) {
                LogUtils.e(e, e.getMessage());
            }
        }
        return true;
    }

    /**
     * Goes one page back when canGoBack is "1" and the page has history; false otherwise.
     */
    boolean goBack() {
        if (isOn("canGoBack") && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    private boolean isOn(String key) {
        return TextUtils.equals(BundleUtils.getExtra(getArguments(), key, ""), "1");
    }

    @Override
    public EasyWebFragment put(String key, String value) {
        super.put(key, value);
        return this;
    }
}
