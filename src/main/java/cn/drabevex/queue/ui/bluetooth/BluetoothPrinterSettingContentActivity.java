/*
 * Shows a fixed list of ten ticket fields with on/off marks and lets the user toggle which of them
 * print for one print type. Each row is a mutable map whose "value" is loaded from local Bluetooth
 * config in onCreate. bindChecked flips one key locally, redraws the list, then uploads every
 * key's state to the server on a background thread. The QR code field can only be switched while
 * the store's expiry time lies in the future.
 */
package cn.drabevex.queue.ui.bluetooth;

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

public class BluetoothPrinterSettingContentActivity extends EasyActivity {
    protected RecyclerView mRecyclerView;
    protected RefreshLayout mRefreshLayout;
    protected TitleBar mTitleBar;
    protected CommonAdapter<Map<String, String>> mAdapter;
    protected String type = "";

    /**
     * Rows in display order; each holds "name", "key" and, after onCreate, "value" as "1" or "0";
     * the position passed to bindChecked indexes this list.
     */
    protected List<Map<String, String>> list = new ArrayList<>();

    /**
     * Returns a mutable HashMap because onCreate later adds a "value" entry to each row.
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
        type = BundleUtils.getExtra(getIntent(), "type", "ticket");
        setContentView(R.layout.bluetooth_printer_setting_content_activity);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mRefreshLayout = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.refresh_layout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        // Title is the type name extra (empty if absent) followed by the content-settings label.
        mTitleBar.setTitle(BundleUtils.getExtra(getIntent(), "typeName", "") + getString(R.string.printer_setting_content));
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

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

        // getBluetoothConfig is called with true as its default, so a key that was never written
        // shows as checked.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).put("value", BluetoothPrinterUtils.getBluetoothConfig(activity, type, list.get(i).get("key"), true) ? "1" : "0");
        }

        mAdapter = new CommonAdapter<Map<String, String>>(activity, R.layout.bluetooth_printer_setting_content_item, list) {
            @Override
            public void convert(ViewHolder holder, final Map<String, String> item, final int position) {
                holder.setSelected(R.id.printer_setting_content_item_radio, TextUtils.equals(item.get("value"), "1"));

                holder.setText(R.id.printer_setting_content_item_name, item.get("name"));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bindChecked(item, position);
                    }
                });
            }
        };

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);

        // The list is local and fixed, so pull-to-refresh is turned off and the recycler is shown
        // directly.
        mRecyclerView.setVisibility(View.VISIBLE);
        mRefreshLayout.setRefreshEnabled(false);
    }


    /**
     * Toggles one field, then uploads all of them; the row, the redraw and the stored config are
     * updated before the network call starts.
     */
    public void bindChecked(Map<String, String> map, int position) {
        // For print_qr_code, an empty expiry time or one before now, parsed as yyyy-MM-dd
        // HH:mm:ss, shows a toast and returns with nothing changed.
        if (TextUtils.equals(map.get("key"), "print_qr_code")) {
            if (TextUtils.isEmpty(StoreUtils.getStoreExpireTime(activity)) || LocalDateTime.parse(StoreUtils.getStoreExpireTime(activity), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).isBefore(LocalDateTime.now())) {
                ToastUtils.show(activity, R.string.store_tips_not_vip20);
                return;
            }
        }
        // The displayed value and the stored config both derive from the stored value before the
        // flip, so they stay in step: stored true gives value "0" and then stores false.
        list.get(position).put("value", BluetoothPrinterUtils.getBluetoothConfig(activity, type, list.get(position).get("key"), true) ? "0" : "1");
        mAdapter.notifyDataSetChanged();
        BluetoothPrinterUtils.setBluetoothConfig(activity, type, map.get("key"), !BluetoothPrinterUtils.getBluetoothConfig(activity, type, map.get("key"), true));

        // The upload reads each key's stored state after the flip, not the row maps, and sends
        // them as a JSON array under "contentSetting" together with the type. Result and error are
        // both ignored, so a failed upload leaves the local change in place without notice.
        Observable.just("").map(new Function<String, EasyBaseEvent>() {
            @Override
            public EasyBaseEvent apply(String s) throws Throwable {
                List<Map<String, String>> contentSetting = new ArrayList<>();
                for (Map<String, String> map : list) {
                    // Map.of rejects null values; name and key come from the fixed list, and value
                    // is always "1" or "0".
                    contentSetting.add(Map.of("name", map.get("name"), "key", map.get("key"), "value", BluetoothPrinterUtils.getBluetoothConfig(activity, type, map.get("key"), true) ? "1" : "0"));
                }
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("type", type);
                params.put("contentSetting", GsonUtils.toJson(contentSetting));
                return EasyHttp.post(activity).url("/api/common/bluetoothUpdate").params(params).executeToEasyBase();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyBaseEvent>() {
            @Override
            public void accept(EasyBaseEvent result) throws Throwable {

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {

            }
        });
    }
}
