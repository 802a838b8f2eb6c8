/*
 * Lists help articles as JsonObject rows in the shared paged list. Pages come from the help
 * endpoint, and each reply or failure becomes one call to onEventMainThread with the page it asked
 * for. A row shows the title, and tapping it opens a dialog with the title and content. An
 * optional title-bar button dials the configured support number.
 */
package cn.drabevex.android.help;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;

import cn.drabevex.android.R;
import cn.drabevex.android.list.PagedListActivity;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ConfigUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Help articles (/api/help/list {count, page}: [{id, title, content}]); tapping one shows its
 * text. With the extra showNumber "1" the title bar also offers the support phone number.
 */
public class HelpListActivity extends PagedListActivity<JsonObject> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleBar.setTitle(R.string.help_list_title);
        final String phone = ConfigUtils.getConfig(this, "phone_number");
        // The button appears only when the extra is exactly "1" and a phone number is configured;
        // the extra defaults to "0", so without it no button is added.
        if ("1".equals(BundleUtils.getExtra(getIntent(), "showNumber", "0")) && !TextUtils.isEmpty(phone)) {
            mTitleBar.setRightAction(new TitleBar.AbstractAction(phone) {
                @Override
                public void performAction(View view) {
                    // The number is wrapped as a tel: URI and run as an "action" item.
                    EasyTypeAction.startAction(activity, "", "action", "tel:" + phone);
                }
            });
        }
    }

    @Override
    protected CommonAdapter<JsonObject> createAdapter() {
        return new CommonAdapter<JsonObject>(activity, R.layout.help_list_item) {
            @Override
            public void convert(ViewHolder holder, final JsonObject item, int position) {
                // Missing keys read as "", so an item without a title shows a blank row and opens
                // a dialog with empty text.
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
    }

    @Override
    public void onRefresh() {
        load(1);
    }

    @Override
    public void onLoad() {
        // The next page follows the last one the adapter holds; if page 2 is loaded, this asks for
        // page 3.
        load(mAdapter.getPage() + 1);
    }

    /**
     * The page is final so each reply reports the page it was asked for, even if another load
     * starts in the meantime; the page size sent is the adapter's own.
     */
    private void load(final int page) {
        EasyHttp.post(this).url("/api/help/list").param("count", "" + mAdapter.getPageSize()).param("page", "" + page)
                .observeToEasyList(JsonObject.class).subscribe(new Consumer<EasyListEvent<JsonObject>>() {
                    @Override
                    public void accept(EasyListEvent<JsonObject> event) throws Throwable {
                        onEventMainThread(event, page);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failure becomes a list event with code -1, the error message and no
                        // list, so the adapter shows it the same way as an error reply from the
                        // server.
                        onEventMainThread(new EasyListEvent<JsonObject>(-1, throwable.getMessage(), null, null), page);
                    }
                });
    }
}
