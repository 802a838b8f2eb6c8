package cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper;

import android.view.View;

import java.util.List;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;

public abstract class CommonHeaderFooterAdapter<T> extends CommonAdapter<T> {

    public CommonHeaderFooterAdapter(EasyActivity activity, int layoutId) {
        super(activity, layoutId);
    }

    public CommonHeaderFooterAdapter(EasyActivity activity, int layoutId, List<T> list) {
        super(activity, layoutId, list);
    }

    public void addHeaderView(View view) {
    }

    public void addFooterView(View view) {
    }
}
