/*
 * Handles calls from the location page. It either closes the screen or returns a chosen latitude
 * and longitude, and passes any other call to the parent class.
 */
package cn.drabevex.queue.ui.store.map;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyWebFragment;
import cn.drabevex.easyandroid.util.ArgsParseUtils;

public class StoreLocationChooseFragment extends EasyWebFragment {

    @Override
    public boolean onEasyWebCalled(WebView view, String arg) {
        // Only the text after the first "?" is parsed, so
        // "x?choose=1&latitude=30.1&longitude=120.2" gives three keys; an arg without "?" is
        // parsed whole.
        ArrayMap<String, String> params = ArgsParseUtils.parseArgs(arg.contains("?") ? arg.substring(arg.indexOf("?") + 1) : arg);
        if (TextUtils.equals(params.get("back"), "1")) {
            activity.finish();
            return true;
        }
        // A choice counts only when both coordinates are non-empty; otherwise the call falls
        // through to the parent handler.
        if (TextUtils.equals(params.get("choose"), "1") && !TextUtils.isEmpty(params.get("latitude")) && !TextUtils.isEmpty(params.get("longitude"))) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("latitude", params.get("latitude")).putExtra("longitude", params.get("longitude")));
            activity.onBackClick();
            return true;
        }
        return super.onEasyWebCalled(view, arg);
    }

}
