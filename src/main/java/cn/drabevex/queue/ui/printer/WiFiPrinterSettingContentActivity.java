/*
 * Lets the user toggle which fields are printed for one print type. onCreate builds a fixed list
 * of ten field entries and marks each "1" or "0" from local config via WiFiPrinterUtils. Tapping a
 * row calls bindChecked, which flips the local config and the displayed value, then posts every
 * field with its current local value to the printer-update endpoint on an IO thread. Local config,
 * not the list, is the source for both the flip and the upload, and the list and type fields are
 * shared by the adapter and the upload.
 */
package cn.drabevex.queue.ui.printer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class WiFiPrinterSettingContentActivity extends EasyActivity{

    protected CommonAdapter<Map<String, String>> mAdapter;
    protected RecyclerView mRecyclerView;
    protected RefreshLayout mRefreshLayout;
    protected TitleBar mTitleBar;
    /**
     * Replaced in onCreate by the "type" extra or "wifi_ticket"; it keys every local config read
     * and write and the update request.
     */
    protected String type = "";
    /**
     * The adapter is built on this same list instance, so in-place edits to an entry appear after
     * notifyDataSetChanged.
     */
    protected List<Map<String, String>> list = new ArrayList<>();

    /**
     * Returns a mutable HashMap so a "value" entry can be added later. If key1 equals key2, the
     * second value overwrites the first.
     */
    protected Map<String, String> newMap(String key1, String value1, String key2, String value2) {
        Map<String, String> map = new HashMap<>();
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = BundleUtils.getExtra(activity.getIntent(), "type", "wifi_ticket");
        setContentView(R.layout.wifi_printer_setting_content_activity);

        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        // Concatenates the type name with the content suffix; a missing typeName leaves only the
        // suffix.
        mTitleBar.setTitle(BundleUtils.getExtra(activity.getIntent(), "typeName", "") + getString(R.string.printer_setting_content));
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // "name" is the label shown in the row; "key" is the config name passed to
        // WiFiPrinterUtils and sent back in contentSetting.
        list.add(newMap("name", "门店名称", "key", "print_store_name"));
        list.add(newMap("name", "排队号码", "key", "print_queuing_number"));
        list.add(newMap("name", "队伍名称", "key", "print_queue_name"));
        list.add(newMap("name", "排队项目", "key", "print_queuing_project"));
        list.add(newMap("name", "前面排队", "key", "print_before_qty"));
        list.add(newMap("name", "预计等待", "key", "print_wait_time"));
        list.add(newMap("name", "商家电话", "key", "print_phone"));
        list.add(newMap("name", "取号时间", "key", "print_create_time"));
        list.add(newMap("name", "公告说明", "key", "print_desc"));
        list.add(newMap("name", "二维码", "key", "print_qr_code"));

        // Reads each key with true passed as the last argument, the same call the list screen uses
        // when syncing content-setting keys.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).put("value", WiFiPrinterUtils.getWiFiConfig(activity, type, list.get(i).get("key"), true) ? "1" : "0");
        }
        mAdapter = new CommonAdapter<Map<String, String>>(activity, R.layout.wifi_printer_setting_content_item, list) {
            @Override
            public void convert(ViewHolder holder, Map<String, String> item, int i) {
                holder.setSelected(R.id.printer_setting_content_item_radio, TextUtils.equals(item.get("value"), "1"));
                holder.setText(R.id.printer_setting_content_item_name, item.get("name"));
                // The listener passes the bound item and its position, so bindChecked's map and
                // list.get(i) refer to the same entry.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bindChecked(item, i);
                    }
                });
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setVisibility(View.VISIBLE);
        // Pull-to-refresh is turned off because the list is built locally and never reloaded.
        mRefreshLayout.setRefreshEnabled(false);
    }

    public void bindChecked(Map<String, String> map, int i) {
        // Toggling the QR code entry is refused, in either direction, when the store expire time
        // is empty or earlier than now. The time must match "yyyy-MM-dd HH:mm:ss", or
        // LocalDateTime.parse throws inside this click.
        if(TextUtils.equals(map.get("key"), "print_qr_code") && (TextUtils.isEmpty(StoreUtils.getStoreExpireTime(activity)) || LocalDateTime.parse(StoreUtils.getStoreExpireTime(activity), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).isBefore(LocalDateTime.now()))) {
            ToastUtils.show(activity, R.string.store_tips_not_vip20);
            return;
        }
        // The displayed value is computed from config before the flip: a stored true shows "0", a
        // stored false shows "1".
        list.get(i).put("value", WiFiPrinterUtils.getWiFiConfig(activity, type, list.get(i).get("key"), true) ? "0" : "1" );
        mAdapter.notifyDataSetChanged();
        // The flip comes after the display update; both read the same pre-flip value, so the row
        // and the config agree.
        WiFiPrinterUtils.setWiFiConfig(activity, type, map.get("key"), !WiFiPrinterUtils.getWiFiConfig(activity, type, map.get("key"), true));

        Observable.just("").map(new Function<String, EasyBaseEvent>() {
                    @Override
                    public EasyBaseEvent apply(String s) throws Throwable {
                        List<Map<String, String>> mlist = new ArrayList<>();
                        for (Map<String, String> map : WiFiPrinterSettingContentActivity.this.list) {
                            // Builds a fresh snapshot of every entry with its value re-read from
                            // config after the flip. Map.of rejects null values, so every entry
                            // must keep a name and a key.
                            mlist.add(Map.of("name", map.get("name"), "key", map.get("key"), "value", WiFiPrinterUtils.getWiFiConfig(activity, WiFiPrinterSettingContentActivity.this.type, map.get("key"), true) ? "1" : "0"));
                        }
                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("storeId", StoreUtils.getStoreId(activity));
                        params.put("type", WiFiPrinterSettingContentActivity.this.type);
                        // Sent as a JSON array of name/key/value objects; the list screen later
                        // reads back the keys of a printer's contentSetting entries.
                        params.put("contentSetting", GsonUtils.toJson(mlist));
                        return EasyHttp.post(activity).url("/api/common/printerUpdate").params(params).executeToEasyBase();
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EasyBaseEvent>() {
                    // Both the result and any error are ignored, so the local flip stays even if
                    // the upload fails.
                    @Override
                    public void accept(EasyBaseEvent easyBaseEvent) throws Throwable {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                    }
                });
    }
}
