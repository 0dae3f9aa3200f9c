package com.gallalio.android.BlueSPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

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
}
