// Stand-in for the Pangle ad SDK's PAGRewardedAd: an ad service is not rebuilt here. A load
// answers "no fill" unless a test has called setNextLoadFills(true), which makes the next load
// (only) deliver a new ad. Showing an ad reports onAdShowed to its interaction listener.
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;

public class PAGRewardedAd {

    /** The code given to onError when no ad is available. */
    public static final int NO_FILL = 20001;

    private static boolean nextLoadFills;
    private static PAGRewardedRequest lastRequest;
    private static String lastSlotId;

    private PAGRewardedAdInteractionListener interactionListener;

    private PAGRewardedAd() {
    }

    public static void loadAd(String slotId, PAGRewardedRequest request, PAGRewardedAdLoadListener listener) {
        boolean fills;
        synchronized (PAGRewardedAd.class) {
            lastSlotId = slotId;
            lastRequest = request;
            fills = nextLoadFills;
            nextLoadFills = false;
        }
        if (listener == null) {
            return;
        }
        if (fills) {
            listener.onAdLoaded(new PAGRewardedAd());
        } else {
            listener.onError(NO_FILL, "No ad to show");
        }
    }

    /** Test hook: whether the next loadAd delivers an ad instead of no fill. */
    public static synchronized void setNextLoadFills(boolean fills) {
        nextLoadFills = fills;
    }

    /** Test hook: the request of the last loadAd, or null. */
    public static synchronized PAGRewardedRequest lastRequest() {
        return lastRequest;
    }

    /** Test hook: the slot id of the last loadAd, or null. */
    public static synchronized String lastSlotId() {
        return lastSlotId;
    }

    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void show(Activity activity) {
        if (interactionListener != null) {
            interactionListener.onAdShowed();
        }
    }
}
