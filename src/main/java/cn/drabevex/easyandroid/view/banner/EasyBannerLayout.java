package cn.drabevex.easyandroid.view.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;

public class EasyBannerLayout extends FrameLayout {

    public EasyBannerLayout(Context context) {
        this(context, null);
    }

    public EasyBannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <T> void setEasyBannerAdapter(CommonAdapter<T> adapter) {
    }

    public <T> void setItems(List<T> items) {
    }

    public void setSquareWeight(int widthWeight, int heightWeight) {
    }

    public void startLoopWhenMultiple(int intervalMillis) {
    }
}
