/*
 * Shows a store's detail screen inside its host activity. onViewCreated reads storeId, queueStyle
 * and queueStylePreview from the arguments, finishes the host if storeId is empty, and chooses the
 * preview title only when queueStylePreview is "1" and queueStyle is set. onInitData then requests
 * the store's detail by storeId and finishes the host if that request fails.
 */
package cn.drabevex.queue.ui.queue;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ClickUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreHttpClient;

import io.reactivex.rxjava3.functions.Consumer;

public class QueueStoreDetailFragment extends EasyFragment implements View.OnClickListener {
    private String storeId;
    private String queueStyle;
    private String queueStylePreview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.queue_store_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storeId = BundleUtils.getExtra(getArguments(), "storeId", "");
        queueStyle = BundleUtils.getExtra(getArguments(), "queueStyle", "");
        queueStylePreview = BundleUtils.getExtra(getArguments(), "queueStylePreview", "");
        // The id is checked again here because the fragment reads its own arguments rather than
        // the host's intent.
        if (TextUtils.isEmpty(storeId)) {
            activity.finish();
            return;
        }
        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        // For example, queueStylePreview "1" with an empty queueStyle still gets the normal title.
        if (TextUtils.equals(queueStylePreview, "1") && !TextUtils.isEmpty(queueStyle)) {
            titleBar.setTitle(R.string.queue_store_detail_preview_title);
        } else {
            titleBar.setTitle(R.string.queue_store_detail_title);
        }
        titleBar.setLeftAction(new TitleBar.BackAction(activity));
    }

    @Override
    public void onInitData() {
        super.onInitData();
        // 根据ID获取详情
        StoreHttpClient.storeDetail(activity, storeId, 100, 1).observeToEasyObject(Store.class).subscribe(new Consumer<EasyObjectEvent<Store>>() {
            @Override
            public void accept(EasyObjectEvent<Store> storeEasyObjectEvent) throws Throwable {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // Any error from the detail request closes the whole host activity, not just this
                // fragment.
                activity.finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Rapid repeat clicks are dropped before any handling.
        if (ClickUtils.isFastClick()) {
            return;
        }
    }
}
