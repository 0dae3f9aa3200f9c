/*
 * Opens the about screen the way a user would, from the main activity's menu. It checks the
 * screen's text, the intents its buttons start, and that the close button finishes it.
 * openFromMenu turns the shadow Bluetooth adapter on before building the main activity. It also
 * sets the field a, which text and click read, so it must run first.
 */
package com.gallalio.android.common.about;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.gallalio.android.BlueSPP.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    AboutActivity a;

    void openFromMenu() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlueSPPActivity main = Robolectric.buildActivity(BlueSPPActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        a = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    Intent click(int id) {
        a.findViewById(id).performClick();
        // Returns the intent the clicked view started, or null if it started none.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void openedFromMenuShowsNameVersionYearOpensLinksAndCloses() {
        openFromMenu();
        assertEquals("Bluetooth SPP", text(R.id.titleView));
        // Index 0 of the compound drawables is the left one, so the title carries an icon on its
        // left.
        assertNotNull(((TextView) a.findViewById(R.id.titleView)).getCompoundDrawables()[0]);
        assertTrue(text(R.id.descriptionView).startsWith("Bluetooth SPP is "));
        assertEquals("Version 1.0", text(R.id.versionView));
        assertEquals("Copyright © " + Calendar.getInstance().get(Calendar.YEAR), text(R.id.copyrightView));
        Intent market = click(R.id.marketButton);
        assertEquals("market://details?id=com.gallalio.android.BlueSPP", market.getDataString());
        // The masked value is nonzero only when FLAG_ACTIVITY_NEW_TASK is set on the market
        // intent.
        assertNotEquals(0, market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("http", click(R.id.websiteButton).getScheme());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.closeButton).performClick();
        assertTrue(a.isFinishing());
    }
}
