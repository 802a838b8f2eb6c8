// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by Maven Central): the social platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, QQ, SINA, FACEBOOK, TWITTER
}
