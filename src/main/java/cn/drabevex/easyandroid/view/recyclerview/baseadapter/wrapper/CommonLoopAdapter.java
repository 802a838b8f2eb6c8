package cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper;

import androidx.annotation.NonNull;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;

/**
 * CommonAdapter whose rows repeat the items endlessly when there is more than one (for
 * EasyBannerLayout). convert gets the item's position in the list.
 */
public abstract class CommonLoopAdapter<T> extends CommonAdapter<T> {

    public CommonLoopAdapter(EasyActivity activity, int layoutId) {
        super(activity, layoutId);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position % list.size());
    }

    @Override
    public int getItemCount() {
        return list.size() > 1 ? Integer.MAX_VALUE : list.size();
    }
}
