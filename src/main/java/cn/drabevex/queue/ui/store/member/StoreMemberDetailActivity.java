/*
 * Shows one store member's details and lets staff act on that member. onCreate checks the "uid"
 * extra, builds the order list, and adds a header of action buttons to the adapter. onResume calls
 * onRefresh, which cancels any pending request and posts storeMemberDetail. Both success and
 * failure end in onEventMainThread, which fills the header from the member. When the response
 * extra is a JsonObject, it also fills the block-list state, the recharge balance and the order
 * rows. The isInBlockList value from the latest load decides whether the block button removes or
 * adds, and a successful account transfer closes this screen.
 */
package cn.drabevex.queue.ui.store.member;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.goods.StoreMemberGoodsBuyNowActivity;
import cn.drabevex.queue.ui.store.order.StoreMemberOrder;
import cn.drabevex.queue.ui.store.order.StoreMemberOrderListActivity;
import cn.drabevex.queue.ui.store.order.StoreMemberOrderListAdapter;
import cn.drabevex.queue.ui.store.reduce.StoreMemberComboReduceListActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;

public class StoreMemberDetailActivity extends EasyActivity {
    /**
     * Passed to startActivityForResult for the transfer screen and checked again in
     * onActivityResult, so both places must use this same value.
     */
    public static final int REQUEST_CODE_ACCOUNT_TRANSFER = 2002;
    protected String uid;
    protected StoreMember member;
    /**
     * Read from "isInBlockList" in the response extra, defaulting to 0. Only 1 counts as blocked,
     * both for the button's icon and label and for which request the click sends.
     */
    protected int isInBlockList;

    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected TitleBar mTitleBar;
    protected StoreMemberOrderListAdapter mAdapter;
    protected View header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.uid = BundleUtils.getExtra(getIntent(), "uid", "");
        // An empty uid, or one that parses to 0 or below, finishes the activity before any layout
        // or view is set up. For example "0" or "-3" closes the screen, while "15" goes on.
        if(TextUtils.isEmpty(this.uid) || Integer.parseInt(this.uid) <= 0){
            this.activity.finish();
            return;
        }
        setContentView(R.layout.common_list_recyclerview_activity);
        mLoadingLayout = ViewFindUtils.findView(this.view, cn.drabevex.queue.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(this.view, cn.drabevex.queue.R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(this.view, R.id.swipe_target);
        mTitleBar = (TitleBar)ViewFindUtils.findView(this.view, cn.drabevex.queue.R.id.titlebar);
        mTitleBar.setTitle(cn.drabevex.queue.R.string.store_member_detail_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(this.activity));

        // The adapter receives this member's uid along with the row layout; all order rows below
        // the header come from it.
        mAdapter = new StoreMemberOrderListAdapter(this.activity, cn.drabevex.queue.R.layout.store_member_order_list_item, this.uid);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        mRecyclerView.setAdapter(mAdapter);

        // Pull-to-refresh is turned off. This layout is only used as a busy indicator through
        // setRefreshing and is handed to setPageItems; reloads come from onResume, the block
        // actions and the retry listener.
        mRefreshLayout.setRefreshEnabled(false);

        // Inflated without a parent and only attached as the adapter header at the end of
        // onCreate. Its fields are overwritten on every load that returns a member.
        header = LayoutInflater.from(this.activity).inflate(cn.drabevex.queue.R.layout.store_member_detail_header, null);
        ViewFindUtils.setOnClickListener(header, cn.drabevex.queue.R.id.store_member_goods_buy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreMemberDetailActivity.this.activity.startActivity(new Intent(StoreMemberDetailActivity.this.activity, StoreMemberGoodsBuyNowActivity.class).putExtra("uid", StoreMemberDetailActivity.this.uid));
            }
        });
        ViewFindUtils.setOnClickListener(header, cn.drabevex.queue.R.id.store_member_order_import, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreMemberDetailActivity.this.activity.startActivity(new Intent(StoreMemberDetailActivity.this.activity, StoreMemberComboImportActivity.class).putExtra("uid", StoreMemberDetailActivity.this.uid));
            }
        });
        ViewFindUtils.setOnClickListener(header, cn.drabevex.queue.R.id.store_member_order_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreMemberDetailActivity.this.activity.startActivity(new Intent(StoreMemberDetailActivity.this.activity, StoreMemberOrderListActivity.class).putExtra("uid", StoreMemberDetailActivity.this.uid));
            }
        });
        // Opens the same order list screen as the button above, but adds archived="1" and a title
        // taken from the string resource, so it lists archived orders.
        ViewFindUtils.setOnClickListener(header, cn.drabevex.queue.R.id.store_member_order_archived_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreMemberDetailActivity.this.activity.startActivity(new Intent(StoreMemberDetailActivity.this.activity, StoreMemberOrderListActivity.class).putExtra("uid", StoreMemberDetailActivity.this.uid).putExtra("archived", "1").putExtra("title", StoreMemberDetailActivity.this.activity.getString(cn.drabevex.queue.R.string.store_member_order_archived_list)));
            }
        });
        ViewFindUtils.setOnClickListener(header, cn.drabevex.queue.R.id.store_member_combo_reduce_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreMemberDetailActivity.this.activity.startActivity(new Intent(StoreMemberDetailActivity.this.activity, StoreMemberComboReduceListActivity.class).putExtra("uid", StoreMemberDetailActivity.this.uid));
            }
        });
        ViewFindUtils.setOnClickListener(header, cn.drabevex.queue.R.id.store_member_info_update, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreMemberDetailActivity.this.activity.startActivity(new Intent(StoreMemberDetailActivity.this.activity, StoreMemberUpdateActivity.class).putExtra("uid", StoreMemberDetailActivity.this.uid));
            }
        });
        // The current isInBlockList decides the path: 1 confirms and calls storeBlockDel, and
        // anything else confirms and calls storeBlockAdd. On success the dialog is dismissed, the
        // server message is toasted, and the member is reloaded so that the button picks up the
        // new state. On failure the dialog is dismissed and the error message is toasted; the
        // state is not reloaded.
        ViewFindUtils.setOnClickListener(header, cn.drabevex.queue.R.id.store_member_block_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isInBlockList == 1){
                    // The uid is formatted into the confirmation text, so the string resource is
                    // expected to hold a format placeholder for it.
                    EasyAlertDialogFragment.newInstance().center(true).title(R.string.dialog_notice).content(String.format(StoreMemberDetailActivity.this.activity.getString(cn.drabevex.queue.R.string.store_block_list_block_del_tips), uid)).positiveButton(cn.drabevex.queue.R.string.store_block_list_block_del, new EasyAlertDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(StoreMemberDetailActivity.this.activity);
                            StoreHttpClient.storeBlockDel(StoreMemberDetailActivity.this.activity, StoreUtils.getStoreId(StoreMemberDetailActivity.this.activity), StoreMemberDetailActivity.this.uid).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                @Override
                                public void accept(EasyBaseEvent easyBaseEvent) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(StoreMemberDetailActivity.this.activity);
                                    ToastUtils.show(StoreMemberDetailActivity.this.activity, easyBaseEvent.message);
                                    // The overlay shown here is hidden again at the top of
                                    // onEventMainThread when the reload finishes, whether it
                                    // succeeds or fails.
                                    StoreMemberDetailActivity.this.mLoadingLayout.showLoadingText("");
                                    StoreMemberDetailActivity.this.onRefresh();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(StoreMemberDetailActivity.this.activity);
                                    ToastUtils.show(StoreMemberDetailActivity.this.activity, throwable.getMessage());
                                }
                            });
                        }
                    }).negativeButton(R.string.dialog_cancel, null).show(StoreMemberDetailActivity.this.activity);
                }else{
                    EasyAlertDialogFragment.newInstance().center(true).title(R.string.dialog_notice).content(String.format(StoreMemberDetailActivity.this.activity.getString(cn.drabevex.queue.R.string.store_block_list_block_add_tips), uid)).positiveButton(cn.drabevex.queue.R.string.store_block_list_block_add, new EasyAlertDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(StoreMemberDetailActivity.this.activity);
                            StoreHttpClient.storeBlockAdd(StoreMemberDetailActivity.this.activity, StoreUtils.getStoreId(StoreMemberDetailActivity.this.activity), StoreMemberDetailActivity.this.uid).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                @Override
                                public void accept(EasyBaseEvent easyBaseEvent) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(StoreMemberDetailActivity.this.activity);
                                    ToastUtils.show(StoreMemberDetailActivity.this.activity, easyBaseEvent.message);
                                    StoreMemberDetailActivity.this.mLoadingLayout.showLoadingText("");
                                    StoreMemberDetailActivity.this.onRefresh();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(StoreMemberDetailActivity.this.activity);
                                    ToastUtils.show(StoreMemberDetailActivity.this.activity, throwable.getMessage());
                                }
                            });
                        }
                    }).negativeButton(R.string.dialog_cancel, null).show(StoreMemberDetailActivity.this.activity);
                }
            }
        });
        // The transfer screen receives the uid under "fromuid", not "uid", and is started for a
        // result so that onActivityResult can react to it.
        ViewFindUtils.setOnClickListener(header, cn.drabevex.queue.R.id.store_member_account_transfer, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreMemberDetailActivity.this.activity.startActivityForResult(new Intent(StoreMemberDetailActivity.this.activity, StoreMemberAccountTransferActivity.class).putExtra("fromuid", StoreMemberDetailActivity.this.uid), REQUEST_CODE_ACCOUNT_TRANSFER);
            }
        });
        // Added only after every listener has been set on the header's views.
        mAdapter.addHeaderView(header);
    }

    @Override
    public void onInitData() {
        super.onInitData();
        // On the first resume it only shows the loading overlay; the request starts in onResume.
        // The order rows call it again after an archive or restore: then it reloads.
        mLoadingLayout.showLoadingText("");
        // disposable is only ever assigned in onRefresh, so either condition means a request has
        // already been made at least once.
        if (member != null || disposable != null) onRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mRefreshLayout stays null when onCreate finished early on a bad uid, so this check keeps
        // onRefresh from running on a closing screen.
        if (!ActivityUtils.isDestroyed(this.activity) && mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    protected Disposable disposable;
    public void onRefresh() {
        // Disposing the earlier subscription means only the newest request can reach
        // onEventMainThread. Without it, a slow older response could overwrite a newer one.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // The request asks for the extra data and parses the response body into a StoreMember.
        disposable = StoreMemberHttpClient.storeMemberDetail(this.activity, StoreUtils.getStoreId(this.activity), uid).observeToEasyObject(StoreMember.class).subscribe(new Consumer<EasyObjectEvent<StoreMember>>() {
            @Override
            public void accept(EasyObjectEvent<StoreMember> storeMemberEasyObjectEvent) throws Throwable {
                StoreMemberDetailActivity.this.onEventMainThread(storeMemberEasyObjectEvent);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // A failure is turned into an event with code -1, the error message and no data.
                // It then takes the same path as a server reply, ending at the toast for a null
                // member.
                StoreMemberDetailActivity.this.onEventMainThread(new EasyObjectEvent<>(-1, throwable.getMessage(), null));
            }
        });
    }

    /**
     * Handles both outcomes of onRefresh, in the order: hide indicators, check that the screen and
     * user are still valid, fill the header, then fill the extra-based state and the list.
     */
    public void onEventMainThread(EasyObjectEvent<StoreMember> event) {
        // All loaders are dismissed before any early return, so no spinner is left showing on a
        // destroyed or closing screen.
        mLoadingLayout.hide();
        mRefreshLayout.setRefreshing(false);
        LoadingDialogFragment.dismissCurrent(this.activity);
        if (ActivityUtils.isDestroyed(this.activity)) {
            return;
        }
        // When no user is logged in, the screen closes instead of showing member data.
        if(UserBaseUtils.getCurUser(this.activity, false) == null){
            this.finish();
            return;
        }
        // Assigned before the null check, so a failed load clears the member stored by an earlier
        // load while the header keeps its old text.
        this.member = event.data;
        // a failed request carries no member
        if (this.member == null) {
            ToastUtils.show(this.activity, event.message);
            return;
        }
        ViewFindUtils.setImageUrl(this.header, cn.drabevex.queue.R.id.store_member_avatar, StoreMemberDetailActivity.this.activity, member.getAvatar(), R.drawable.avatar_default, true, false, false, 0);
        ViewFindUtils.setText(this.header, cn.drabevex.queue.R.id.store_member_nick_name, TextUtils.isEmpty(this.member.getNickName())?this.activity.getString(cn.drabevex.queue.R.string.store_member_no_nickname): this.member.getNickName());
        // The member type picks both a string and a drawable named "user_type_" plus the type; for
        // example, type 3 looks up user_type_3. The user_type_10 resources are passed as the
        // defaults.
        ViewFindUtils.setText(this.header, cn.drabevex.queue.R.id.store_member_user_type, ResourceUtils.getStringId(this.activity, "user_type_"+ member.getMemberType(), R.string.user_type_10));
        ViewFindUtils.setVisible(header, cn.drabevex.queue.R.id.store_member_user_type,true);
        ViewFindUtils.setBackgroundRes(header, cn.drabevex.queue.R.id.store_member_user_type, ResourceUtils.getDrawableId(this.activity, "user_type_"+ member.getMemberType(), R.drawable.user_type_10));
        ViewFindUtils.setTextColorRes(header, cn.drabevex.queue.R.id.store_member_user_type, R.color.white);
        // The badge is marked selected only when the shown member's id equals the logged-in user's
        // id.
        ViewFindUtils.setSelected(this.header, cn.drabevex.queue.R.id.store_member_user_type, TextUtils.equals(this.member.getUserId(), UserBaseUtils.getCurUser(this.activity).getUserId()));
        ViewFindUtils.setText(this.header, cn.drabevex.queue.R.id.store_member_uid, this.member.getUserId());
        ViewFindUtils.setText(this.header, cn.drabevex.queue.R.id.store_member_phone, TextUtils.isEmpty(this.member.getPhone())?this.activity.getString(cn.drabevex.queue.R.string.store_member_no_phone): this.member.getPhone());
        ViewFindUtils.setText(this.header, cn.drabevex.queue.R.id.store_member_create_at, this.member.getCreateAt());
        ViewFindUtils.setText(this.header, cn.drabevex.queue.R.id.store_member_gender, this.member.getGenderDesc());
        ViewFindUtils.setText(this.header, cn.drabevex.queue.R.id.store_member_birthday, this.member.getBirthday());
        ViewFindUtils.setText(this.header, cn.drabevex.queue.R.id.store_member_remark, this.member.getRemark());
        // Everything below needs the extra to be a JsonObject. If it is not, the block state, the
        // balance and the list keep the values from the last load that had one.
        if(event.extra instanceof JsonObject){
            JsonObject extra = (JsonObject) event.extra;
            this.isInBlockList = GsonUtils.get(extra, "isInBlockList", 0);
            if(this.isInBlockList == 1){
                ViewFindUtils.setImageResource(this.header, cn.drabevex.queue.R.id.store_member_block_add_logo, cn.drabevex.queue.R.drawable.member_block_del);
                ViewFindUtils.setText(this.header, cn.drabevex.queue.R.id.store_member_block_add_text, cn.drabevex.queue.R.string.store_member_block_del);
            }else{
                ViewFindUtils.setImageResource(this.header, cn.drabevex.queue.R.id.store_member_block_add_logo, cn.drabevex.queue.R.drawable.member_block_add);
                ViewFindUtils.setText(this.header, cn.drabevex.queue.R.id.store_member_block_add_text, cn.drabevex.queue.R.string.store_member_block_add);
            }

            // Defaults to 0.0 when the key is absent. Double-to-string concatenation gives for
            // example "￥12.5" for 12.5 and "￥100.0" for 100; multiplying by 1.0 leaves the value
            // unchanged.
            double rechargeMoneyLeft = GsonUtils.get(extra, "rechargeMoneyLeft", 0.0);
            ViewFindUtils.setText(this.header, cn.drabevex.queue.R.id.store_member_recharge_money_left, "￥"+(rechargeMoneyLeft * 1.0));
            String storeName = StoreUtils.getStoreName(this.activity);
            // The store name is appended in full-width parentheses only when it is non-empty.
            if(!TextUtils.isEmpty(storeName)){
                ViewFindUtils.append(this.header, cn.drabevex.queue.R.id.store_member_recharge_money_left, "（"+storeName+"）");
            }

            // Starts as an empty list, so the adapter gets an empty list rather than null when
            // "orderList" is missing or has no items.
            ArrayList<StoreMemberOrder> list = new ArrayList<>();
            JsonArray jsonArray = GsonUtils.getJsonArray(extra, "orderList");
            if(jsonArray != null && jsonArray.size() > 0){
                list = GsonUtils.fromJsonArray(jsonArray, StoreMemberOrder.class);
            }
            // Gives the adapter the response code and message with page number 1, and a click
            // listener that reloads through onRefresh.
            mAdapter.setPageItems(this.activity, null, mRefreshLayout, mRecyclerView, event.code, event.message, list, 1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreMemberDetailActivity.this.onRefresh();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen closes only when the transfer screen returns RESULT_OK for this request code;
        // a cancelled or other result leaves it open.
        if(requestCode == REQUEST_CODE_ACCOUNT_TRANSFER && resultCode == RESULT_OK){
            this.activity.finish();
        }
    }
}
