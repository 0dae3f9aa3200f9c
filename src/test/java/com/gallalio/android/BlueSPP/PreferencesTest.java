/*
 * Drives the preferences screen through the main activity's menu and checks two things: the values
 * it starts with, and that changed values take effect once its result is passed back. open starts
 * the screen from the menu item and keeps the starting intent in started. set needs that same
 * intent to hand the screen's result code and result intent back through receiveResult. send types
 * into the message page, clicks send and returns what the connected peer read.
 */
package com.gallalio.android.BlueSPP;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreferencesTest extends AppTestBase {
    /**
     * Intent captured by the latest open call; set must deliver the result against this same
     * intent.
     */
    Intent started;

    PreferenceActivity open(BlueSPPActivity a) {
        shadowOf(a).clickMenuItem(R.id.menu_open_preferences);
        started = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(Preferences.class, started).setup().get();
    }

    static ListPreference list(PreferenceActivity p, String key, String value) {
        ListPreference l = (ListPreference) p.findPreference(key);
        // A null value only looks the preference up; otherwise the value is mapped to its index
        // among the entry values, so it must be one of them.
        if (value != null) l.setValueIndex(l.findIndexOfValue(value));
        return l;
    }

    void set(BlueSPPActivity a, boolean hex) {
        PreferenceActivity p = open(a);
        list(p, "EOL", "LF");
        // The stored value "3" is displayed as the Toggles entry; the end of the first test checks
        // that a fresh launch opens pager page 3.
        assertEquals("Toggles", list(p, "DEFAULT_VIEW", "3").getEntry());
        ((CheckBoxPreference) p.findPreference("sendHEX")).setChecked(hex);
        p.finish();
        shadowOf(a).receiveResult(started, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    static byte[] send(BlueSPPActivity a, BluetoothSocket s, String text) throws Exception {
        ((EditText) a.messagePage.findViewById(R.id.edit1)).setText(text);
        a.messagePage.findViewById(R.id.send_button).performClick();
        return peerSent(s);
    }

    @Test
    public void settingsFromTheMenuApplyOnReturn() throws Exception {
        BlueSPPActivity a = launch();
        set(a, false);
        BluetoothSocket s = connect(a, MAC);
        assertArrayEquals("AT\n".getBytes(), send(a, s, "AT\n"));
        set(a, true);
        EditText chat = a.chatPage.findViewById(R.id.chat_edit_text);
        // With hex sending on, the chat field keeps only hex digits and spaces, so "0a zz" is cut
        // to "0a ".
        chat.setText("0a zz");
        assertEquals("0a ", chat.getText().toString());
        // Hex text "41 0A" goes out as exactly the two bytes 0x41 and 0x0a, with nothing appended.
        assertArrayEquals(new byte[] {0x41, 0x0a}, send(a, s, "41 0A"));
        assertEquals(3, ((ViewPager) launch().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void screenShowsTheDefaultsTheAppUses() {
        PreferenceActivity p = open(launch());
        assertEquals("CR+LF", list(p, "EOL", null).getValue());
        assertEquals("UTF-8", list(p, "Charset", null).getValue());
        assertEquals("0", list(p, "DEFAULT_VIEW", null).getValue());
        String[] keys = {"sendHEX", "recvHEX", "always_display_chat_msg_summary", "autoConnect", "accessIncome"};
        for (int i = 0; i < keys.length; i++)
            assertEquals(keys[i], i > 1 && i != 3, ((CheckBoxPreference) p.findPreference(keys[i])).isChecked());
    }
}
