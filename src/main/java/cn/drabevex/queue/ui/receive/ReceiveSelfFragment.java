/*
 * Inflates the shared list layout and sets its title bar text; the fragment holds no list logic of
 * its own.
 */
package cn.drabevex.queue.ui.receive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

public class ReceiveSelfFragment extends EasyFragment {

    /**
     * Assigned in onViewCreated, so it stays null until the view exists and subclasses must not
     * read it earlier.
     */
    protected TitleBar mTitleBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.common_list_recyclerview_activity, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view id and title string come from cn.drabevex.queue.R, while the layout comes from
        // cn.drabevex.android.R.
        mTitleBar = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.titlebar);
        mTitleBar.setTitle(cn.drabevex.queue.R.string.receive_self_title);
    }
}
