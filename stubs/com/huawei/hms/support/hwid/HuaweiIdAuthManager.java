// Stand-in for the Huawei HMS account SDK (com.huawei.hms, not served by Maven Central): acts as a
// device without HMS Core, so every sign-in is declined.
package com.huawei.hms.support.hwid;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class HuaweiIdAuthManager {
    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        return new Task<>(null, new Exception("HUAWEI Mobile Services is not available on this device"));
    }
}
