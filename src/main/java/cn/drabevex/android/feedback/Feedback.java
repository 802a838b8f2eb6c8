package cn.drabevex.android.feedback;

/**
 * One feedback message as the server lists it, with the fields the list shows.
 */
public class Feedback {

    private String nickName;
    private String title;
    private String content;
    private String phone;
    private String createTime;

    public String getNickName() {
        return nickName;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPhone() {
        return phone;
    }

    public String getCreateTime() {
        return createTime;
    }
}
