/*
 * Lists a store's member goods in pages, filtered by goods type, and either opens a goods for
 * editing or, when started with choose "1", returns the tapped goods to the caller. onResume
 * fetches page 1 through onRefresh, and scrolling further fetches the next page through onLoad;
 * both pass their response to onEventMainThread, which builds the tabs, keeps the loaded items in
 * list and hands the filtered page to the adapter. Tab selection sets goodsfilter and selected,
 * and filterGoods keeps the items whose goods type equals goodsfilter. A non-empty goodsfilter
 * extra fixes the filter and hides the tabs.
 */
package cn.drabevex.queue.ui.store.goods;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.NetworkUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class StoreMemberGoodsManageActivity extends EasyActivity implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TabLayout.OnTabSelectedListener {
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected TitleBar mTitleBar;
    protected CommonAdapter<StoreMemberGoods> mAdapter;

    protected TabLayout mTabLayout;
    /**
     * Index of the tab that onEventMainThread selects after each response; 0 is the "all" tab, and
     * 1 to 4 follow the tab order built in initTab.
     */
    protected int selected = 0;
    /**
     * The request in flight; onRefresh and onLoad dispose it before starting a new one.
     */
    protected Disposable disposable;
    /**
     * "1" puts the screen in pick mode: a tapped goods is returned to the caller instead of being
     * opened, the title changes and the add button is hidden.
     */
    protected String choose;
    /**
     * Goods type string compared with each item's goods type; empty means every item is shown.
     */
    protected String goodsfilter;
    /**
     * Null until the first response reaches onEventMainThread.
     */
    protected List<StoreMemberGoods> list;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras fall back to an empty string when absent, so the later TextUtils checks
        // treat a missing extra as no filter and not pick mode.
        choose = BundleUtils.getExtra(getIntent(), "choose", "");
        goodsfilter = BundleUtils.getExtra(getIntent(), "goodsfilter", "");
        setContentView(R.layout.store_member_goods_manage_activity);
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        mTabLayout = ViewFindUtils.findView(view, R.id.store_member_goods_manage_tablayout);
        // A filter passed in by the caller is fixed: the tabs are hidden so it can't be changed,
        // and selected points at the tab whose tag equals the filter, so selecting that tab after
        // a load sets the same goodsfilter again.
        if (!TextUtils.isEmpty(goodsfilter)) {
            mTabLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(goodsfilter) && TextUtils.equals(goodsfilter, "combo")) {
                selected = 1;
            } else if (!TextUtils.isEmpty(goodsfilter) && TextUtils.equals(goodsfilter, "single")) {
                selected = 2;
            } else if (!TextUtils.isEmpty(goodsfilter) && TextUtils.equals(goodsfilter, "normal")) {
                selected = 3;
            } else if (!TextUtils.isEmpty(goodsfilter) && TextUtils.equals(goodsfilter, "recharge")) {
                selected = 4;
            } else {
                selected = 0;
            }
        }

        mAdapter = newCommonAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        // The load listener watches the recycler view, and onLoad fetches the page after the
        // adapter's current one.
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);

        ViewFindUtils.setOnClickListener(view, R.id.store_member_goods_manage_add_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<CharSequence> list = new ArrayList<>();
                list.add(activity.getString(R.string.store_member_goods_type_combo));
                list.add(activity.getString(R.string.store_member_goods_type_single));
                list.add(activity.getString(R.string.store_member_goods_type_normal));
                list.add(activity.getString(R.string.store_member_goods_type_recharge));
                // The dialog items are listed in the same order as the goodsType values below, so
                // the tapped index picks the type passed to the add screen.
                EasyAlertDialogFragment.newInstance().center(true).title(R.string.store_member_goods_add).items(list, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                        // which runs 0 to 3 over combo, single, normal and recharge; any other
                        // value starts nothing.
                        if (which == 0) {
                            activity.startActivity(new Intent(activity, StoreMemberGoodsAddActivity.class).putExtra("goodsType", "combo"));
                        }
                        if (which == 1) {
                            activity.startActivity(new Intent(activity, StoreMemberGoodsAddActivity.class).putExtra("goodsType", "single"));
                        }
                        if (which == 2) {
                            activity.startActivity(new Intent(activity, StoreMemberGoodsAddActivity.class).putExtra("goodsType", "normal"));
                        }
                        if (which == 3) {
                            activity.startActivity(new Intent(activity, StoreMemberGoodsAddActivity.class).putExtra("goodsType", "recharge"));
                        }
                    }
                }).show(activity);
            }
        });
    }

    public CommonAdapter<StoreMemberGoods> newCommonAdapter() {
        // Each row shows logo, name with state, type name, verify label, combo validity and
        // prices; a row click either returns or edits the goods depending on choose.
        return new CommonAdapter<StoreMemberGoods>(activity, R.layout.store_member_goods_manage_item) {
            @Override
            public void convert(ViewHolder holder, final StoreMemberGoods item, int position) {
                if (item != null) {
                    holder.setImageUrl(R.id.store_member_goods_manage_item_logo, activity, item.getGoodsLogoSmall(), cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                    holder.setText(R.id.store_member_goods_manage_item_goods_name, item.getGoodsName());
                    // States 0 and 2 append their label in brackets after the name; any other
                    // state shows the bare name.
                    if (item.getState() == 0) {
                        holder.append(R.id.store_member_goods_manage_item_goods_name, "(" + activity.getString(R.string.store_member_goods_state_0) + ")");
                    } else if (item.getState() == 2) {
                        holder.append(R.id.store_member_goods_manage_item_goods_name, "(" + activity.getString(R.string.store_member_goods_state_2) + ")");
                    }
                    holder.setText(R.id.store_member_goods_manage_item_goods_type_name, item.getGoodsTypeName());
                    // A verify label appears for combo or single goods with needVerify 1, and for
                    // normal goods with needVerify 0; these two cases use different texts.
                    if (item.getNeedVerify() == 1 && TextUtils.equals(item.getGoodsType(), "combo")) {
                        holder.setVisible(R.id.store_member_goods_manage_item_need_verify, true);
                        holder.setText(R.id.store_member_goods_manage_item_need_verify, activity.getString(R.string.store_member_goods_need_verify_1));
                    } else if (item.getNeedVerify() == 1 && TextUtils.equals(item.getGoodsType(), "single")) {
                        holder.setVisible(R.id.store_member_goods_manage_item_need_verify, true);
                        holder.setText(R.id.store_member_goods_manage_item_need_verify, activity.getString(R.string.store_member_goods_need_verify_1));
                    } else if (item.getNeedVerify() == 0 && TextUtils.equals(item.getGoodsType(), "normal")) {
                        holder.setVisible(R.id.store_member_goods_manage_item_need_verify, true);
                        holder.setText(R.id.store_member_goods_manage_item_need_verify, activity.getString(R.string.store_member_goods_need_verify_0));
                    } else {
                        holder.setVisible(R.id.store_member_goods_manage_item_need_verify, false);
                        holder.setText(R.id.store_member_goods_manage_item_need_verify, "");
                    }

                    // Only combo goods with a non-empty valid unit show the validity text, built
                    // from the unit description followed by the validity string.
                    if (!TextUtils.isEmpty(item.getComboValidUnit()) && TextUtils.equals(item.getGoodsType(), "combo")) {
                        holder.setVisible(R.id.store_member_goods_manage_item_combo_valid_unit_desc, true);
                        holder.setText(R.id.store_member_goods_manage_item_combo_valid_unit_desc, item.getComboValidUnitDesc() + activity.getString(R.string.store_member_goods_validity));
                    } else {
                        holder.setVisible(R.id.store_member_goods_manage_item_combo_valid_unit_desc, false);
                        holder.setText(R.id.store_member_goods_manage_item_combo_valid_unit_desc, "");
                    }

                    holder.setText(R.id.store_member_goods_manage_item_sale_price, "￥" + item.getSalePrice());
                    // The original price is shown struck through only when it is positive and
                    // differs from the sale price: sale 80 and original 100 show "￥80" and a
                    // struck "￥100"; sale 100 and original 100 leave the second text empty.
                    if (item.getSalePrice() != item.getOriginalPrice() && item.getOriginalPrice() > 0) {
                        holder.setText(R.id.store_member_goods_manage_item_original_price, "￥" + item.getOriginalPrice());
                        TextView textView = holder.getView(R.id.store_member_goods_manage_item_original_price);
                        textView.getPaint().setFlags(textView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.setText(R.id.store_member_goods_manage_item_original_price, "");
                    }
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In pick mode the goods goes back as JSON under "goods" along with
                            // its id under "goodsId", with RESULT_OK, and the screen closes;
                            // otherwise the update screen opens for that goods id.
                            if (TextUtils.equals(choose, "1")) {
                                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("goods", GsonUtils.toJson(item)).putExtra("goodsId", item.getGoodsId()));
                                activity.onBackClick();
                            } else {
                                activity.startActivity(new Intent(activity, StoreMemberGoodsUpdateActivity.class).putExtra("goodsId", item.getGoodsId()));
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    public void onInitData() {
        // The title and the add button both follow choose, so a caller picking goods can't add new
        // ones from here.
        if (TextUtils.equals(choose, "1")) {
            mTitleBar.setTitle(R.string.store_vip_choose_goods);
        } else {
            mTitleBar.setTitle(R.string.store_member_goods_manage);
        }
        ViewFindUtils.setVisible(view, R.id.store_member_goods_manage_add_layout, !TextUtils.equals(choose, "1"));
    }

    /**
     * Builds the five tabs once, returning true when it built them and false when tabs already
     * exist; onEventMainThread calls it after every response.
     */
    public boolean initTab() {
        if (mTabLayout.getTabCount() <= 0) {
            // The listener is removed while tabs are added and attached only after all five exist,
            // so building the tabs fires no filter changes.
            mTabLayout.clearOnTabSelectedListeners();
            mTabLayout.removeAllTabs();
            // Each tag is the goodsfilter value for its tab, the empty tag meaning all types; the
            // order must match the selected indices chosen in onCreate.
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.store_member_goods_type_all).setTag(""));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.store_member_goods_type_combo).setTag("combo"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.store_member_goods_type_single).setTag("single"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.store_member_goods_type_normal).setTag("normal"));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.store_member_goods_type_recharge).setTag("recharge"));
            mTabLayout.addOnTabSelectedListener(this);
            return true;
        }
        return false;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        onTabSelected(tab);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        selected = tab.getPosition();
        // Every tab built in initTab has a tag, the "all" tab an empty one, so the tag always
        // gives a filter string.
        goodsfilter = tab.getTag().toString();
        // The adapter is reset to the stored items matching the new type; switching tabs sends no
        // request.
        mAdapter.setItems(filterGoods());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading runs on each resume, so goods added or edited in the screens opened from here
        // appear on return.
        if (NetworkUtils.isConnected(activity)) {
            mLoadingLayout.showLoadingText("");
            onRefresh();
        } else {
            mLoadingLayout.showText(activity.getString(cn.drabevex.android.R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry reruns the network check as well as the load.
                    onResume();
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // A request is not started once the activity is destroyed.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        mRefreshLayout.setRefreshing(true);

        // Only one request runs at a time: a load cancels a pending refresh and the reverse, so a
        // late response can't overwrite a newer one.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // A refresh always asks for page 1 with the adapter's page size for the current store.
        disposable = StoreMemberGoodsHttpClient.storeGoodsList(activity, StoreUtils.getStoreId(activity), mAdapter.getPageSize(), 1).observeToEasyList(StoreMemberGoods.class).subscribe(new Consumer<EasyListEvent<StoreMemberGoods>>() {
            @Override
            public void accept(EasyListEvent<StoreMemberGoods> event) throws Throwable {
                onEventMainThread(event, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Throwable {
                // A failed request is turned into an event with code -1 and an empty list, so
                // errors go through the same display path as server responses.
                onEventMainThread(new EasyListEvent<StoreMemberGoods>(-1, e.getMessage(), new ArrayList(), null), 1);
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
        // The next page is the adapter's current page plus one; the success and error handlers
        // read the page again when the response arrives.
        disposable = StoreMemberGoodsHttpClient.storeGoodsList(activity, StoreUtils.getStoreId(activity), mAdapter.getPageSize(), mAdapter.getPage() + 1).observeToEasyList(StoreMemberGoods.class).subscribe(new Consumer<EasyListEvent<StoreMemberGoods>>() {
            @Override
            public void accept(EasyListEvent<StoreMemberGoods> event) throws Throwable {
                onEventMainThread(event, mAdapter.getPage() + 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Throwable {
                onEventMainThread(new EasyListEvent<StoreMemberGoods>(-1, e.getMessage(), new ArrayList(), null), mAdapter.getPage() + 1);
            }
        });
    }

    public void onEventMainThread(EasyListEvent<StoreMemberGoods> event, final int page) {
        // Spinners and the loading view are cleared before the destroyed check, so they stop even
        // when nothing else is shown.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();

        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // Without a logged-in user the loading view shows a login prompt in place of the list and
        // nothing is stored.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // Tabs are built before the tab is selected, so getTabAt(selected) finds a tab; the
        // selection filters the previously stored list, and this response's items are added
        // afterwards.
        initTab();
        mTabLayout.selectTab(mTabLayout.getTabAt(selected));
        // Scrolling is posted so it runs after the tab strip has been laid out.
        mTabLayout.post(new Runnable() {
            @Override
            public void run() {
                mTabLayout.setScrollPosition(selected, 0, true);
            }
        });
        // An empty first page without an error clears the data and shows the empty filtered
        // result directly. Empty later pages and errors still go through setPageItems.
        if (!(event.list != null && event.list.size() > 0) && page == 1 && event.code != -1) {
            list = new ArrayList<>();
            mAdapter.setItems(filterGoods());
            return;
        }

        // "list" holds the items of every page loaded so far. filterGoods and tab switching read
        // from it.
        List<StoreMemberGoods> loaded = new ArrayList<>();
        // Earlier items are kept for later pages and for failed or non-zero responses: with 10
        // stored items, page 2 with 10 more gives 20, a failed refresh keeps the 10, and a
        // successful page 1 with 10 items replaces them with those 10.
        if ((page > 1 || event.code != 0) && this.list != null) {
            loaded.addAll(this.list);
        }
        if (event.list != null) {
            loaded.addAll(event.list);
        }
        this.list = loaded;
        // The items of this response are filtered before paging. The code and message decide the
        // error display, and retry reloads from page 1.
        mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, filterGoods(event.list), page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
    }

    /**
     * 过滤商品
     */
    public List<StoreMemberGoods> filterGoods() {
        return filterGoods(list);
    }

    /**
     * Filters the given list: the stored one, or the goods of one response.
     */
    private List<StoreMemberGoods> filterGoods(List<StoreMemberGoods> list) {
        // An empty filter returns the given list itself, which is null before the first load.
        // Otherwise a new list is built, and it is empty when nothing is loaded.
        if (TextUtils.isEmpty(goodsfilter)) {
            // Returned without copying, so callers get the same list instance, not a copy.
            return list;
        }
        List<StoreMemberGoods> items = new ArrayList<>();
        // The null check in the loop condition makes a missing list give an empty result.
        for (int i = 0; list != null && i < list.size(); i++) {
            // Matching is by exact string: with goodsfilter "single", a list of combo, single,
            // single gives the two single goods.
            if (TextUtils.equals(goodsfilter, list.get(i).getGoodsType())) {
                items.add(list.get(i));
            }
        }
        return items;
    }
}
