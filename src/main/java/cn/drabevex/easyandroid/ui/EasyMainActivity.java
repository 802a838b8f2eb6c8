package cn.drabevex.easyandroid.ui;

import cn.drabevex.easyandroid.EasyActivity;

public class EasyMainActivity extends EasyActivity {
    public boolean showExitDialog = false;
}
