package cn.drabevex.easyandroid;

public class EasyWebActivity extends EasyActivity {
    public String title = "";
    public String url = "";
    public String showTitleBar = "1";
    public String showBackAction = "1";
    public String showBottomBar = "0";
    public String secondAction = "";
    public String canChangeTitle = "1";
    public String canGoBack = "1";
    public String openClient = "0";
}
