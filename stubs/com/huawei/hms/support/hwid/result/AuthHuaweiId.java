// Stand-in for the Huawei HMS account SDK (com.huawei.hms, not served by Maven Central): a signed-in Huawei ID.
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {
    private String accessToken;
    private String openId;
    private String unionId;
    private String displayName;
    private String avatarUriString;

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUriString() {
        return avatarUriString;
    }
}
