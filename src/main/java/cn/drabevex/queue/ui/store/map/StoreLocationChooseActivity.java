/*
 * Opens a web page for choosing a store location and hosts it in StoreLocationChooseFragment,
 * which sends the chosen coordinates back to the caller. The starting latitude and longitude come
 * from intent extras and are added to the page URL.
 */
package cn.drabevex.queue.ui.store.map;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyWebActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;

public class StoreLocationChooseActivity extends EasyWebActivity {

    public static final int REQUEST_CODE = 1304;

    @Override
    public void onInitData() {
        String latitude = BundleUtils.getExtra(getIntent(), "latitude", "");
        String longitude = BundleUtils.getExtra(getIntent(), "longitude", "");
        title = "选择门店定位";
        // Missing extras become empty strings, so the URL then ends in "latitude=&longitude=" and
        // the page gets no starting point.
        url = EasyHttp.url(activity, "/queue/storeLocationChoose?interceptCacheWebRequestEnable=0&navbar=0&&" + "latitude=" + latitude + "&longitude=" + longitude).toString();
        // The fragment gets the URL and title set here plus the display flags as the parent
        // activity holds them.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreLocationChooseFragment()
                .put("title", title).put("url", url).put("showTitleBar", showTitleBar).put("showBackAction", showBackAction).put("showBottomBar", showBottomBar)
                .put("secondAction", secondAction).put("canChangeTitle", canChangeTitle).put("canGoBack", canGoBack).put("openClient", openClient)
        ).disallowAddToBackStack().commitNowAllowingStateLoss();
    }

}
