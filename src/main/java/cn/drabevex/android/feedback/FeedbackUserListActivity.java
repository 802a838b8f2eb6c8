/*
 * Shows feedback messages in the shared paged list. Each row holds the title, the content and one
 * info line joining nickname, phone and creation time. Paging, the refresh spinner and error
 * display come from PagedListActivity.
 */
package cn.drabevex.android.feedback;

import android.os.Bundle;

import cn.drabevex.android.R;
import cn.drabevex.android.list.PagedListActivity;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;

/**
 * Paged list of feedback messages. Subclasses load the pages in onRefresh/onLoad and hand each
 * reply to onEventMainThread.
 */
public class FeedbackUserListActivity extends PagedListActivity<Feedback> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set after super.onCreate, because that is where mTitleBar is assigned.
        mTitleBar.setTitle(R.string.feedback_user_list_title);
    }

    @Override
    protected CommonAdapter<Feedback> createAdapter() {
        return new CommonAdapter<Feedback>(activity, R.layout.feedback_list_item) {
            @Override
            public void convert(ViewHolder holder, Feedback item, int position) {
                holder.setText(R.id.feedback_item_title, item.getTitle());
                holder.setText(R.id.feedback_item_content, item.getContent());
                // The three values are joined with two spaces, and plain string concatenation
                // turns a null value into the text "null".
                holder.setText(R.id.feedback_item_info, item.getNickName() + "  " + item.getPhone() + "  " + item.getCreateTime());
            }
        };
    }

    /**
     * Loads page 1.
     */
    @Override
    public void onRefresh() {
    }

    /**
     * Loads the page after mAdapter.getPage().
     */
    @Override
    public void onLoad() {
    }
}
