package cn.drabevex.android.help;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ConfigUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Help articles (/api/help/list {count, page}: [{id, title, content}]); tapping one shows its
 * text. With the extra showNumber "1" the title bar also offers the support phone number.
 */
public class HelpListActivity extends EasyActivity implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener {

    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private CommonAdapter<JsonObject> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_recyclerview_activity);
        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mLoadingLayout = ViewFindUtils.findView(view, R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, R.id.swipe_target);
        titleBar.setTitle(R.string.help_list_title);
        titleBar.setLeftAction(new TitleBar.BackAction(this));
        final String phone = ConfigUtils.getConfig(this, "phone_number");
        if ("1".equals(BundleUtils.getExtra(getIntent(), "showNumber", "0")) && !TextUtils.isEmpty(phone)) {
            titleBar.setRightAction(new TitleBar.AbstractAction(phone) {
                @Override
                public void performAction(View view) {
                    EasyTypeAction.startAction(activity, "", "action", "tel:" + phone);
                }
            });
        }

        mAdapter = new CommonAdapter<JsonObject>(activity, R.layout.help_list_item) {
            @Override
            public void convert(ViewHolder holder, final JsonObject item, int position) {
                holder.setText(R.id.help_list_item_title, GsonUtils.get(item, "title", ""));
                holder.setOnClickListener(R.id.help_list_item_title, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EasyAlertDialogFragment.newInstance().title(GsonUtils.get(item, "title", "")).content(GsonUtils.get(item, "content", ""))
                                .positiveButton(R.string.dialog_know, null).show(activity);
                    }
                });
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
    }

    @Override
    public void onInitData() {
        super.onInitData();
        mRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        load(1);
    }

    @Override
    public void onLoad() {
        load(mAdapter.getPage() + 1);
    }

    private void load(final int page) {
        ((EasyHttpPost) EasyHttp.post(this).url("/api/help/list")).param("count", "" + mAdapter.getPageSize()).param("page", "" + page)
                .observeToEasyList(JsonObject.class).subscribe(new Consumer<EasyListEvent<JsonObject>>() {
                    @Override
                    public void accept(EasyListEvent<JsonObject> event) throws Throwable {
                        show(event, page);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        show(new EasyListEvent<JsonObject>(-1, throwable.getMessage(), null, null), page);
                    }
                });
    }

    private void show(EasyListEvent<JsonObject> event, int page) {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }
}
