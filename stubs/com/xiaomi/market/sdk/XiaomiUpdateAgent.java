// Stand-in for the app market's update service (stubs/): there is no update server here, so a
// check never finds a newer version and shows nothing.
package com.xiaomi.market.sdk;

import android.content.Context;

public class XiaomiUpdateAgent {
    public static void setCheckUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void update(Context context, boolean manual) {
    }
}
