/*
 * Lists the queues of the current shop, lets the user take a ticket in one of them, and prints
 * that ticket on a Bluetooth printer when one is connected. onResume checks the login and starts
 * onRefresh. onRefresh works out a shop id, falling back to the user's first shop and saving it,
 * then loads that shop's queues on an IO thread. It passes the result to showQueueList on the main
 * thread, which picks a login tip, an add-shop tip, an add-queue tip or the list. A row's take
 * button calls ReceiveApi.addReceive, and on success it refreshes the list and may call
 * printReceiveTicket, which fetches a QR payload and writes the ticket through EscPosWriter.
 */
package cn.drabevex.queue.ui.receive;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.android.user.UserManager;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.printer.EscPosWriter;
import cn.drabevex.queue.ui.printer.PrinterHelper;
import cn.drabevex.queue.ui.printer.PrinterSettingActivity;
import cn.drabevex.queue.ui.queue.Queue;
import cn.drabevex.queue.ui.queue.QueueAddActivity;
import cn.drabevex.queue.ui.queue.QueueApi;
import cn.drabevex.queue.ui.shop.Shop;
import cn.drabevex.queue.ui.shop.ShopAddActivity;
import cn.drabevex.queue.ui.shop.ShopApi;
import cn.drabevex.queue.ui.shop.ShopManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.EasyFragment;
import com.yuanhang.easyandroid.EasyTypeAction;
import com.yuanhang.easyandroid.bind.ViewBinder;
import com.yuanhang.easyandroid.dialog.LoadingDialogFragment;
import com.yuanhang.easyandroid.http.response.ApiResponse;
import com.yuanhang.easyandroid.http.response.ListResponse;
import com.yuanhang.easyandroid.glide.transformation.RoundedCornersTransformation;
import com.yuanhang.easyandroid.helper.LogUtils;
import com.yuanhang.easyandroid.helper.PrefUtils;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.helper.activity.ActivityUtils;
import com.yuanhang.easyandroid.helper.image.ImageLoader;
import com.yuanhang.easyandroid.helper.text.SpanBuilder;
import com.yuanhang.easyandroid.util.res.DisplayUtils;
import com.yuanhang.easyandroid.util.umeng.UmengAnalytics;
import com.yuanhang.easyandroid.view.loadinglayout.LoadingLayout;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import com.yuanhang.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Acts as both the pull-to-refresh listener and the click listener for the printer banner. Its
 * view fields stay null until onViewCreated binds them, so onResume and onRefresh depend on that
 * having run first.
 */
public class ReceiveFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private LoadingLayout loadingLayout;
    private RefreshLayout refreshLayout;
    private TitleBar titleBar;
    private RecyclerView recyclerView;
    /**
     * Besides driving the list, the adapter's page size is the page size sent with both the shop
     * list request and the queue list request.
     */
    private ReceiveAdapter receiveAdapter;

    @Override
    public void onClick(View v) {
        // The printer banner is the only view routed here, and it opens printer settings so the
        // user can connect a printer.
        if(v.getId()==R.id.receive_bluetooth_disconnect){
            UmengAnalytics.onEvent(activity, "RECEIVE", "RECEIVE_BLUETOOTH_DISCONNECT");
            startActivity(new Intent(activity, PrinterSettingActivity.class));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to its
        // container itself.
        return inflater.inflate(R.layout.receive_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingLayout = (LoadingLayout) ViewBinder.findView(view, R.id.loading_layout);
        refreshLayout = (RefreshLayout) ViewBinder.findView(view, R.id.refresh_layout);
        // swipe_target is the list inside the refresh layout.
        recyclerView = (RecyclerView) ViewBinder.findView(view, R.id.swipe_target);
        titleBar = (TitleBar) ViewBinder.findView(view, R.id.titlebar);

        titleBar.setTitle(R.string.receive_title);

        receiveAdapter = new ReceiveAdapter(activity);
        // With a page size of 1000 and only page 1 ever requested, one request fetches the whole
        // list for any shop with up to 1000 queues.
        receiveAdapter.setPageSize(1000);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(receiveAdapter);

        refreshLayout.setOnRefreshListener(this);

        ViewBinder.setOnClickListener(view, R.id.receive_bluetooth_disconnect, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment that is not currently visible skips its login check and network reload.
        if (!getUserVisibleHint()) {
            return;
        }

        // The list reloads on every visible resume, so returning from the login, add-shop or
        // add-queue screens shows fresh data.
        if (UserManager.getUser(activity, false) == null) {
            loadingLayout.showTips(getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "RECEIVE", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
                }
            });
        } else {
            loadingLayout.showContent();
            onRefresh();
        }

        // The printer banner is shown only to a logged-in user without a connected printer
        ViewBinder.setVisible(rootView, R.id.receive_bluetooth_disconnect, UserManager.getUser(activity, false) != null && !PrinterHelper.isConnected(1));
    }

    @SuppressLint("CheckResult")
    @Override
    public void onRefresh() {
        // No request is started once the host activity is finishing.
        if(ActivityUtils.isFinishing(activity)){
            return;
        }
        // The spinner stays on until showQueueList runs, and both the success and the error
        // consumer below call it.
        refreshLayout.setRefreshing(true);
        // Observable.just reads the saved shop id at once on the calling thread. subscribeOn moves
        // the two blocking map steps onto an IO thread.
        Observable.just(ShopManager.getShopId(activity))
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws Throwable {
                        // No shop saved yet: take the first shop of the user
                        if(TextUtils.isEmpty(s)){
                            // This request is synchronous, which is allowed because it runs on the
                            // IO thread. Only a code 0 response with at least one shop replaces s.
                            // Any other result leaves s empty, and the next step turns that into
                            // the add-shop case.
                            ListResponse<Shop> listResponse = ShopApi.shopListRequest(activity, receiveAdapter.getPageSize(), 1).executeToEasyList(Shop.class);
                            if(listResponse!=null && listResponse.code==0 && listResponse.data.size()>0){
                                // Saving the first shop means later refreshes find an id and skip
                                // this lookup.
                                ShopManager.saveShop(activity, listResponse.data.get(0));
                                s = listResponse.data.get(0).getShopId();
                            }
                        }
                        return s;
                    }
                })
                .map(new Function<String, ListResponse<Queue>>() {
                    @Override
                    public ListResponse<Queue> apply(String s) throws Throwable {
                        // An empty id produces a local code -2 response, so no queue request is
                        // sent without a shop.
                        if (!TextUtils.isEmpty(s)) {
                            return QueueApi.getQueueList(activity, s, "1", receiveAdapter.getPageSize(), 1).executeToEasyList(Queue.class);
                        } else {
                            return new ListResponse<>(-2, "shopId is empty", null, null);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ListResponse<Queue>>() {
                    @Override
                    public void accept(ListResponse<Queue> queueListResponse) throws Throwable {
                        showQueueList(queueListResponse, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable e) throws Throwable {
                        // Exceptions thrown by either step become a code -1 response carrying the
                        // exception message, so they reach the same display path as server errors.
                        showQueueList(new ListResponse<>(-1, e.getMessage(), null, null), 1);
                    }
                });
    }

    public void showQueueList(ListResponse<Queue> listResponse, int page) {
        // Both indicators are stopped before the finishing check, so they do not stay on when this
        // method returns early.
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
        if(ActivityUtils.isFinishing(activity)){
            return;
        }
        // Login is checked again because the session may have ended while the request was running.
        // Here the tip opens UserLoginActivity directly.
        if (UserManager.getUser(activity, false) == null) {
            loadingLayout.showTips(getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "RECEIVE", "TIPS_LOGIN_FIRST");
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // -2 means that the user has no shop yet
        if(listResponse.code==-2){
            loadingLayout.showTips(getString(R.string.shop_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "RECEIVE", "SHOP_ADD_TITLE");
                    startActivity(new Intent(activity, ShopAddActivity.class));
                }
            });
            return;
        }
        // A successful but empty result clears the adapter so no stale rows remain. Its tip lets
        // only a user whose shop role is 1 open the add-queue screen, and any other role gets a
        // toast.
        if(listResponse.code==0 && (listResponse.data==null || listResponse.data.size()<=0)){
            receiveAdapter.setData(null);
            loadingLayout.showTips(getString(R.string.queue_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "RECEIVE", "QUEUE_ADD_TITLE");
                    if(ShopManager.getShopRole(activity)!=1){
                        ToastUtils.show(activity, R.string.shop_tips_not_owner);
                        return;
                    }
                    startActivity(new Intent(activity, QueueAddActivity.class));
                }
            });
            return;
        }

        // Every other result goes to bindData together with its code, message and page: a
        // non-empty list, a code -1 error or a non-zero server code. The click listener passed in
        // retries by calling onRefresh.
        receiveAdapter.bindData(activity, loadingLayout, refreshLayout, recyclerView, listResponse.code, listResponse.message, listResponse.data, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengAnalytics.onEvent(activity, "RECEIVE", "LIST_EMPTY");
                onRefresh();
            }
        });
    }

    /**
     * Shows a non-cancellable loading dialog, then emits true only if the printer socket is
     * connected, the QR request returns code 0 and every write succeeds. Any of those failing
     * emits false. On a true or false result, consumer must dismiss the dialog, because this
     * method dismisses it only on the error path.
     */
    @SuppressLint("CheckResult")
    public void printReceiveTicket(EasyActivity activity, BluetoothDevice device, String shopName, String shopPhone, Queue queue, Receive receive, Consumer<Boolean> consumer){
        LoadingDialogFragment.newInstance().text(R.string.printer_setting_printing).cancelable(false).show(activity);
        // defer postpones the socket lookup and all blocking I/O until subscription, and
        // subscription happens on the IO thread.
        Observable.defer(new Supplier<ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> get() throws Exception {
                BluetoothSocket bluetoothSocket = PrinterHelper.getSocket(device, 1);
                if(bluetoothSocket!=null && bluetoothSocket.isConnected()){
                    try{
                        // The QR payload is fetched before anything is written, so a failed
                        // request prints nothing at all.
                        ApiResponse<String> response = ShopApi.getReceiveQrCode(activity, receive.getReceiveId()).executeToEasyObject(String.class);
                        if(response.code!=0){
                            return Observable.just(false);
                        }
                        OutputStream outputStream = bluetoothSocket.getOutputStream();
                        EscPosWriter escPosWriter = new EscPosWriter(outputStream);
                        // init is sent before any layout command so each ticket starts from the
                        // printer's initial state.
                        escPosWriter.init();
                        escPosWriter.feedLines(4);
                        // 打印标题
                        escPosWriter.setAlign(1);
                        escPosWriter.printLarge(shopName);
                        escPosWriter.printDivider();

                        escPosWriter.feedLines(1);
                        // The queue number from the new receive is the second line printed in
                        // large text, after the shop name and a divider.
                        escPosWriter.printLarge(receive.getQueueNumber());

                        escPosWriter.feedLines(1);
                        escPosWriter.printLine("队列名称:" + queue.getQueueName());
                        escPosWriter.printLine("正在排队:" + queue.getQueuingQty() + "人");
                        escPosWriter.printLine("预计等待:" + queue.getWaitTime() + "分钟");
                        escPosWriter.printLine("商家电话:" + shopPhone);
                        // The pattern gives year-month-day followed by 24-hour time to the second,
                        // taken from the device clock.
                        escPosWriter.printLine(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        escPosWriter.printDivider();
                        // The footer text comes from the preference print_ticket_tips, with the
                        // literal here used when that preference is unset.
                        escPosWriter.printLine(PrefUtils.getString(activity, "print_ticket_tips", "微信扫码，查看排队进度！"));
                        Hashtable<EncodeHintType, Object> hint = new Hashtable<>();
                        // A margin of 1 keeps the quiet zone around the code small on narrow
                        // paper.
                        hint.put(EncodeHintType.MARGIN, 1);
                        // The code is encoded at 600 by 600 pixels and printed at 300 by 300, so
                        // each side is reduced by half.
                        Bitmap bitmap = new BarcodeEncoder().encodeBitmap(response.data, BarcodeFormat.QR_CODE, 600, 600, hint);
                        escPosWriter.printBitmap(bitmap,300, 300);
                        // The bitmap is recycled only after printBitmap has used it, and it must
                        // not be touched afterwards.
                        bitmap.recycle();
                        escPosWriter.printLine(" ");
                        escPosWriter.printLine(" ");
                        escPosWriter.feedLines(4);
                    }catch (IOException e){
                        LogUtils.error(e, e.getMessage());
                        return Observable.just(false);
                    }
                    return Observable.just(true);
                }else{
                    return Observable.just(false);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On error the dialog is closed, but consumer is never called, so the caller's
                // callback runs only for a true or false result.
                LoadingDialogFragment.dismiss(activity);
            }
        });
    }

    /**
     * Inner rather than static, so that rows can use the fragment's activity, onRefresh and
     * printReceiveTicket.
     */
    class ReceiveAdapter extends CommonAdapter<Queue> {

        public ReceiveAdapter(EasyActivity activity) {
            super(activity, R.layout.receive_item);
        }

        @Override
        public void convert(ViewHolder holder, Queue queue, int position) {
            if (queue != null) {
                // A queue logo is used only when it is an http or https URL. Otherwise the shop's
                // saved logo is shown, and both are drawn with 10dp rounded corners.
                if(URLUtil.isNetworkUrl(queue.getQueueLogo())){
                    ImageLoader.with(activity).load(queue.getQueueLogo()).transform(new RoundedCornersTransformation(DisplayUtils.dp2px(activity, 10.0f), 0)).into((ImageView) holder.getView(R.id.receive_item_logo));
                }else{
                    ImageLoader.with(activity).load(ShopManager.getShopLogo(activity)).transform(new RoundedCornersTransformation(DisplayUtils.dp2px(activity, 10.0f), 0)).into((ImageView) holder.getView(R.id.receive_item_logo));
                }
                holder.setText(R.id.receive_item_name, queue.getQueueName());
                // The string resource holds a {n} placeholder that is replaced by the coloured
                // count. For example, a queuing quantity of 5 puts a coloured 5 where {n} stood,
                // leaving the rest of the text unchanged.
                holder.setText(R.id.receive_item_receive_queuing, new SpanBuilder(activity.getString(R.string.receive_queuing))
                        .replace(activity.getString(R.string.receive_queuing).indexOf("{n}"), activity.getString(R.string.receive_queuing).indexOf("{n}")+"{n}".length(), new SpanBuilder(queue.getQueuingQty()+"", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color)))));

                holder.setText(R.id.receive_item_receive_waiting, new SpanBuilder(activity.getString(R.string.receive_waiting))
                        .replace(activity.getString(R.string.receive_waiting).indexOf("{n}"), activity.getString(R.string.receive_waiting).indexOf("{n}")+"{n}".length(), new SpanBuilder(queue.getWaitTime()+"", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color)))));


                // The button is enabled only for queue state 1. The click handler still checks the
                // state and shows a toast for any other state.
                holder.getView(R.id.receive_item_get).setEnabled(queue.getQueueState()==1);
                holder.setOnClickListener(R.id.receive_item_get, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengAnalytics.onEvent(activity, "RECEIVE", "RECEIVE_ITEM_GET");
                        if(queue.getQueueState()!=1){
                            ToastUtils.show(activity, R.string.queue_state_off_tips);
                            return;
                        }
                        // The dialog is closed in both callbacks below.
                        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                        // The queue id and the value 2 are sent to addReceive, and the result is
                        // parsed into a Receive.
                        ReceiveApi.addReceive(activity, queue.getQueueId(), 2).observeToEasyObject(Receive.class).subscribe(new Consumer<ApiResponse<Receive>>() {
                            @Override
                            public void accept(ApiResponse<Receive> receiveApiResponse) throws Throwable {
                                LoadingDialogFragment.dismiss(activity);
                                // The server message is shown whatever the code, so failures reach
                                // the user through the same toast.
                                ToastUtils.showText(activity, receiveApiResponse.message);
                                // On success the list is reloaded so counts update, and a ticket
                                // is printed only when printer slot 1 is connected.
                                if(receiveApiResponse.code==0){
                                    onRefresh();
                                    if(PrinterHelper.isConnected(1)){
                                        BluetoothDevice device = PrinterHelper.getDevice(activity, 1);
                                        // Without a stored device the method returns silently. No
                                        // dialog is open at this point because it was dismissed
                                        // above.
                                        if(device==null){
                                            return;
                                        }
                                        // The ticket uses the shop name and phone from ShopManager
                                        // and this row's Queue object, so its counts are the
                                        // values bound before the refresh started.
                                        printReceiveTicket(activity, device, ShopManager.getShopName(activity), ShopManager.getShopPhone(activity), queue, receiveApiResponse.data, new Consumer<Boolean>() {
                                            @Override
                                            public void accept(Boolean aBoolean) throws Exception {
                                                // This dismisses the dialog opened by
                                                // printReceiveTicket. A false result is only logged,
                                                // and the user sees no message.
                                                LoadingDialogFragment.dismiss(activity);
                                                LogUtils.debug(aBoolean+"");
                                            }
                                        });
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                // A failed addReceive call closes the dialog and shows the
                                // exception message.
                                LoadingDialogFragment.dismiss(activity);
                                ToastUtils.showText(activity, throwable.getMessage());
                            }
                        });
                    }
                });
            }
        }
    }
}
