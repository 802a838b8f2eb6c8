package cn.drabevex.android.special;

/**
 * A server-driven banner or entry. type/action/args/appid/ghid are handed to EasyTypeAction when
 * it is tapped.
 */
public class Special {

    private String title;
    /**
     * Image URL.
     */
    private String banner;
    private String type;
    private String action;
    private String args;
    private String appid;
    private String ghid;

    public String getTitle() {
        return title;
    }

    public String getBanner() {
        return banner;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getArgs() {
        return args;
    }

    public String getAppid() {
        return appid;
    }

    public String getGhid() {
        return ghid;
    }
}
