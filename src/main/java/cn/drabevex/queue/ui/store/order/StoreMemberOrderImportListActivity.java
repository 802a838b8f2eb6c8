/*
 * Shows imported member orders. It reuses the whole list screen and swaps in its own layout and
 * row adapter. Each row first gets the normal order binding from the parent adapter. It then adds
 * the import time, the imported combo times with a unit, the memo, and a tap on the memo picture
 * that opens an image viewer.
 */
package cn.drabevex.queue.ui.store.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.imageselector.ImageDetailListActivity;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.queue.R;

public class StoreMemberOrderImportListActivity extends StoreMemberOrderListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.store_member_order_list_unused_activity;
    }

    @Override
    public StoreMemberOrderListAdapter newStoreMemberOrderListAdapter() {
        // The parent's onCreate calls this after it has read uid from the intent, so the uid
        // passed here is already set.
        return new StoreMemberOrderImportListAdapter(activity, R.layout.store_member_order_import_list_item, uid);
    }

    /**
     * Inner, non-static class, so it can reach the enclosing activity's fields. It only adds
     * bindings on top of the parent adapter's convert.
     */
    class StoreMemberOrderImportListAdapter extends StoreMemberOrderListAdapter {

        public StoreMemberOrderImportListAdapter(EasyActivity activity, int layoutId, String uid) {
            super(activity, layoutId, uid);
        }

        @Override
        public void convert(ViewHolder holder, final StoreMemberOrder item, int position) {
            // Runs the parent binding first, so these import-specific setText calls override any
            // shared views it also filled, such as the create-at title.
            super.convert(holder, item, position);

            // A null item gets only the parent's handling and no import fields or click listener.
            if (item != null) {
                holder.setText(R.id.store_member_order_list_item_create_at_title, activity.getString(R.string.store_member_order_import_create_at) + "：");
                holder.setText(R.id.store_member_order_import_combo_times_import_title, activity.getString(R.string.store_member_order_import_combo_times_import) + "：");
                holder.setText(R.id.store_member_order_import_memo_title, activity.getString(R.string.store_member_order_import_memo) + "：");
                holder.setText(R.id.store_member_order_list_item_create_at, item.getCreateAt());
                // Appends the unit string right after the number, so a value of 5 shows as 5
                // followed by the unit text.
                holder.setText(R.id.store_member_order_import_combo_times_import, item.getComboTimesImport() + activity.getString(R.string.store_member_order_statistics_total_order_type_unit));
                holder.setText(R.id.store_member_order_import_memo, item.getMemo());

                holder.setOnClickListener(R.id.store_member_order_import_memo_pic, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Item is final, so each row's listener opens the memo picture of that
                        // row's own order, passed under the "image" extra.
                        activity.startActivity(new Intent(activity, ImageDetailListActivity.class).putExtra("image", item.getMemoPic()));
                    }
                });
            }
        }
    }
}
