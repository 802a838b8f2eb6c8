package cn.drabevex.android.feedback;

/**
 * One feedback message as the server lists it.
 */
public class Feedback {

    private String feedbackId;
    private String storeId;
    private String userId;
    private String nickName;
    private String title;
    private String tag;
    private String content;
    private String phone;
    private String createTime;

    public String getFeedbackId() {
        return feedbackId;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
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
