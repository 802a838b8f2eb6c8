/*
 * Shows a store's unused member-order statistics, filtered by renewal state, and opens the
 * matching order list when a total or a goods row is tapped. onCreate reads the filter extras and
 * sets up the headings and tap targets. onInitData builds the tabs. Selecting a tab sets renewed
 * and calls onRefresh, which requests the statistics and hands a current response to
 * onEventMainThread to fill the totals, percentages and per-goods rows. The renewed, expired and
 * archived fields are the shared filter: they go into every request and into every list opened by
 * bindStoreOrderListUnUsed, and subclasses overwrite them after onCreate.
 */
package cn.drabevex.queue.ui.store.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.order.StoreMemberOrderListUnUsedActivity;
import cn.drabevex.queue.ui.util.BigDecimalUtils;
import cn.drabevex.queue.ui.util.PercentFixUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreMemberOrderStatisticsUnusedActivity extends EasyActivity implements TabLayout.OnTabSelectedListener {
    protected TitleBar mTitleBar;
    protected RefreshLayout mRefreshLayout;
    protected TabLayout mTabLayout;
    /**
     * Renewal filter sent with each request and passed to the order list; after a tab is chosen it
     * holds that tab's tag: "", "-1" or "1".
     */
    protected String renewed;
    /**
     * Index of the tab to select; starts at 0, and initTab moves it to the tab whose tag equals
     * renewed.
     */
    protected int selected = 0;
    /**
     * Expiry and archive filters, "-1" unless the intent or a subclass sets them.
     */
    protected String expired;
    protected String archived;
    /**
     * Prefix for the section headings and list titles; the click listeners read this field when
     * tapped, so a value a subclass sets after onCreate is the one used.
     */
    protected String title0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras fall back to "" for renewed, which matches the first tab's tag, and to
        // "-1" for the other two filters.
        renewed = BundleUtils.getExtra(getIntent(), "renewed", "");
        expired = BundleUtils.getExtra(getIntent(), "expired", "-1");
        archived = BundleUtils.getExtra(getIntent(),"archived", "-1");

        setContentView(R.layout.store_member_order_statistics_unused_activity);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_member_order_statistics_unused);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        // Pull-to-refresh is off; the layout only serves as the loading indicator driven by
        // onRefresh.
        mRefreshLayout.setRefreshEnabled(false);
        mTabLayout = ViewFindUtils.findView(view, R.id.store_member_order_statistics_unused_tablayout);
        title0 = getString(R.string.store_member_order_statistics_unused_t0);
        // Each heading string is a format with one placeholder filled with title0, so a subclass
        // can re-run these calls with its own title0.
        ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_recharge_title, String.format(activity.getString(R.string.store_member_order_statistics_unused_total_recharge_title), title0));
        ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_title, String.format(activity.getString(R.string.store_member_order_statistics_unused_total_order_title), title0));
        ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_type_title, String.format(activity.getString(R.string.store_member_order_statistics_unused_total_order_type_title), title0));
        ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_goods_list_title, String.format(activity.getString(R.string.store_member_order_statistics_unused_total_goods_list_title), title0));
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_unused_total_order_type_combo_qty_percent_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the unused order list limited to combo goods; goodsId, payType and
                // noImport stay empty.
                bindStoreOrderListUnUsed(title0+"-"+activity.getString(R.string.store_member_order_statistics_total_order_type_combo), "combo", "", "", "");
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_unused_total_order_type_single_qty_percent_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreOrderListUnUsed(title0+"-"+activity.getString(R.string.store_member_order_statistics_total_order_type_single), "single", "", "", "");
            }
        });
    }

    /**
     * Builds the three renewal tabs only once, when the layout exists and has no tabs, and returns
     * whether it did. The listener is attached only after the tabs are added. Adding the first tab
     * to an empty TabLayout selects it, so an earlier listener would call onTabSelected and start
     * a request before selected is settled.
     */
    public boolean initTab() {
        if (mTabLayout != null && mTabLayout.getTabCount() <= 0) {
            mTabLayout.clearOnTabSelectedListeners();
            mTabLayout.removeAllTabs();
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.store_member_order_statistics_unused_renewed_all).setTag(""));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.store_member_order_statistics_unused_renewed_0).setTag("-1"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.store_member_order_statistics_unused_renewed_1).setTag("1"));
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                // If renewed matches no tag, selected keeps its earlier value, 0 on first use; for
                // example renewed "1" gives selected 2.
                if (TextUtils.equals(mTabLayout.getTabAt(i).getTag().toString(), renewed)) {
                    selected = i;
                }
            }
            mTabLayout.addOnTabSelectedListener(this);
            return true;
        }
        return false;
    }

    @Override
    public void onInitData() {
        initTab();
        // When selected is 0, that tab is already selected by addTab, so TabLayout reports a
        // reselection instead. onTabReselected forwards it, which is how the first load happens in
        // that case; for other indexes onTabSelected fires directly.
        mTabLayout.selectTab(mTabLayout.getTabAt(selected));
        // Deferred with post so the indicator scroll runs after the current pass, once the tabs
        // have been laid out.
        mTabLayout.post(new Runnable() {
            @Override
            public void run() {
                mTabLayout.setScrollPosition(selected, 0, true);
            }
        });
    }

    /**
     * Requests statistics for the current filters and shows the spinner until the matching reply
     * arrives. The renewed value at request time is captured, so a reply that returns after the
     * user switched tabs is dropped. The spinner stays on in that case because the newer request
     * is still pending.
     */
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        final String requestRenewed = renewed;
        StoreMemberOrderStatisticsHttpClient.storeStatisticsUnused(activity, StoreUtils.getStoreId(activity), renewed, expired, archived)
                .observeToJson()
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject data) throws Throwable {
                        if (!TextUtils.equals(requestRenewed, renewed)) {
                            return;
                        }
                        mRefreshLayout.setRefreshing(false);
                        onEventMainThread(data);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Throwable {
                        if (!TextUtils.equals(requestRenewed, renewed)) {
                            return;
                        }
                        mRefreshLayout.setRefreshing(false);
                        // Failures are only logged; the screen keeps the figures of the last
                        // successful load.
                        LogUtils.e(error.getMessage());
                    }
                });
    }

    /**
     * Tapping the current tab again reloads it; this is also the path for the initial selection in
     * onInitData.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        onTabSelected(tab);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab's tag becomes the renewal filter for this request and for any list opened
        // afterwards.
        selected = tab.getPosition();
        renewed = tab.getTag().toString();
        onRefresh();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Fills the screen only from a response whose code is 0; any other code, or a missing code
     * read as -1, leaves the views as they were. Missing fields show as "0".
     */
    public void onEventMainThread(JsonObject data) {
        if (GsonUtils.get(data, "code", -1) == 0) {
            JsonObject resultData = GsonUtils.getJsonObject(data, "data");
            LogUtils.e(GsonUtils.toJson(resultData));
            // Amounts are shown as the server returns them, prefixed with the currency sign.
            ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_recharge_pay_price_left,  "￥"+GsonUtils.get(resultData, "totalRechargePayPriceLeft", "0"));
            ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_recharge_real_money_left,  "￥"+ GsonUtils.get(resultData, "totalRechargeRealMoneyLeft", "0"));
            ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_recharge_give_money_left,  "￥"+ GsonUtils.get(resultData, "totalRechargeGiveMoneyLeft", "0"));

            ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_times_left,  GsonUtils.get(resultData, "totalOrderTimesLeft", "0") + activity.getString(R.string.store_member_order_statistics_total_order_type_unit));
            ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_pay_price_left,  "￥"+ GsonUtils.get(resultData, "totalOrderPayPriceLeft", "0"));
            ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_real_money_left,  "￥"+ GsonUtils.get(resultData, "totalOrderRealMoneyLeft", "0"));


            // Shares arrive as fractions and are shown as whole percentages by multiplying by 100
            // at scale 0, so 0.62 becomes 62. The tag keeps the bare number, while the text adds
            // "%".
            ViewFindUtils.setTag(view, R.id.store_member_order_statistics_unused_total_order_type_combo_qty_percent, BigDecimalUtils.mul(GsonUtils.get(resultData, "totalOrderComboTimesLeftPercent", "0"), "100", 0));
            ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_type_combo_qty_percent,  BigDecimalUtils.mul(GsonUtils.get(resultData, "totalOrderComboTimesLeftPercent", "0"), "100", 0) + "%");
            ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_type_combo_qty, GsonUtils.get(resultData, "totalOrderComboTimesLeft", "0") + activity.getString(R.string.store_member_order_statistics_total_order_type_unit));
            ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_type_combo,  "￥"+ GsonUtils.get(resultData, "totalOrderComboPayPriceLeft", "0"));

            ViewFindUtils.setTag(view, R.id.store_member_order_statistics_unused_total_order_type_single_qty_percent, BigDecimalUtils.mul(GsonUtils.get(resultData, "totalOrderSingleTimesLeftPercent", "0"), "100", 0));
            ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_type_single_qty_percent,  BigDecimalUtils.mul(GsonUtils.get(resultData, "totalOrderSingleTimesLeftPercent", "0"), "100", 0) + "%");
            ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_type_single_qty, GsonUtils.get(resultData, "totalOrderSingleTimesLeft", "0") + activity.getString(R.string.store_member_order_statistics_total_order_type_unit));
            ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_type_single,  "￥"+ GsonUtils.get(resultData, "totalOrderSinglePayPriceLeft", "0"));

            // Both percentage views are handed to PercentFixUtils.fix100 only after their tag and
            // text are set.
            PercentFixUtils.fix100(activity, R.id.store_member_order_statistics_unused_total_order_type_combo_qty_percent, R.id.store_member_order_statistics_unused_total_order_type_single_qty_percent);

            JsonArray goodsList = GsonUtils.getJsonArray(resultData, "goodsList");
            // The goods section is hidden when the list is absent or empty.
            if(goodsList != null && !goodsList.isEmpty()) {
                ViewFindUtils.setVisible(view, R.id.store_member_order_statistics_unused_total_goods_list_layout, true);
                LinearLayout orderGoodsContainer = ViewFindUtils.findView(view, R.id.store_member_order_statistics_unused_total_goods_list);
                if (orderGoodsContainer != null) {
                    // Rows from an earlier load are removed first, so a refresh or tab change does
                    // not append duplicates.
                    orderGoodsContainer.removeAllViews();
                    // The largest share absorbs the rounding shortfall so the percentages add up to 100
                    int selectedPercent = -1;
                    int selectedIndex = -1;
                    int totalPercent = 0;
                    for (int i = 0; i < goodsList.size(); i++) {
                        JsonObject goods = goodsList.get(i).getAsJsonObject();
                        int goodsPercent = Integer.parseInt(BigDecimalUtils.mul(GsonUtils.get(goods, "totalTimesLeftPercent", "0"), "100", 0));
                        // The strict comparison keeps the first of several equal shares. For
                        // example, shares 33, 33 and 33 total 99, so the first row is shown as 34.
                        // When the total is 100 or more, nothing is adjusted.
                        if(goodsPercent > selectedPercent) {
                            selectedPercent = goodsPercent;
                            selectedIndex = i;
                        }
                        totalPercent += goodsPercent;
                    }
                    if(totalPercent < 100) {
                        selectedPercent += 100 - totalPercent;
                    }
                    for (int i = 0; i < goodsList.size(); i++) {
                        JsonObject goods = goodsList.get(i).getAsJsonObject();
                        View goodsView = LayoutInflater.from(activity).inflate(R.layout.store_member_order_statistics_item, null);
                        ViewFindUtils.setText(goodsView, R.id.store_member_order_statistics_item_title, GsonUtils.get(goods, "goodsName", ""));
                        // Only the chosen row shows the adjusted value; the others recompute their
                        // share from the response.
                        if(selectedIndex == i) {
                            ViewFindUtils.setText(goodsView, R.id.store_member_order_statistics_item_count_percent, selectedPercent + "%");
                        }else {
                            ViewFindUtils.setText(goodsView, R.id.store_member_order_statistics_item_count_percent, BigDecimalUtils.mul(GsonUtils.get(goods, "totalTimesLeftPercent", "0"), "100", 0) + "%");
                        }
                        // Count and price default to an empty string here, unlike the totals
                        // above, which default to "0".
                        ViewFindUtils.setText(goodsView, R.id.store_member_order_statistics_item_count, GsonUtils.get(goods, "totalTimesLeft", "") + activity.getString(R.string.store_member_order_statistics_total_order_type_unit));
                        ViewFindUtils.setText(goodsView, R.id.store_member_order_statistics_item_price, "￥" + GsonUtils.get(goods, "totalPrice", ""));
                        ViewFindUtils.setOnClickListener(goodsView, -1, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A goods row opens the list filtered by its goodsId, with
                                // noImport "1" and no goods type. Each listener captures its own
                                // loop's goods object, so every row opens its own goods.
                                bindStoreOrderListUnUsed(title0+"-"+ GsonUtils.get(goods, "goodsName", ""), "", GsonUtils.get(goods, "goodsId", ""), "", "1");
                            }
                        });
                        orderGoodsContainer.addView(goodsView);
                    }
                }
            } else {
                ViewFindUtils.setVisible(view, R.id.store_member_order_statistics_unused_total_goods_list_layout, false);
            }
        }
    }

    /**
     * Opens the unused order list with the screen's current renewed, expired and archived filters
     * plus the caller's title and filters, so the list matches the figures shown. unUsed is always
     * "1".
     */
    public void bindStoreOrderListUnUsed(String title, String goodsType, String goodsId, String payType, String noImport) {
        activity.startActivity(new Intent(activity, StoreMemberOrderListUnUsedActivity.class)
                .putExtra("unUsed", "1")
                .putExtra("renewed", renewed)
                .putExtra("expired", expired)
                .putExtra("archived", archived)
                .putExtra("title", title)
                .putExtra("goodsType", goodsType)
                .putExtra("goodsId", goodsId)
                .putExtra("payType", payType)
                .putExtra("noImport", noImport)
        );
    }
}
