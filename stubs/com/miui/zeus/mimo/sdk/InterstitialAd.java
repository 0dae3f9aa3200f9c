// Stand-in for the ad service's interstitial (stubs/): a load always succeeds, and show reports
// the ad as shown and then closed.
package com.miui.zeus.mimo.sdk;

import android.content.Context;

public class InterstitialAd {
    public interface InterstitialAdLoadListener {
        void onAdLoadFailed(int errorCode, String errorMsg);

        void onAdLoadSuccess();
    }

    public interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClosed();

        void onRenderFail(int errorCode, String errorMsg);
    }

    public InterstitialAd(Context context) {
    }

    public void loadAd(String adId, InterstitialAdLoadListener listener) {
        listener.onAdLoadSuccess();
    }

    public void show(InterstitialAdInteractionListener listener) {
        listener.onAdShow();
        listener.onAdClosed();
    }

    public void destroy() {
    }
}
