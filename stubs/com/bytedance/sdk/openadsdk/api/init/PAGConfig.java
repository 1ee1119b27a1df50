// Stand-in for the Pangle ad SDK's PAGConfig: the settings handed to PAGSdk.init. Only the app
// id matters to the stand-in SDK; the other settings are accepted and not used.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {

    final String appId;

    private PAGConfig(String appId) {
        this.appId = appId;
    }

    public static class Builder {
        private String appId;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appIcon(int appIcon) {
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(appId);
        }
    }
}
