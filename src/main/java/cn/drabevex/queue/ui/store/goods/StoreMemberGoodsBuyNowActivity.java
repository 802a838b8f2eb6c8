/*
 * Lists a store's member goods for buying. It reuses the list, paging and refresh machinery of the
 * parent manage screen, but uses its own row layout and its own click routing. onCreate reads the
 * member uid and rechargeMoneyLeft from the launching intent. Tapping a row opens order creation
 * directly, or opens member management first for combo and recharge goods when no member is known.
 * onRefresh and onLoad fetch pages through the shared inherited disposable. Results and failures
 * both go to onEventMainThread, together with the page number they belong to.
 */
package cn.drabevex.queue.ui.store.goods;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.member.StoreMemberManageActivity;
import cn.drabevex.queue.ui.store.order.StoreMemberOrderAddActivity;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;

public class StoreMemberGoodsBuyNowActivity extends StoreMemberGoodsManageActivity {
    /**
     * Member id from the intent, defaulting to an empty string. It counts as a known member only
     * when it parses to a positive integer, as checked in the click handler and in onInitData.
     */
    protected String uid;
    /**
     * Read from the launching intent, defaulting to an empty string when the extra is absent.
     */
    protected String rechargeMoneyLeft;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.uid = BundleUtils.getExtra(getIntent(), "uid", "");
        this.rechargeMoneyLeft = BundleUtils.getExtra(getIntent(), "rechargeMoneyLeft", "");
    }
    
    @Override
    public CommonAdapter<StoreMemberGoods> newCommonAdapter() {
        // Every row uses the buy item layout. A null item leaves the row's views untouched,
        // because convert does nothing for it.
        return new CommonAdapter<StoreMemberGoods>(activity, R.layout.store_member_goods_buy_item) {
            @Override
            public void convert(ViewHolder holder, StoreMemberGoods item, int position) {
                if (item != null) {
                    holder.setImageUrl(R.id.store_member_goods_buy_item_logo, activity, item.getGoodsLogoSmall(), cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                    holder.setText(R.id.store_member_goods_buy_item_goods_name, item.getGoodsName());
                    // States 0 and 2 append a bracketed state label after the name, and any other
                    // state shows the name alone. For example, state 2 shows the name followed by
                    // the state_2 text in brackets.
                    if (item.getState() == 0) {
                        holder.append(R.id.store_member_goods_buy_item_goods_name, "(" + activity.getString(R.string.store_member_goods_state_0) + ")");
                    } else if (item.getState() == 2) {
                        holder.append(R.id.store_member_goods_buy_item_goods_name, "(" + activity.getString(R.string.store_member_goods_state_2) + ")");
                    }
                    holder.setText(R.id.store_member_goods_buy_item_goods_type_name, item.getGoodsTypeName());
                    // Combo or single goods with needVerify 1 show the need_verify_1 label, and
                    // normal goods with needVerify 0 show need_verify_0. Every other pairing hides
                    // and clears the label, so a recycled row never keeps the previous item's
                    // text.
                    if (item.getNeedVerify() == 1 && TextUtils.equals(item.getGoodsType(), "combo")) {
                        holder.setVisible(R.id.store_member_goods_buy_item_need_verify, true);
                        holder.setText(R.id.store_member_goods_buy_item_need_verify, activity.getString(R.string.store_member_goods_need_verify_1));
                    } else if (item.getNeedVerify() == 1 && TextUtils.equals(item.getGoodsType(), "single")) {
                        holder.setVisible(R.id.store_member_goods_buy_item_need_verify, true);
                        holder.setText(R.id.store_member_goods_buy_item_need_verify, activity.getString(R.string.store_member_goods_need_verify_1));
                    } else if (item.getNeedVerify() == 0 && TextUtils.equals(item.getGoodsType(), "normal")) {
                        holder.setVisible(R.id.store_member_goods_buy_item_need_verify, true);
                        holder.setText(R.id.store_member_goods_buy_item_need_verify, activity.getString(R.string.store_member_goods_need_verify_0));
                    } else {
                        holder.setVisible(R.id.store_member_goods_buy_item_need_verify, false);
                        holder.setText(R.id.store_member_goods_buy_item_need_verify, "");
                    }
                    // The validity line appears only for combo goods with a non-empty
                    // comboValidUnit. It is the unit description followed by the validity string;
                    // otherwise it is hidden and cleared.
                    if (!TextUtils.isEmpty(item.getComboValidUnit()) && TextUtils.equals(item.getGoodsType(), "combo")) {
                        holder.setVisible(R.id.store_member_goods_buy_item_combo_valid_unit_desc, true);
                        holder.setText(R.id.store_member_goods_buy_item_combo_valid_unit_desc, item.getComboValidUnitDesc() + activity.getString(R.string.store_member_goods_validity));
                    } else {
                        holder.setVisible(R.id.store_member_goods_buy_item_combo_valid_unit_desc, false);
                        holder.setText(R.id.store_member_goods_buy_item_combo_valid_unit_desc, "");
                    }
                    holder.setText(R.id.store_member_goods_buy_item_sale_price, "￥" + item.getSalePrice());
                    // The original price shows only when it is positive and differs from the sale
                    // price. With sale 80 and original 100, a struck "￥100" appears; with sale 100
                    // and original 100, the field is emptied.
                    if (item.getSalePrice() != item.getOriginalPrice() && item.getOriginalPrice() > 0) {
                        holder.setText(R.id.store_member_goods_buy_item_original_price, "￥" + item.getOriginalPrice());
                        TextView originalPriceView = holder.getView(R.id.store_member_goods_buy_item_original_price);
                        // OR-ing the strike flag into the existing paint flags keeps whatever
                        // flags the view already had.
                        originalPriceView.getPaint().setFlags(originalPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.setText(R.id.store_member_goods_buy_item_original_price, "");
                    }
                    holder.setText(R.id.store_member_goods_buy_item_desc, item.getGoodsDesc());
                    
                    // A new listener is set on every bind, so the click always uses the item now
                    // bound to this row.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        // Routing examples: uid "15" with any goods opens the order screen. uid ""
                        // with combo goods opens member management, while uid "" with normal goods
                        // still opens the order screen.
                        @Override
                        public void onClick(View view) {
                            // With a known member, or for goods that need no member, go straight to the order
                            if (!TextUtils.isEmpty(StoreMemberGoodsBuyNowActivity.this.uid) && Integer.parseInt(StoreMemberGoodsBuyNowActivity.this.uid) > 0 || (!TextUtils.equals(item.getGoodsType(), "combo") && !TextUtils.equals(item.getGoodsType(), "recharge"))) {
                                // The order screen gets the member uid, the whole goods object as
                                // JSON and its goodsId.
                                activity.startActivity(new Intent(activity, StoreMemberOrderAddActivity.class)
                                        .putExtra("uid", StoreMemberGoodsBuyNowActivity.this.uid)
                                        .putExtra("goods", GsonUtils.toJson(item))
                                        .putExtra("goodsId", item.getGoodsId()));
                            } else {
                                // Member management is opened with type "goods" and the same goods
                                // JSON and goodsId, so the chosen goods travel along with that
                                // screen.
                                activity.startActivity(new Intent(activity, StoreMemberManageActivity.class)
                                        .putExtra("type", "goods")
                                        .putExtra("goods", GsonUtils.toJson(item))
                                        .putExtra("goodsId", item.getGoodsId()));
                            }
                        }
                    });
                }
            }
        };
    }
    
    @Override
    public void onInitData() {
        if (!TextUtils.isEmpty(uid) && Integer.parseInt(uid) > 0) {
            mTitleBar.setTitle(R.string.store_member_goods_buy);
        } else {
            mTitleBar.setTitle(R.string.store_member_goods_buy);
        }
        // The inherited add-goods layout is hidden on this screen.
        ViewFindUtils.setVisible(view, R.id.store_member_goods_manage_add_layout, false);
    }
    
    @Override
    public void onRefresh() {
        // Stops before any request or view update once the activity has been destroyed.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        
        // Disposing any request still in flight keeps an older response from arriving after this
        // one and overwriting the list.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // A refresh always asks for page 1 of the current store's goods, using the adapter's page
        // size.
        disposable = StoreMemberGoodsHttpClient.goodsList(activity, StoreUtils.getStoreId(activity), mAdapter.getPageSize(), 1)
                .observeToEasyList(StoreMemberGoods.class)
                .subscribe(new Consumer<EasyListEvent<StoreMemberGoods>>() {
                    @Override
                    public void accept(EasyListEvent<StoreMemberGoods> event) throws Throwable {
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // Failures become an EasyListEvent with code -1, the throwable's message
                        // and an empty list, so one handler covers both outcomes.
                        onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<StoreMemberGoods>(), null), 1);
                    }
                });
    }
    
    @Override
    public void onLoad() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Loading asks for the page after the adapter's current one; for example, when getPage
        // returns 2, page 3 is requested.
        disposable = StoreMemberGoodsHttpClient.goodsList(activity, StoreUtils.getStoreId(activity), mAdapter.getPageSize(), mAdapter.getPage() + 1)
                .observeToEasyList(StoreMemberGoods.class)
                .subscribe(new Consumer<EasyListEvent<StoreMemberGoods>>() {
                    @Override
                    public void accept(EasyListEvent<StoreMemberGoods> event) throws Throwable {
                        // The page number is read from the adapter again when the result arrives,
                        // so it matches the request only if the adapter page has not changed in
                        // between.
                        onEventMainThread(event, mAdapter.getPage() + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<StoreMemberGoods>(), null), mAdapter.getPage() + 1);
                    }
                });
    }
}
