// Stand-in for the Pangle ad SDK's PAGSdk: an ad service is not rebuilt here. Init answers
// success when the config carries an app id, fail otherwise, on the calling thread.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;

public class PAGSdk {

    /** The code given to fail() when no app id is configured. */
    public static final int INIT_FAIL_NO_APP_ID = 4000;

    private PAGSdk() {
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        boolean ok = config != null && config.appId != null && !config.appId.isEmpty();
        if (callback == null) {
            return;
        }
        if (ok) {
            callback.success();
        } else {
            callback.fail(INIT_FAIL_NO_APP_ID, "app id is missing");
        }
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }
}
