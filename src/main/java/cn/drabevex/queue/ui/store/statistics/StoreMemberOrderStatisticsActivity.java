/*
 * Shows a store's member-order statistics for one reporting period and lets the user open order,
 * import and reduce lists filtered to match. The period arrives as the "dayType" intent extra.
 * onInitData builds a fixed row of period tabs and selects the tab whose tag matches. Selecting a
 * tab stores its tag in dayType and calls onRefresh. onRefresh requests statistics for the store
 * id from StoreUtils and that dayType, then writes totals, percentage shares and a per-goods
 * breakdown into the layout. Each drill-down click passes the current dayType and a filter set to
 * a detail screen, so the detail list covers the period on screen.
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
import cn.drabevex.queue.ui.store.order.StoreMemberOrderImportListActivity;
import cn.drabevex.queue.ui.store.order.StoreMemberOrderListActivity;
import cn.drabevex.queue.ui.store.reduce.StoreMemberComboReduceListActivity;
import cn.drabevex.queue.ui.util.BigDecimalUtils;
import cn.drabevex.queue.ui.util.PercentFixUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Acts as its own tab listener, so every tab change reaches onRefresh through onTabSelected.
 */
public class StoreMemberOrderStatisticsActivity extends EasyActivity implements TabLayout.OnTabSelectedListener {
    protected TitleBar mTitleBar;
    protected RefreshLayout mRefreshLayout;
    protected TabLayout mTabLayout;
    /**
     * The period tag sent with the statistics request and with every drill-down intent. It starts
     * as the intent extra and is replaced by the tab tag each time a tab is selected.
     */
    protected String dayType;
    /**
     * Index of the tab matching dayType. It defaults to 0, the "curDay" tab, when no tag matches.
     */
    protected int selected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives "", which equals no tab tag. initTab then keeps selected at 0, and
        // onTabSelected later replaces dayType with "curDay".
        dayType = BundleUtils.getExtra(getIntent(), "dayType", "");
        setContentView(R.layout.store_member_order_statistics_activity);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_member_order_statistics);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        // The pull gesture is off, so the spinner appears only when onRefresh turns it on and
        // disappears only when the matching response or error clears it.
        mRefreshLayout.setRefreshEnabled(false);
        mTabLayout = ViewFindUtils.findView(view, R.id.store_member_order_statistics_tablayout);

        // The order-count total and the paid-amount total both open the unfiltered member order
        // list. They pass noImport "1" like every other order-list click.
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_order_qty_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreOrderList(activity.getString(R.string.store_member_order), "", "", "", "1");
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_order_pay_price_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreOrderList(activity.getString(R.string.store_member_order), "", "", "", "1");
            }
        });

        // The import list is the only target that gets payType "IMPORT", and it leaves noImport
        // empty.
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_order_import_qty_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreOrderImportList(activity.getString(R.string.store_member_order_import_list), "", "", "IMPORT", "");
            }
        });

        // Each goods-type row passes goodsType "combo", "single", "normal" or "recharge". The
        // title is the order title plus "-" plus the row label, and these four rows match the four
        // percent views that onRefresh fills as one group.
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_order_type_combo_qty_percent_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreOrderList(activity.getString(R.string.store_member_order) + "-" + activity.getString(R.string.store_member_order_statistics_total_order_type_combo), "combo", "", "", "1");
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_order_type_single_qty_percent_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreOrderList(activity.getString(R.string.store_member_order) + "-" + activity.getString(R.string.store_member_order_statistics_total_order_type_single), "single", "", "", "1");
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_order_type_normal_qty_percent_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreOrderList(activity.getString(R.string.store_member_order) + "-" + activity.getString(R.string.store_member_order_statistics_total_order_type_normal), "normal", "", "", "1");
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_order_type_recharge_qty_percent_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreOrderList(activity.getString(R.string.store_member_order) + "-" + activity.getString(R.string.store_member_order_statistics_total_order_type_recharge), "recharge", "", "", "1");
            }
        });

        // The payment rows filter by payType only: "WXPAY", "OFFLINE", "OFFLINE_WXPAY" and
        // "OFFLINE_ALIPAY". goodsType stays empty, and these four rows match the payment percent
        // group.
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_order_pay_wxpay_qty_percent_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreOrderList(activity.getString(R.string.store_member_order) + "-" + activity.getString(R.string.store_member_order_statistics_total_order_pay_wxpay), "", "", "WXPAY", "1");
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_order_pay_offline_qty_percent_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreOrderList(activity.getString(R.string.store_member_order) + "-" + activity.getString(R.string.store_member_order_statistics_total_order_pay_offline), "", "", "OFFLINE", "1");
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_order_pay_offline_wxpay_qty_percent_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreOrderList(activity.getString(R.string.store_member_order) + "-" + activity.getString(R.string.store_member_order_statistics_total_order_pay_offline_wxpay), "", "", "OFFLINE_WXPAY", "1");
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_order_pay_offline_alipay_qty_percent_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreOrderList(activity.getString(R.string.store_member_order) + "-" + activity.getString(R.string.store_member_order_statistics_total_order_pay_offline_alipay), "", "", "OFFLINE_ALIPAY", "1");
            }
        });

        // The reduce-times, reduce-money and real-money totals all open the same unfiltered reduce
        // list, with empty goodsType, payType and noImport.
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_reduce_times_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreMemberOrderReduceList(activity.getString(R.string.store_member_order_reduce_list_1), "", "", "", "");
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_reduce_money_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreMemberOrderReduceList(activity.getString(R.string.store_member_order_reduce_list_1), "", "", "", "");
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_reduce_real_money_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreMemberOrderReduceList(activity.getString(R.string.store_member_order_reduce_list_1), "", "", "", "");
            }
        });

        // Only combo and single reduce types have drill-downs, matching the two-view reduce
        // percent group filled in onRefresh.
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_reduce_type_combo_times_percent_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreMemberOrderReduceList(activity.getString(R.string.store_member_order_reduce_list_1) + "-" + activity.getString(R.string.store_member_order_statistics_total_order_type_combo), "combo", "", "", "");
            }
        });

        // This listener is bound to the single-type percent view, the same id whose tag and text
        // onRefresh writes, rather than to a separate "_layout" id like the combo row above.
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_statistics_total_reduce_type_single_times_percent, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindStoreMemberOrderReduceList(activity.getString(R.string.store_member_order_reduce_list_1) + "-" + activity.getString(R.string.store_member_order_statistics_total_order_type_single), "single", "", "", "");
            }
        });

    }

    /**
     * Builds the period tabs only when none exist, so repeated calls neither duplicate tabs nor
     * re-add this listener. Returns true only on the call that built them.
     */
    public boolean initTab() {
        if (mTabLayout != null && mTabLayout.getTabCount() <= 0) {
            // Clearing listeners and tabs here runs only on an empty layout. It still leaves the
            // strip with exactly the eleven tabs below and a single listener.
            mTabLayout.clearOnTabSelectedListeners();
            mTabLayout.removeAllTabs();
            // TabLayout selects the first tab added on its own. Because this activity is
            // registered as a listener only after all tabs exist, building the tabs triggers no
            // request.
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.call_history_day_type_cur_day).setTag("curDay"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.call_history_day_type_last_day).setTag("lastDay"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.call_history_day_type_last_last_day).setTag("lastLastDay"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.call_history_day_type_cur_week).setTag("curWeek"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.call_history_day_type_last_week).setTag("lastWeek"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.call_history_day_type_cur_month).setTag("curMonth"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.call_history_day_type_last_month).setTag("lastMonth"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.call_history_day_type_cur_year).setTag("curYear"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.call_history_day_type_last_year).setTag("lastYear"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.call_history_day_type_last_last_year).setTag("lastLastYear"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.call_history_day_type_before_last_last_year).setTag("beforeLastLastYear"));
            // Tags are unique strings, so at most one index matches. For example, dayType
            // "curWeek" sets selected to 3.
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                if (TextUtils.equals(mTabLayout.getTabAt(i).getTag().toString(), dayType)) {
                    selected = i;
                }
            }
            // Registered last so only user or code selections made after construction reach
            // onTabSelected.
            mTabLayout.addOnTabSelectedListener(this);
            return true;
        }
        return false;
    }

    @Override
    public void onInitData() {
        // The return value is ignored. On a later call the tabs already exist and selected keeps
        // the index last stored by onTabSelected.
        initTab();
        // If selected differs from the auto-selected first tab, TabLayout reports a selection. If
        // it is the same tab, it reports a reselection, which onTabReselected forwards. Either way
        // exactly one onRefresh follows.
        mTabLayout.selectTab(mTabLayout.getTabAt(selected));
        // Deferred until after layout so the scrollable strip knows tab widths and can bring the
        // selected tab, for example "lastYear" at index 8, into view along with the indicator.
        mTabLayout.post(new Runnable() {
            @Override
            public void run() {
                mTabLayout.setScrollPosition(selected, 0, true);
            }
        });
    }

    /**
     * Loads the statistics for the current dayType and fills every section. Each call issues a new
     * request without cancelling earlier ones, so the callbacks must ignore stale results.
     */
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        // Captures the period this request was made for, so the callbacks can compare it with the
        // period selected when the response arrives.
        final String requestDayType = dayType;
        StoreMemberOrderStatisticsHttpClient.storeStatistics(activity, StoreUtils.getStoreId(activity), dayType)
                .observeToJson().subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject json) throws Throwable {
                        // Example: the user taps "lastDay" and then "curWeek". The "lastDay"
                        // response arrives while dayType is "curWeek", so it is dropped and the
                        // spinner stays on for the newer request. Two requests for the same tag,
                        // as after a reselect, both pass this check.
                        if (!TextUtils.equals(requestDayType, dayType)) {
                            return;
                        }
                        mRefreshLayout.setRefreshing(false);
                        // Only code 0 fills the views, and a missing code reads as -1. Any other
                        // code stops the spinner but leaves the previous period's numbers on
                        // screen.
                        if (GsonUtils.get(json, "code", -1) == 0) {
                            JsonObject result = GsonUtils.getJsonObject(json, "data");
                            // Counts get the order unit string appended and amounts get a "￥"
                            // prefix. Each missing key shows as "0".
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_qty, GsonUtils.get(result, "totalOrderQty", "0") + activity.getString(R.string.store_member_order_statistics_total_order_unit));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_price, "￥" + GsonUtils.get(result, "totalOrderPayPrice", "0"));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_import_qty, GsonUtils.get(result, "totalOrderImportQty", "0") + activity.getString(R.string.store_member_order_statistics_total_order_unit));

                            // The share is multiplied by 100 with scale 0, so 0.25 becomes "25".
                            // The bare number goes into the tag and the same number plus "%" into
                            // the text. Both are set before the group's fix100 call.
                            ViewFindUtils.setTag(view, R.id.store_member_order_statistics_total_order_type_combo_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderComboQtyPercent", "0"), "100", 0));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_type_combo_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderComboQtyPercent", "0"), "100", 0) + "%");
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_type_combo_qty, GsonUtils.get(result, "totalOrderComboQty", "0") + activity.getString(R.string.store_member_order_statistics_total_order_unit));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_type_combo, "￥" + GsonUtils.get(result, "totalOrderComboPayPrice", "0"));

                            ViewFindUtils.setTag(view, R.id.store_member_order_statistics_total_order_type_single_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderSingleQtyPercent", "0"), "100", 0));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_type_single_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderSingleQtyPercent", "0"), "100", 0) + "%");
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_type_single_qty, GsonUtils.get(result, "totalOrderSingleQty", "0") + activity.getString(R.string.store_member_order_statistics_total_order_unit));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_type_single, "￥" + GsonUtils.get(result, "totalOrderSinglePayPrice", "0"));

                            ViewFindUtils.setTag(view, R.id.store_member_order_statistics_total_order_type_normal_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderNormalQtyPercent", "0"), "100", 0));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_type_normal_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderNormalQtyPercent", "0"), "100", 0) + "%");
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_type_normal_qty, GsonUtils.get(result, "totalOrderNormalQty", "0") + activity.getString(R.string.store_member_order_statistics_total_order_unit));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_type_normal, "￥" + GsonUtils.get(result, "totalOrderNormalPayPrice", "0"));

                            ViewFindUtils.setTag(view, R.id.store_member_order_statistics_total_order_type_recharge_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderRechargeQtyPercent", "0"), "100", 0));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_type_recharge_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderRechargeQtyPercent", "0"), "100", 0) + "%");

                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_type_recharge_qty, GsonUtils.get(result, "totalOrderRechargeQty", "0") + activity.getString(R.string.store_member_order_statistics_total_order_unit));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_type_recharge, "￥" + GsonUtils.get(result, "totalOrderRechargePayPrice", "0"));
                            // Called after all four goods-type percent views have their tags and
                            // texts. fix100 gets only these ids and the activity, so it works from
                            // what the views already hold, one group at a time.
                            PercentFixUtils.fix100(activity, R.id.store_member_order_statistics_total_order_type_combo_qty_percent
                                    , R.id.store_member_order_statistics_total_order_type_single_qty_percent
                                    , R.id.store_member_order_statistics_total_order_type_normal_qty_percent
                                    , R.id.store_member_order_statistics_total_order_type_recharge_qty_percent);

                            // Payment shares form a separate percent group from the goods-type
                            // shares, following the same tag-then-text pattern.
                            ViewFindUtils.setTag(view, R.id.store_member_order_statistics_total_order_pay_wxpay_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderWxpayQtyPercent", "0"), "100", 0));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_wxpay_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderWxpayQtyPercent", "0"), "100", 0) + "%");
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_wxpay_qty, GsonUtils.get(result, "totalOrderWxpayQty", "0") + activity.getString(R.string.store_member_order_statistics_total_order_unit));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_wxpay, "￥" + GsonUtils.get(result, "totalOrderWxpayPayPrice", "0"));

                            ViewFindUtils.setTag(view, R.id.store_member_order_statistics_total_order_pay_offline_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderOfflineQtyPercent", "0"), "100", 0));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_offline_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderOfflineQtyPercent", "0"), "100", 0) + "%");
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_offline_qty, GsonUtils.get(result, "totalOrderOfflineQty", "0") + activity.getString(R.string.store_member_order_statistics_total_order_unit));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_offline, "￥" + GsonUtils.get(result, "totalOrderOfflinePayPrice", "0"));

                            ViewFindUtils.setTag(view, R.id.store_member_order_statistics_total_order_pay_offline_wxpay_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderOfflineWxpayQtyPercent", "0"), "100", 0));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_offline_wxpay_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderOfflineWxpayQtyPercent", "0"), "100", 0) + "%");
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_offline_wxpay_qty, GsonUtils.get(result, "totalOrderOfflineWxpayQty", "0") + activity.getString(R.string.store_member_order_statistics_total_order_unit));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_offline_wxpay, "￥" + GsonUtils.get(result, "totalOrderOfflineWxpayPayPrice", "0"));

                            ViewFindUtils.setTag(view, R.id.store_member_order_statistics_total_order_pay_offline_alipay_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderOfflineAlipayQtyPercent", "0"), "100", 0));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_offline_alipay_qty_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalOrderOfflineAlipayQtyPercent", "0"), "100", 0) + "%");
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_offline_alipay_qty, GsonUtils.get(result, "totalOrderOfflineAlipayQty", "0") + activity.getString(R.string.store_member_order_statistics_total_order_unit));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_order_pay_offline_alipay, "￥" + GsonUtils.get(result, "totalOrderOfflineAlipayPayPrice", "0"));

                            // Adjusts the four payment percent views as their own group,
                            // independent of the goods-type group above.
                            PercentFixUtils.fix100(activity, R.id.store_member_order_statistics_total_order_pay_wxpay_qty_percent
                                    , R.id.store_member_order_statistics_total_order_pay_offline_qty_percent
                                    , R.id.store_member_order_statistics_total_order_pay_offline_wxpay_qty_percent
                                    , R.id.store_member_order_statistics_total_order_pay_offline_alipay_qty_percent);

                            // Reduce counts use a different unit string from the order counts
                            // above.
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_reduce_times, GsonUtils.get(result, "totalReduceTimes", "0") + activity.getString(R.string.store_member_order_statistics_total_order_type_unit));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_reduce_money, "￥" + GsonUtils.get(result, "totalReduceReduceMoney", "0"));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_reduce_real_money, "￥" + GsonUtils.get(result, "totalReduceRealMoney", "0"));

                            // The reduce shares follow the same scale-by-100 pattern, but only two
                            // views make up this group.
                            ViewFindUtils.setTag(view, R.id.store_member_order_statistics_total_reduce_type_combo_times_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalReduceComboTimesPercent", "0"), "100", 0));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_reduce_type_combo_times_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalReduceComboTimesPercent", "0"), "100", 0) + "%");
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_reduce_type_combo_times, GsonUtils.get(result, "totalReduceComboTimes", "0") + activity.getString(R.string.store_member_order_statistics_total_order_type_unit));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_reduce_type_combo, "￥" + GsonUtils.get(result, "totalReduceComboReduceMoney", "0"));

                            ViewFindUtils.setTag(view, R.id.store_member_order_statistics_total_reduce_type_single_times_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalReduceSingleTimesPercent", "0"), "100", 0));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_reduce_type_single_times_percent, BigDecimalUtils.mul(GsonUtils.get(result, "totalReduceSingleTimesPercent", "0"), "100", 0) + "%");
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_reduce_type_single_times, GsonUtils.get(result, "totalReduceSingleTimes", "0") + activity.getString(R.string.store_member_order_statistics_total_order_type_unit));
                            ViewFindUtils.setText(view, R.id.store_member_order_statistics_total_reduce_type_single, "￥" + GsonUtils.get(result, "totalReduceSingleReduceMoney", "0"));

                            // The reduce group has just two members, combo and single, matching
                            // the two reduce-type drill-downs in onCreate.
                            PercentFixUtils.fix100(activity, R.id.store_member_order_statistics_total_reduce_type_combo_times_percent
                                    , R.id.store_member_order_statistics_total_reduce_type_single_times_percent);


                            // A missing or empty goods list hides the whole goods section.
                            // Otherwise the section is shown and rebuilt from scratch.
                            JsonArray goodsList = GsonUtils.getJsonArray(result, "goodsList");
                            if (goodsList == null || goodsList.isEmpty()) {
                                ViewFindUtils.setVisible(view, R.id.store_member_order_statistics_total_goods_list_layout, false);
                            } else {
                                ViewFindUtils.setVisible(view, R.id.store_member_order_statistics_total_goods_list_layout, true);
                                LinearLayout layout = ViewFindUtils.findView(view, R.id.store_member_order_statistics_total_goods_list);
                                if (layout != null) {
                                    // Clearing first keeps repeated refreshes from appending a
                                    // second copy of the rows.
                                    layout.removeAllViews();
                                    // handlePercent sums the rounded shares. maxPercent starts at
                                    // -1 so the first item wins even with a share of 0, and
                                    // maxIndex records which row absorbs any shortfall.
                                    int handlePercent = 0;
                                    int maxPercent = -1;
                                    int maxIndex = -1;
                                    for (int i = 0; i < goodsList.size(); i++) {
                                        // The share is scaled by 100 with scale 0 and parsed as an
                                        // int. The same computation is repeated for display in the
                                        // second loop.
                                        int nowPercent = Integer.parseInt(BigDecimalUtils.mul(GsonUtils.get(goodsList.get(i).getAsJsonObject(), "totalCountPercent", "0"), "100", 0));
                                        // The comparison is strict, so when shares tie the
                                        // earliest item keeps the maximum.
                                        if (nowPercent > maxPercent) {
                                            maxPercent = nowPercent;
                                            maxIndex = i;
                                        }
                                        handlePercent += nowPercent;
                                    }
                                    // the largest share takes up the rounding gap so the list adds up to 100%
                                    if (handlePercent < 100) {
                                        // Example: three goods at 0.333 each round to 33, summing
                                        // to 99, so the first item shows 34%. If every share is 0,
                                        // the first item shows 100%. A sum above 100 is left
                                        // unchanged.
                                        maxPercent += (100 - handlePercent);
                                    }
                                    for (int i = 0; i < goodsList.size(); i++) {
                                        JsonObject goods = goodsList.get(i).getAsJsonObject();
                                        // Rows are inflated without a parent and then added to the
                                        // list layout one by one in server order.
                                        View item = LayoutInflater.from(activity).inflate(R.layout.store_member_order_statistics_item, null);
                                        ViewFindUtils.setText(item, R.id.store_member_order_statistics_item_title, GsonUtils.get(goods, "goodsName", ""));
                                        // Only the row with the largest share shows the adjusted
                                        // value. Every other row shows its own scaled share.
                                        if (maxIndex == i) {
                                            ViewFindUtils.setText(item, R.id.store_member_order_statistics_item_count_percent, maxPercent + "%");
                                        } else {
                                            ViewFindUtils.setText(item, R.id.store_member_order_statistics_item_count_percent, BigDecimalUtils.mul(GsonUtils.get(goods, "totalCountPercent", "0"), "100", 0) + "%");
                                        }
                                        // Count and price default to "" here rather than "0", so a
                                        // missing value shows only the unit or the "￥" sign.
                                        ViewFindUtils.setText(item, R.id.store_member_order_statistics_item_count, GsonUtils.get(goods, "totalCount", "") + activity.getString(R.string.store_member_order_statistics_total_order_unit));
                                        ViewFindUtils.setText(item, R.id.store_member_order_statistics_item_price, "￥" + GsonUtils.get(goods, "totalPrice", ""));
                                        ViewFindUtils.setOnClickListener(item, -1, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Each listener captures its own goods object from
                                                // its loop iteration. It opens the order list
                                                // filtered by goodsId, with the goods name appended
                                                // to the title and noImport "1".
                                                bindStoreOrderList(activity.getString(R.string.store_member_order) + "-" + GsonUtils.get(goods, "goodsName", ""), "", GsonUtils.get(goods, "goodsId", ""), "", "1");
                                            }
                                        });
                                        layout.addView(item);
                                    }
                                }

                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // Errors pass through the same stale-period check. A current error stops
                        // the spinner and only logs the message, so the previous numbers stay
                        // visible.
                        if (!TextUtils.equals(requestDayType, dayType)) {
                            return;
                        }
                        mRefreshLayout.setRefreshing(false);
                        LogUtils.e(throwable.getMessage());
                    }
                });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Stores the index so a later onInitData reselects this tab rather than the one from the
        // intent.
        selected = tab.getPosition();
        // Tags set in initTab are strings, so toString yields the period key sent to the server
        // and to drill-down screens.
        dayType = tab.getTag().toString();
        onRefresh();
    }

    /**
     * Nothing is cancelled on leaving a tab. A late response for the old period is filtered by the
     * dayType check in onRefresh.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Tapping the current tab reloads its data. This also makes onInitData's selectTab load
        // data when the target tab is already selected.
        onTabSelected(tab);
    }

    /**
     * All three drill-down methods send the same six extras and differ only in target screen.
     * dayType is read at click time, so the detail screen uses the period currently shown.
     */
    public void bindStoreOrderImportList(String title, String goodsType, String goodsId, String payType, String noImport) {
        activity.startActivity(new Intent(activity, StoreMemberOrderImportListActivity.class)
                .putExtra("title", title)
                .putExtra("dayType", dayType)
                .putExtra("goodsType", goodsType)
                .putExtra("goodsId", goodsId)
                .putExtra("payType", payType)
                .putExtra("noImport", noImport));
    }

    /**
     * Target of the totals, goods-type, payment and per-goods clicks. Those callers pass noImport
     * "1".
     */
    public void bindStoreOrderList(String title, String goodsType, String goodsId, String payType, String noImport) {
        activity.startActivity(new Intent(activity, StoreMemberOrderListActivity.class)
                .putExtra("title", title)
                .putExtra("dayType", dayType)
                .putExtra("goodsType", goodsType)
                .putExtra("goodsId", goodsId)
                .putExtra("payType", payType)
                .putExtra("noImport", noImport));
    }

    /**
     * Target of the reduce clicks, which pass empty payType and noImport and filter at most by
     * goodsType.
     */
    public void bindStoreMemberOrderReduceList(String title, String goodsType, String goodsId, String payType, String noImport) {
        activity.startActivity(new Intent(activity, StoreMemberComboReduceListActivity.class)
                .putExtra("title", title)
                .putExtra("dayType", dayType)
                .putExtra("goodsType", goodsType)
                .putExtra("goodsId", goodsId)
                .putExtra("payType", payType)
                .putExtra("noImport", noImport));
    }
}
