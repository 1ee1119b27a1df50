// Stand-in for the Pangle ad SDK's PAGRewardItem: the reward a rewarded ad grants. The app only
// logs it.
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardItem {
}
