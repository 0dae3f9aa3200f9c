/*
 * Abstract activity base that shows banner and interstitial ads from the Mimo SDK and starts an
 * update check when created. onCreate builds the interstitial and starts the update agent.
 * requestStartupPermissions asks for two permissions; its result handler either keeps showing a
 * dialog until both are granted or loads the banner once they are. A banner loads asynchronously
 * and, on success, is shown inside the view with id bannerContainer, so the subclass layout needs
 * that view. onDestroy releases both ad objects.
 */
package com.gallalio.android.BlueSPP;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miui.zeus.mimo.sdk.BannerAd;
import com.miui.zeus.mimo.sdk.InterstitialAd;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAppActivity extends AppCompatActivity {
    /**
     * Created in onCreate and reused by every showInterstitialAd call, so that method must not run
     * before onCreate.
     */
    private InterstitialAd interstitialAd;
    /**
     * Null until loadBanner first runs; each loadBanner call replaces it after destroying the
     * previous instance.
     */
    private BannerAd bannerAd;


    /**
     * Passed to show once an interstitial has loaded; it only logs the ad's lifecycle events under
     * the AD-Activity tag.
     */
    private final InterstitialAd.InterstitialAdInteractionListener interstitialListener = new InterstitialAd.InterstitialAdInteractionListener() {
        @Override
        public void onAdShow() {
            // 广告展现
            Log.e("AD-Activity", "onAdShow");
        }

        @Override
        public void onAdClick() {
            // 广告点击
            Log.e("AD-Activity", "onAdClick");
        }

        @Override
        public void onAdClosed() {
            // 广告被关闭时候回调
            Log.e("AD-Activity", "onAdClosed");
        }

        @Override
        public void onRenderFail(int i, String s) {
            // 广告渲染失败回调，i：错误码，s：错误信息
            Log.e("AD-Activity", "onRenderFail");
        }
    };

    /**
     * Attached when a loaded banner is shown; of its callbacks, only render failure logs anything,
     * with the SDK's error code and message.
     */
    private BannerAd.BannerInteractionListener bannerListener = new BannerAd.BannerInteractionListener() {
        @Override
        public void onAdShow() {
            // banner广告展现回调
        }

        @Override
        public void onAdClick() {
            // banner广告点击回调
        }

        @Override
        public void onAdDismiss() {
            // banner广告关闭回调
        }

        @Override
        public void onRenderSuccess() {
            // banner广告渲染成功回调
        }

        @Override
        public void onRenderFail(int errorCode, String errorMsg) {
            // banner广告渲染失败回调
            Log.e("AD-Activity", "onRenderFail errorCode " + errorCode + " errorMsg " + errorMsg);
        }
    };

    /**
     * Both initBannerView and the permission result can call this, so any earlier banner is
     * destroyed first and at most one BannerAd stays alive per activity.
     */
    private void loadBanner() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        bannerAd = new BannerAd(this);
        bannerAd.loadAd("YOUR_BANNER_AD_ID",
                new BannerAd.BannerLoadListener() {
                    @Override
                    public void onAdLoadFailed(int errorCode, String errorMsg) {
                        // 广告加载失败回调
                        Log.e("AD-Activity", "errorCode " + errorCode + " errorMsg " + errorMsg);
                    }

                    @Override
                    public void onBannerAdLoadSuccess() {
                        // 广告物料加载成功回调
                        Log.e("AD-Activity", "onBannerAdLoadSuccess");
                        // The container is looked up only when the load succeeds, so it must be in
                        // the content view by then.
                        FrameLayout layout = findViewById(R.id.bannerContainer);
                        bannerAd.showAd(layout, bannerListener);
                    }
                });
    }

    /**
     * Requests only the permissions not yet granted, under request code 200, which
     * onRequestPermissionsResult matches. If both are already granted, nothing is requested and no
     * result callback follows.
     */
    public void requestStartupPermissions() {
        String[] needPermissions = new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        List<String> needRequest = new ArrayList<>();
        for (String per : needPermissions) {
            if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                needRequest.add(per);
            }
        }
        if (needRequest.size() > 0) {
            String[] perArray = new String[needRequest.size()];
            needRequest.toArray(perArray);
            ActivityCompat.requestPermissions(this, perArray, 200);
        }
    }
    /**
     * Starts the asynchronous banner load and returns null; the banner ends up in bannerContainer
     * when the load succeeds, not in a returned view.
     */
    protected View initBannerView() {
        loadBanner();
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interstitialAd = new InterstitialAd(this);
        // Passing false lets the update check run on mobile data as well as Wi-Fi.
        XiaomiUpdateAgent.setCheckUpdateOnlyWifi(false);
        XiaomiUpdateAgent.update(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Each destroy has its own try, so a failure in one does not skip the other. For
            // example, bannerAd is still null if no banner was ever loaded.
            interstitialAd.destroy();
        } catch(Exception ignored) {}
        try {
            bannerAd.destroy();
        } catch(Exception ignored) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200:
                // Math.min keeps the index valid if the arrays differ in length. If the request
                // was interrupted, both arrays are empty, the loop does nothing and the banner
                // loads.
                for (int i = 0; i < Math.min(permissions.length, grantResults.length); ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // The first denied permission opens a dialog that back cannot dismiss: OK
                        // asks again for whatever is still missing, and Cancel closes the
                        // activity. Returning right after means at most one dialog per result.
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_name)
                                .setCancelable(false)
                                .setMessage(R.string.str_startup_requeset_permissions_message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestStartupPermissions();
                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
                        return;
                    }
                }
                // Reached only when no entry was denied.
                loadBanner();
                break;
        }
    }


    protected void showInterstitialAd() {
        // Skips the load when the activity is closing, since the success callback would show the
        // ad on it.
        if(isFinishing() || isDestroyed()) return;
        interstitialAd.loadAd("YOUR_INTERSTITIAL_AD_ID",
                new InterstitialAd.InterstitialAdLoadListener() {
                    @Override
                    public void onAdLoadFailed(int i, String s) {
                        // 广告加载失败回调，i：错误码，s：错误信息
                        Log.e("AD-Activity", "onAdLoadFailed errorMsg=" + s);
                    }

                    @Override
                    public void onAdLoadSuccess() {
                        // 广告物料加载成功回调
                        interstitialAd.show(interstitialListener);
                    }
                });
    }
}
