// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by Maven Central): platform app keys.
// Social sign-in is declined by this project's stand-ins, so the keys are not kept.
package com.umeng.socialize;

public class PlatformConfig {
    public static void setQQZone(String appId, String appSecret) {
    }
}
