// Stand-in for the Huawei HMS account SDK (com.huawei.hms, not served by Maven Central): the sign-in service.
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

public interface HuaweiIdAuthService {
    Intent getSignInIntent();
}
