// Stand-in for the ad service's banner (stubs/): a load always succeeds, and showAd puts a plain
// labelled placeholder into the container given.
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class BannerAd {
    private final Context context;
    private TextView placeholder;

    public interface BannerLoadListener {
        void onAdLoadFailed(int errorCode, String errorMsg);

        void onBannerAdLoadSuccess();
    }

    public interface BannerInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdDismiss();

        void onRenderSuccess();

        void onRenderFail(int errorCode, String errorMsg);
    }

    public BannerAd(Context context) {
        this.context = context;
    }

    public void loadAd(String adId, BannerLoadListener listener) {
        // Reports success at once with no request made, so this stub never calls onAdLoadFailed.
        // The real SDK fetches an ad and can report a failed load.
        listener.onBannerAdLoadSuccess();
    }

    public void showAd(ViewGroup container, BannerInteractionListener listener) {
        placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.LTGRAY);
        container.addView(placeholder);
        listener.onRenderSuccess();
        listener.onAdShow();
    }

    public void destroy() {
        if (placeholder != null && placeholder.getParent() != null) {
            ((ViewGroup) placeholder.getParent()).removeView(placeholder);
        }
        placeholder = null;
    }
}
