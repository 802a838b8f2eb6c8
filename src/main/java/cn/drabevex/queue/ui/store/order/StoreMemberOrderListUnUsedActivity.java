/*
 * Shows a store's unused member orders and adds keyword search, filter setup and multi-select
 * batch status changes on top of the inherited order list. Typed text flows through a debounced
 * RxJava stream that requests page 1 of the list and hands the result to the inherited
 * onEventMainThread. The selection list is shared between the bottom bar buttons, the adapter rows
 * and the selected-count label. Any change to it should go through setSelectList or select, so
 * that the count and the rows are redrawn. The batch buttons send the selected order ids with a
 * new status code and, on success, clear the selection and refresh.
 */
package cn.drabevex.queue.ui.store.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StoreMemberOrderListUnUsedActivity extends StoreMemberOrderListActivity {
    /**
     * Request code for the filter screen; onActivityResult only reads filter extras for this code
     * with RESULT_OK.
     */
    public static final int REQUEST_CODE_ORDER_FILTER = 2003;
    protected EditText searchView;
    protected PublishSubject<String> searchSubject;
    protected TextView selectedCountText;
    /**
     * Orders the user has ticked. Membership is tested with contains, so it relies on
     * StoreMemberOrder's equals.
     */
    protected ArrayList<StoreMemberOrder> selectList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so it marks the requests built from this point on, such as the
        // search requests below, as unused-order queries.
        unUsed = "1";
        selectList = new ArrayList();
        searchView = ViewFindUtils.findView(view, R.id.store_member_order_list_unused_search_input);
        selectedCountText = ViewFindUtils.findView(view, R.id.store_member_order_list_unused_bottom_selected);
    
        searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchView.setFocusable(true);
    
        // Keyword input is debounced; switchMap keeps only the latest search request
        searchView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchSubject.onNext(s.toString().trim());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        searchSubject = PublishSubject.create();
        // debounce waits for 300 ms without typing, so typing "abc" quickly yields one "abc".
        // distinctUntilChanged then drops a keyword equal to the previous one.
        searchSubject.debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMap(new Function<String, ObservableSource<EasyListEvent<StoreMemberOrder>>>() {
                    @Override
                    public ObservableSource<EasyListEvent<StoreMemberOrder>> apply(String keyword) throws Throwable {
                        // The keyword is stored in the inherited field before the request, so the
                        // field holds the latest searched text.
                        StoreMemberOrderListUnUsedActivity.this.keyword = keyword;
                        // Always asks for page 1 with the adapter's page size, since a new keyword
                        // starts the list over.
                        return Observable.wrap(StoreMemberOrderHttpClient.storeOrderList(activity, StoreUtils.getStoreId(activity), uid, dayType, goodsType, goodsId, payType, noImport, unUsed, renewed, expired, archived, StoreMemberOrderListUnUsedActivity.this.keyword, startTime, endTime, orderField, orderAsc, mAdapter.getPageSize(), 1).observeToEasyList(StoreMemberOrder.class))
                                .onErrorReturn(new Function<Throwable, EasyListEvent<StoreMemberOrder>>() {
                                    @Override
                                    public EasyListEvent<StoreMemberOrder> apply(Throwable throwable) throws Throwable {
                                        // Turning a failure into a code -1 event with an empty
                                        // list keeps the outer stream alive, so later keywords
                                        // still search after a network error.
                                        return new EasyListEvent<StoreMemberOrder>(-1, throwable.getMessage(), new ArrayList(), null);
                                    }
                                });
                    }
                })
                .subscribe(new Consumer<EasyListEvent<StoreMemberOrder>>() {
                    @Override
                    public void accept(EasyListEvent<StoreMemberOrder> listEvent) throws Throwable {
                        // Page 1 tells the inherited handler that this result starts the list over
                        // rather than appending a further page.
                        onEventMainThread(listEvent, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // Reached only for errors outside the inner request, and after this the
                        // stream ends and typing no longer searches.
                        onEventMainThread(new EasyListEvent<StoreMemberOrder>(-1, throwable.getMessage(), new ArrayList(), null), 1);
                    }
                });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_list_unused_search_filter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivityForResult(new Intent(activity, StoreMemberOrderFilterActivity.class), REQUEST_CODE_ORDER_FILTER);
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_list_unused_bottom_select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects every order currently in the adapter; setSelectList also drops
                // duplicates.
                setSelectList(mAdapter.getList());
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_list_unused_bottom_select_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null clears the selection, because the loop in setSelectList does not run for
                // null.
                setSelectList(null);
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_list_unused_bottom_batch_archive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, no dialog is shown and no request is sent.
                if (getSelectList().size() <= 0) {
                    return;
                }
                // Builds one row per selected order. For two orders A and B this becomes a JSON
                // array of two objects, each with storeId, orderId A or B, and status "2".
                List<Map<String, String>> data = new ArrayList();
                Map<String, String> row;
                for (int i = 0; i < getSelectList().size(); i++) {
                    row = new HashMap();
                    row.put("storeId", StoreUtils.getStoreId(activity));
                    row.put("orderId", (getSelectList().get(i)).getOrderId());
                    row.put("status", "2");
                    data.add(row);
                }

                LoadingDialogFragment.newInstance()
                        .text(cn.drabevex.android.R.string.tips_submitting)
                        .show(activity);
                StoreMemberOrderHttpClient.storeOrderBatchUpdateStatus(activity, StoreUtils.getStoreId(activity), GsonUtils.toJson(data))
                        .observeToEasyBase()
                        .subscribe(new Consumer<EasyBaseEvent>() {
                            @Override
                            public void accept(EasyBaseEvent event) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                // Code 0 is success: the selection is cleared before onRefresh so
                                // no ticks point at reloaded rows. Any other code keeps the
                                // selection so the user can retry.
                                if (event.code == 0) {
                                    ToastUtils.show(activity, event.message);
                                    setSelectList(null);
                                    onRefresh();
                                } else {
                                    ToastUtils.show(activity, event.message);
                                    LogUtils.e(event.message);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                // A request failure closes the dialog, shows the error and logs.
                                // The selection is kept.
                                LoadingDialogFragment.dismissCurrent(activity);
                                ToastUtils.show(activity, throwable.getMessage());
                                LogUtils.e(throwable.getMessage());
                            }
                        });
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_list_unused_bottom_batch_restore, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as batch archive, but with status "1".
                if (getSelectList().size() <= 0) {
                    return;
                }
                List<Map<String, String>> data = new ArrayList();
                Map<String, String> row;
                for (int i = 0; i < getSelectList().size(); i++) {
                    row = new HashMap();
                    row.put("storeId", StoreUtils.getStoreId(activity));
                    row.put("orderId", (getSelectList().get(i)).getOrderId());
                    row.put("status", "1");
                    data.add(row);
                }

                LoadingDialogFragment.newInstance()
                        .text(cn.drabevex.android.R.string.tips_submitting)
                        .show(activity);
                StoreMemberOrderHttpClient.storeOrderBatchUpdateStatus(activity, StoreUtils.getStoreId(activity), GsonUtils.toJson(data))
                        .observeToEasyBase()
                        .subscribe(new Consumer<EasyBaseEvent>() {
                            @Override
                            public void accept(EasyBaseEvent event) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                if (event.code == 0) {
                                    ToastUtils.show(activity, event.message);
                                    setSelectList(null);
                                    onRefresh();
                                } else {
                                    ToastUtils.show(activity, event.message);
                                    LogUtils.e(event.message);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                ToastUtils.show(activity, throwable.getMessage());
                                LogUtils.e(throwable.getMessage());
                            }
                        });
            }
        });
        
        // Shows the count as 0 at start, since the list was just created empty.
        setSelectedCountText();
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.store_member_order_list_unused_activity;
    }
    
    @Override
    public StoreMemberOrderListAdapter newStoreMemberOrderListAdapter() {
        // Supplies the subclass adapter that draws each row's selection tick.
        return new StoreMemberOrderListUnUsedAdapter(activity, R.layout.store_member_order_list_unused_item, uid);
    }
    
    public ArrayList<StoreMemberOrder> getSelectList() {
        return selectList;
    }
    
    /**
     * The selection is cleared before copying, so the list passed in must not be the selection
     * list itself. Entries not found in the adapter's current list are skipped, and repeats are
     * kept once. A null adapter list skips everything.
     */
    public void setSelectList(List<StoreMemberOrder> list) {
        getSelectList().clear();
        for (int i = 0; list != null && i < list.size(); i++) {
            if (mAdapter.getList() == null || !mAdapter.getList().contains(list.get(i))) {
                continue;
            }
            if (!getSelectList().contains(list.get(i))) {
                (getSelectList()).add(list.get(i));
            }
        }
        setSelectedCountText();
        // Redraws every row, since any row's tick may have changed.
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Toggles one order. Unlike setSelectList, it adds without checking the adapter's list, and it
     * redraws only the given position.
     */
    public void select(StoreMemberOrder storeMemberOrder, int position) {
        if (getSelectList().contains(storeMemberOrder)) {
            getSelectList().remove(storeMemberOrder);
        } else {
            getSelectList().add(storeMemberOrder);
        }
        setSelectedCountText();
        mAdapter.notifyItemChanged(position);
    }
    
    public void setSelectedCountText() {
        // Fills the format string from resources with the count as text, e.g. 3 selected gives "3"
        // in its placeholder.
        selectedCountText.setText(String.format(activity.getString(R.string.store_member_order_list_unused_bottom_selected), "" + getSelectList().size()));
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled filter screen leaves the current filter values unchanged.
        if (requestCode == REQUEST_CODE_ORDER_FILTER && Activity.RESULT_OK == resultCode) {
            // Missing extras become "", so each result replaces all four values rather than
            // merging with earlier ones.
            startTime = BundleUtils.getExtra(data, "startTime", "");
            endTime = BundleUtils.getExtra(data, "endTime", "");
            orderField = BundleUtils.getExtra(data, "orderField", "");
            orderAsc = BundleUtils.getExtra(data, "orderAsc", "");
        }
    }
    
    /**
     * Inner class, so rows read and change the enclosing activity's selection directly.
     */
    class StoreMemberOrderListUnUsedAdapter extends StoreMemberOrderListAdapter {
        
        public StoreMemberOrderListUnUsedAdapter(EasyActivity activity, int layoutId, String uid) {
            super(activity, layoutId, uid);
        }
        
        @Override
        public void convert(ViewHolder holder, StoreMemberOrder item, int position) {
            super.convert(holder, item, position);
            
            // Null items still get the base row drawing but no tick state or click handler.
            if (item != null) {
                holder.setSelected(R.id.store_member_order_list_item_radio, getSelectList().contains(item));
                // The position captured here is the one the row had when bound, and select redraws
                // that position.
                holder.setOnClickListener(R.id.store_member_order_list_item_radio, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(item, position);
                    }
                });
            }
        }
    }
}
