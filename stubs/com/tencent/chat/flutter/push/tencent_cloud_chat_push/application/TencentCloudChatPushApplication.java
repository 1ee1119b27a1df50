// Stand-in for the Tencent Cloud Chat push plugin's base Application: no push service is started
// here; it only hands the application context to TencentCloudChatSdkPlugin.
package com.tencent.chat.flutter.push.tencent_cloud_chat_push.application;

import android.app.Application;
import com.tencent.chat.tencent_cloud_chat_sdk.TencentCloudChatSdkPlugin;

public class TencentCloudChatPushApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        TencentCloudChatSdkPlugin.context = this;
    }
}
