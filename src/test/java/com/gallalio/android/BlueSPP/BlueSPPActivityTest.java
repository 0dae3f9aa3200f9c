/*
 * Checks the main screen at start-up: a normal start shows the pager and its tab titles. Without
 * Bluetooth, the app asks to enable it and has no connection yet, then leaves with a toast when
 * refused. A device with no Bluetooth support gets a toast of its own.
 */
package com.gallalio.android.BlueSPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class BlueSPPActivityTest extends AppTestBase {
    @Test
    public void startShowsFourPagesAndKeepsTheSignatureCheck() {
        BlueSPPActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Messages", pager.getAdapter().getPageTitle(0));
        assertEquals("Toggles", pager.getAdapter().getPageTitle(3));
        assertEquals(0, pager.getCurrentItem());
        // Robolectric signs the app with no known certificate, so the check finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBluetoothTheAppAsksToEnableItOrLeaves() {
        shadowOf(adapter).setEnabled(false);
        BlueSPPActivity activity = launch();
        IntentForResult request;
        // Other activities may be started before the enable request, so requests are skipped until
        // that one is found.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction()));
        // The same request code, 2, is fed back through onActivityResult below to act as the
        // user's refusal.
        assertEquals(2, request.requestCode);
        assertNull(activity.connection);
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.BT_NOT_ENABLED_LEAVING), ShadowToast.getTextOfLatestToast());

        // With no adapter at all, only creating the screen is needed for the toast to appear.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(BlueSPPActivity.class).create();
        assertEquals(activity.getString(R.string.BTN_NO), ShadowToast.getTextOfLatestToast());
    }
}
