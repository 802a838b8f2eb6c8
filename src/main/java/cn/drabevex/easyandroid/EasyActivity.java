package cn.drabevex.easyandroid;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class EasyActivity extends AppCompatActivity {
    public EasyActivity activity = this;
    public View view;
    public boolean hasInit = false;
    public String buttonColor;
    public String viewBackground;
    public String viewTextColor;

    public void onInitData() {
    }

    public void onBackClick() {
        finish();
    }

    public void finish(int enterAnim, int exitAnim) {
        finish();
    }

    public void setNavigationBar(int color, View bottomView, View unused) {
    }
}
