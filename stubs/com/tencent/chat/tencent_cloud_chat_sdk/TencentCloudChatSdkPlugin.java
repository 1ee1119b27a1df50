// Stand-in for the Tencent Cloud Chat Flutter SDK plugin: the app only reads its static context.
package com.tencent.chat.tencent_cloud_chat_sdk;

import android.content.Context;

public class TencentCloudChatSdkPlugin {

    /** The application context; set by TencentCloudChatPushApplication.onCreate. */
    public static Context context;
}
