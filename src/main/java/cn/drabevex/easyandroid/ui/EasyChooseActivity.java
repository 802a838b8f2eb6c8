package cn.drabevex.easyandroid.ui;

import cn.drabevex.easyandroid.EasyActivity;

public class EasyChooseActivity extends EasyActivity {
}
