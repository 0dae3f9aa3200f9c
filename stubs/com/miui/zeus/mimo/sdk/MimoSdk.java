// Stand-in for the ad service's SDK entry point (stubs/): there is no ad service here, so
// there is nothing to set up.
package com.miui.zeus.mimo.sdk;

import android.content.Context;

public class MimoSdk {
    public static void init(Context context, String appId) {
    }

    public static void setStagingOn(boolean on) {
    }

    public static void setDebugOn(boolean on) {
    }
}
