// Stand-in for HMS Scan Kit's OnResultCallback (com.huawei.hms.hmsscankit), written from the app's callers: told the
// codes a RemoteView found.
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
