package cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper;

import android.view.View;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;

public abstract class CommonEmptyAdapter<T> extends CommonAdapter<T> {

    public CommonEmptyAdapter(EasyActivity activity, int layoutId) {
        super(activity, layoutId);
    }

    public void setEmptyView(View view) {
    }
}
