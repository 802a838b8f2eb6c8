/*
 * Lists feedback for the current store by reusing the user feedback list screen, replacing only
 * its title and its data source. Refresh asks FeedbackHttpClient.storeList for page 1, and
 * load-more asks for the page after the adapter's current one, both with the store id from
 * StoreUtils. Each response, or each error wrapped as a list event with code -1 and the exception
 * message, goes to the inherited onEventMainThread with the page number it belongs to.
 */
package cn.drabevex.queue.ui.store.feedback;

import android.os.Bundle;

import cn.drabevex.android.R;
import cn.drabevex.android.feedback.Feedback;
import cn.drabevex.android.feedback.FeedbackHttpClient;
import cn.drabevex.android.feedback.FeedbackUserListActivity;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class FeedbackStoreListActivity extends FeedbackUserListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title comes from the "title" intent extra and falls back to the user feedback list
        // title when the extra is absent.
        mTitleBar.setTitle(BundleUtils.getExtra(getIntent(), "title", activity.getString(R.string.feedback_user_list_title)));
    }

    @Override
    public void onRefresh() {
        // No request is sent once the activity is destroyed, so callbacks never reach a dead
        // screen.
        if (!ActivityUtils.isDestroyed(activity)) {
            FeedbackHttpClient.storeList(activity, StoreUtils.getStoreId(activity), mAdapter.getPageSize(), 1).observeToEasyList(Feedback.class).subscribe(new Consumer<EasyListEvent<Feedback>>() {
                @Override
                public void accept(EasyListEvent<Feedback> easyBase) throws Throwable {
                    onEventMainThread(easyBase, 1);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Throwable {
                    onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), null, null), 1);
                }
            });
        }
    }

    @Override
    public void onLoad() {
        if (!ActivityUtils.isDestroyed(activity)) {
            // The page is the adapter's page plus one; for example, with page 2 loaded, page 3 is
            // requested. The callbacks recompute that number when they run rather than capturing
            // it here.
            FeedbackHttpClient.storeList(activity, StoreUtils.getStoreId(activity), mAdapter.getPageSize(), mAdapter.getPage() + 1).observeToEasyList(Feedback.class).subscribe(new Consumer<EasyListEvent<Feedback>>() {
                @Override
                public void accept(EasyListEvent<Feedback> easyBase) throws Throwable {
                    onEventMainThread(easyBase, mAdapter.getPage() + 1);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Throwable {
                    onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), null, null), mAdapter.getPage() + 1);
                }
            });
        }
    }
}
