/*
 * Application start-up that initialises the ad SDK with the app ID and turns off its staging mode
 * and debug logging.
 */
package com.gallalio.android.BlueSPP;

import android.app.Application;

import com.miui.zeus.mimo.sdk.MimoSdk;

public class BlueSPPApplication0 extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MimoSdk.init(this, "YOUR_MIMO_APP_ID");

        // 测试模式用于接入调试
        MimoSdk.setStagingOn(false);

        // 日志开关
        MimoSdk.setDebugOn(false);
    }
}
