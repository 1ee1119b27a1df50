/*
 * Initialises the Pangle SDK, then loads and shows rewarded ads, acting as both the load listener
 * and the interaction listener for every ad it requests. loadRewardAd fetches the app config on
 * the IO dispatcher, reads the Android ad code, and switches to the main thread to start a load
 * carrying extraInfo under the media_extra key. A successful load reaches onAdLoaded, which
 * attaches this object for interaction callbacks and shows the ad on the current activity. The
 * other callbacks only log, except onError, which also shows a toast.
 */
package com.telraren.dramax.pangle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.telraren.dramax.AppConfigManager
import com.telraren.dramax.R
import com.telraren.dramax.infrastructure.vbase.ToastUtils
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.service.Router
import com.tencent.chat.tencent_cloud_chat_sdk.TencentCloudChatSdkPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PangleRewardAdManager : PAGRewardedAdLoadListener, PAGRewardedAdInteractionListener {
    /**
     * Returns the object itself, so callers going through instance share the same state as direct
     * object access.
     */
    val instance get() = this


    fun init() {
        val config = PAGConfig.Builder()
            .appId("YOUR_PANGLE_APP_ID")
            .appIcon(R.mipmap.ic_launcher)
            .debugLog(true)
            .supportMultiProcess(false)
            .build()
        // The init result arrives asynchronously through the callback and is only logged; no flag
        // records it for later loads.
        PAGSdk.init(
            TencentCloudChatSdkPlugin.context, config,
            object : PAGSdk.PAGInitCallback {
                override fun success() {
                    AppLog.info("RewardAdManager", "pangle init success: ")
                }

                override fun fail(code: Int, msg: String) {
                    AppLog.info("RewardAdManager", "pangle init fail: $code")
                }
            })
        AppLog.debug("RewardAdManager", "init is pangle app idYOUR_PANGLE_APP_ID")
    }

    fun loadRewardAd(extraInfo: String) {
        AppLog.debug("RewardAdManager", "loadRewardAd trigger extraInfo $extraInfo")
        // Runs the config request off the caller's thread.
        CoroutineScope(Dispatchers.IO).launch {
            val appConfig = AppConfigManager.requestAppConfig()
            AppLog.debug("RewardAdManager", "codeAndroid code ${appConfig?.adPangle?.codeAndroid}")
            val codeAndroid = appConfig?.adPangle?.codeAndroid
            // A missing config or ad code skips the load silently, with no callback or toast.
            if (codeAndroid != null) {
                val extraInfoMap = mapOf("media_extra" to extraInfo)
                AppLog.debug("RewardAdManager", "extraInfoMap : $extraInfoMap")
                // loadAd runs on the main dispatcher, and this object is the load listener, so
                // onAdLoaded or onError follows.
                withContext(Dispatchers.Main) {
                    val request = PAGRewardedRequest()
                    request.setExtraInfo(extraInfoMap)
                    PAGRewardedAd.loadAd(
                        codeAndroid, request, this@PangleRewardAdManager
                    )
                }
            }

        }
    }

    override fun onAdLoaded(ad: PAGRewardedAd?) {
        AppLog.debug("RewardAdManager", "onAdLoaded rewardedAd : $ad")
        // Attaching the listener before show lets show, click, dismiss and reward callbacks reach
        // this object.
        if (ad != null) {
            ad.setAdInteractionListener(this)
        }
        if (ad != null) {
            // Shows on whatever activity Router reports as current when the load completes.
            ad.show(Router.getInstance().currentActivity)
        }
    }

    override fun onAdClicked() {
        AppLog.debug("RewardAdManager", "onAdClicked")
    }

    override fun onAdDismissed() {
        AppLog.debug("RewardAdManager", "onAdDismissed")
    }

    override fun onAdShowed() {
        AppLog.debug("RewardAdManager", "onAdShowed")
    }

    override fun onError(code: Int, message: String?) {
        AppLog.debug("RewardAdManager", "onError code : $code message : $message")
        // The toast carries only the numeric code; the message goes to the log.
        ToastUtils.makeToast("Ad loading error ${code}")
    }

    override fun onUserEarnedReward(item: PAGRewardItem?) {

        AppLog.debug("RewardAdManager", "onUserEarnedReward item : $item")
    }

    override fun onUserEarnedRewardFail(errorCode: Int, errorMsg: String?) {
        AppLog.debug(
            "RewardAdManager",
            "onUserEarnedRewardFail errorCode : $errorCode errorMsg : $errorMsg"
        )
    }

}
