/*
 * Covers the stored commands and the editable toggle button. Commands are added in a list screen
 * opened from the main screen's commands dialog, then sent through a connected socket and deleted.
 * The toggle's edit dialog keeps its on and off values. Both dialogs stay open on an empty field,
 * where a toast explains, or on bad hex, where a separate "Wrong hex" alert opens. The static
 * helpers press dialog buttons and run the main looper so the results are visible before the
 * asserts.
 */
package com.gallalio.android.BlueSPP;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessageListActivityTest extends AppTestBase {
    static AlertDialog press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs the work the click posted to the main looper, so the dialog's showing state and any
        // toast are settled before the caller checks them.
        shadowOf(getMainLooper()).idle();
        return d;
    }

    static void set(AlertDialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    static int at(ListView l, String name) {
        int i = 0;
        while (!name.equals(l.getItemAtPosition(i))) i++;
        return i;
    }

    static void pick(BlueSPPActivity a, String name) {
        shadowOf(a).clickMenuItem(R.id.menu_commands);
        AlertDialog d = getLatestAlertDialog();
        shadowOf(d).clickOnItem(at(d.getListView(), name));
    }

    static void assertWrongHexAlert(AlertDialog d) {
        assertTrue(d.isShowing());
        // Bad hex must leave the edit dialog showing, with a different alert titled "Wrong hex"
        // opened after it.
        assertNotSame(d, getLatestAlertDialog());
        assertEquals("Wrong hex", shadowOf(getLatestAlertDialog()).getTitle());
    }

    @Test
    public void commandsAreAddedSentAndDeleted() throws Exception {
        BlueSPPActivity a = launch();
        shadowOf(a).clickMenuItem(R.id.menu_commands);
        // The positive button of the commands dialog is what starts the command list screen, which
        // is built from that started intent.
        press(getLatestAlertDialog(), BUTTON_POSITIVE);
        MessageListActivity m = Robolectric.buildActivity(MessageListActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        ListView list = m.findViewById(R.id.command_list_view);

        shadowOf(m).clickMenuItem(R.id.menu_add_command);
        AlertDialog d = getLatestAlertDialog();
        set(d, R.id.command_content, "hi\n");
        // A command with content but no name must keep the dialog open and show the not-empty
        // toast.
        assertTrue(press(d, BUTTON_POSITIVE).isShowing());
        assertEquals(m.getString(R.string.command_not_empty), getTextOfLatestToast());
        set(d, R.id.command_name, "t");
        assertFalse(press(d, BUTTON_POSITIVE).isShowing());

        shadowOf(m).clickMenuItem(R.id.menu_add_command);
        d = getLatestAlertDialog();
        set(d, R.id.command_name, "h");
        d.findViewById(R.id.radio_command_hex).performClick();
        set(d, R.id.command_content, "123");
        assertWrongHexAlert(press(d, BUTTON_POSITIVE));
        set(d, R.id.command_content, "1 ff");
        assertFalse(press(d, BUTTON_POSITIVE).isShowing());
        assertEquals(2, list.getCount());

        BluetoothSocket s = connect(a, MAC);
        pick(a, "t");
        // A text command's newline reaches the peer as CR LF, so "hi\n" is sent as "hi\r\n".
        assertArrayEquals("hi\r\n".getBytes(), peerSent(s));
        pick(a, "h");
        assertArrayEquals(new byte[] {1, -1}, peerSent(s));

        list.getOnItemLongClickListener().onItemLongClick(list, null, at(list, "t"), 0);
        press(getLatestAlertDialog(), BUTTON_POSITIVE);
        assertEquals(1, list.getCount());
        // Deleting must remove the command from the list and also its key from the
        // "BlueSPP_Commands" preferences.
        assertFalse(m.getSharedPreferences("BlueSPP_Commands", 0).contains("t"));
    }

    @Test
    public void toggleEditDialogStaysOpenOnWrongInput() {
        BlueSPPActivity a = launch();
        // Page 3 of the pager holds the toggle, and a long press opens its edit dialog.
        View t = a.pages.get(3).findViewById(R.id.ToggleButton1);
        t.performLongClick();
        AlertDialog d = getLatestAlertDialog();
        set(d, R.id.edit_config_a, "on");
        // With only the first field filled the dialog stays open, and a toast names the missing
        // value. The negative button still closes it.
        assertTrue(press(d, BUTTON_POSITIVE).isShowing());
        assertEquals(a.getString(R.string.config_not_empty), getTextOfLatestToast());
        assertFalse(press(d, BUTTON_NEGATIVE).isShowing());

        t.performLongClick();
        d = getLatestAlertDialog();
        set(d, R.id.edit_config_a, "on");
        d.findViewById(R.id.radio_edit_off_hex).performClick();
        set(d, R.id.edit_config_b, "123");
        assertWrongHexAlert(press(d, BUTTON_POSITIVE));
        set(d, R.id.edit_config_b, "0d 0a");
        assertFalse(press(d, BUTTON_POSITIVE).isShowing());
        KeyboardStore store = (KeyboardStore) t.getTag();
        // As this test shows, index 1 of the toggle's KeyboardStore holds the first field, "on",
        // as text bytes, and index 0 holds the hex field, "0d 0a" read as CR LF.
        assertArrayEquals("on".getBytes(), store.getData(1));
        assertArrayEquals(new byte[] {13, 10}, store.getData(0));
    }
}
