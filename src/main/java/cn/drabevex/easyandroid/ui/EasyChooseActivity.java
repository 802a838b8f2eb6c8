/*
 * Shows the "names" list in a RecyclerView under a title bar and returns the tapped row's name and
 * matching value to the caller.
 */
package cn.drabevex.easyandroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

/**
 * Single-choice list. Extras: "title", "chooseType", and "names"/"values" as JSON arrays of
 * strings in the same order. A tap returns RESULT_OK with "chooseName" and "chooseValue" of that
 * row (and "chooseType" as given).
 */
public class EasyChooseActivity extends EasyActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.easy_choose_activity);

        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(BundleUtils.getExtra(getIntent(), "title", ""));
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        // A missing extra reads as "[]", an empty list. Rows come only from names, and values is
        // looked up at the same position.
        final List<String> names = parseList(BundleUtils.getExtra(getIntent(), "names", "[]"));
        final List<String> values = parseList(BundleUtils.getExtra(getIntent(), "values", "[]"));
        CommonAdapter<String> adapter = new CommonAdapter<String>(activity, R.layout.easy_choose_item, names) {
            @Override
            public void convert(ViewHolder holder, final String name, final int position) {
                holder.setText(R.id.easy_choose_item_name, name);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setResult is called before onBackClick, so the result is already set
                        // whatever onBackClick does next. chooseType is read from the intent at
                        // tap time and echoed back unchanged. When values is shorter than names,
                        // the name doubles as the value: names ["A","B","C"] with values ["1","2"]
                        // returns chooseValue "C" for the third row.
                        setResult(Activity.RESULT_OK, new Intent()
                                .putExtra("chooseType", BundleUtils.getExtra(getIntent(), "chooseType", ""))
                                .putExtra("chooseName", name)
                                .putExtra("chooseValue", position < values.size() ? values.get(position) : name));
                        onBackClick();
                    }
                });
            }
        };
        RecyclerView recyclerView = ViewFindUtils.findView(view, R.id.easy_choose_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Turns a JSON array of strings into a list. A null result from GsonUtils becomes an empty
     * list, so the adapter and the value lookup never get null.
     */
    private static List<String> parseList(String json) {
        List<String> list = GsonUtils.fromJsonArray(json, String.class);
        return list != null ? list : new ArrayList<String>();
    }
}
