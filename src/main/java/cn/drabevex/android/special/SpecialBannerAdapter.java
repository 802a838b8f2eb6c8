/*
 * Turns Special items into looping banner pages. convert loads the item's banner image, with a
 * default drawable, and attaches a tap handler that passes the title, type, action, args, appid
 * and ghid to EasyTypeAction.
 */
package cn.drabevex.android.special;

import android.view.View;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper.CommonLoopAdapter;

/**
 * Banner pages for EasyBannerLayout: each shows the banner image and, when tapped, runs its
 * action through EasyTypeAction.
 */
public class SpecialBannerAdapter extends CommonLoopAdapter<Special> {

    public SpecialBannerAdapter(EasyActivity activity) {
        super(activity, R.layout.special_banner_item);
    }

    @Override
    public void convert(ViewHolder holder, final Special item, int position) {
        // A null item leaves the page as it is, with no image load and no tap handler.
        if (item == null) {
            return;
        }
        holder.setImageUrl(R.id.easy_banner_item_banner, activity, item.getBanner(), R.drawable.banner_default, false, false, false, 0);
        holder.setOnClickListener(R.id.easy_banner_item_banner, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTypeAction.startAction(activity, item.getTitle(), item.getType(), item.getAction(), item.getArgs(), item.getAppid(), item.getGhid());
            }
        });
    }
}
