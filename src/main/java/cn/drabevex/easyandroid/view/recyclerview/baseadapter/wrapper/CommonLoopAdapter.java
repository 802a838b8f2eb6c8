package cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;

public abstract class CommonLoopAdapter<T> extends CommonAdapter<T> {

    public CommonLoopAdapter(EasyActivity activity, int layoutId) {
        super(activity, layoutId);
    }
}
