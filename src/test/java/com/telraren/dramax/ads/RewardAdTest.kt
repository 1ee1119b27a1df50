/*
 * Checks three things about a reward-ad request sent from Flutter: it loads the slot code that the
 * app config gives for Android, it passes the argument on as media_extra, and it toasts the load
 * error. A second part checks that without such a code nothing is loaded or shown.
 */
package com.telraren.dramax.ads

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import com.tencent.mmkv.MMKV
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class RewardAdTest {
    @get:Rule val api = ApiServer()

    /**
     * The ad fragment is spliced in just before "im", so it must end with a comma; config("")
     * gives a config without adPangle.
     */
    private fun config(ad: String) =
        """{"code":200,"data":{"shareIcon":"","mattingBeautyCost":"0","electricRoundTime":[],$ad"im":{}}}"""

    @Test
    fun rewardAdLoadsTheConfiguredCodeAndToastsItsError() {
        api.answer = { MockResponse().setBody(config(""""adPangle":{"codeIos":"1","codeAndroid":"980001"},""")) }
        val dart = Dart().listen()

        dart.send("loadRewardAd", "task=7")
        Dart.waitFor { ShadowToast.getTextOfLatestToast() == "Ad loading error ${PAGRewardedAd.NO_FILL}" }
        assertEquals("980001", PAGRewardedAd.lastSlotId())
        assertEquals(mapOf("media_extra" to "task=7"), PAGRewardedAd.lastRequest().extraInfo)

        // No Android code in the config: nothing is loaded and nothing is shown.
        api.answer = { MockResponse().setBody(config("")) }
        // The cached config is replaced as well, so whichever copy the app reads has no Android
        // code.
        MMKV.defaultMMKV().putString("key.cache.app.config", JSONObject(config("")).getJSONObject("data").toString())
        val request = PAGRewardedAd.lastRequest()
        val toasts = ShadowToast.shownToastCount()
        dart.send("loadRewardAd", "task=8")
        // Waits a while for a load or toast that must not come.
        runCatching { Dart.waitFor(1) { PAGRewardedAd.lastRequest() !== request || ShadowToast.shownToastCount() != toasts } }
        // Nothing changed since the snapshot taken before the send: no new load and no new toast.
        assertEquals(request, PAGRewardedAd.lastRequest())
        assertEquals(toasts, ShadowToast.shownToastCount())
    }
}
