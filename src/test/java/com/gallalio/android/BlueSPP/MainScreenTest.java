/*
 * Exercises the main screen under Robolectric: message and received-text menus, the ongoing
 * notification, the discoverable request, clearing the chat, startup permissions and the banner,
 * saving the chat to a file, and the file provider. receive launches the screen, connects to a
 * bonded peer and feeds texts through the socket. The other helpers read the chat list, the
 * received text view, the clipboard and the shared text, or answer the latest alert.
 */
package com.gallalio.android.BlueSPP;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import com.gallalio.android.common.filedialog.FileChoiceActivity;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;

public class MainScreenTest extends AppTestBase {
    BlueSPPActivity m;

    ListView list() {
        return m.messagePage.findViewById(R.id.chat_list_view);
    }

    TextView text() {
        return m.chatPage.findViewById(R.id.RecvText);
    }

    BluetoothSocket receive(String... texts) throws Exception {
        m = launch();
        bondedDevice(MAC, "Peer");
        BluetoothSocket s = connect(m, MAC);
        for (String t : texts) {
            // The target count is fixed before the write. Each fed text must then become exactly
            // one new list entry before the next is fed.
            int n = list().getCount() + 1;
            shadowOf(s).getInputStreamFeeder().write(t.getBytes());
            waitFor(() -> list().getCount() == n);
        }
        return s;
    }

    ShadowAlertDialog longPress(View v, int items) {
        assertTrue(v.performLongClick());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the size of the long-press menu first, so a wrong menu fails here rather than at
        // clickOnItem.
        assertEquals(items, d.getListView().getCount());
        return shadowOf(d);
    }

    String clip() {
        return ((ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    String shared() {
        // The started activity carries the ACTION_SEND intent inside EXTRA_INTENT, as a chooser
        // intent does.
        Intent send = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        waitFor(() -> true);
    }

    @Test
    public void messageMenuCopiesSharesAndSendsAgainTheLongPressedMessage() throws Exception {
        BluetoothSocket s = receive("one", "two");
        waitFor(() -> list().getChildCount() == 2);
        View second = list().getChildAt(1);
        // Menu item 0 copies, 2 shares and 1 sends the message again. peerReads then expects the
        // three bytes of "two" at the peer.
        longPress(second, 3).clickOnItem(0);
        assertEquals("two", clip());
        longPress(second, 3).clickOnItem(2);
        assertEquals("two", shared());
        longPress(second, 3).clickOnItem(1);
        assertArrayEquals("two".getBytes(), peerReads(s, 3));
    }

    @Test
    public void receivedTextMenuCopiesAndSharesTheWholeText() throws Exception {
        receive("one", "two");
        ((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(1);
        longPress(text(), 2).clickOnItem(0);
        // The received-text page holds every received chunk run together with no separator, so
        // "one" then "two" gives "onetwo".
        assertEquals("onetwo", clip());
        longPress(text(), 2).clickOnItem(1);
        assertEquals("onetwo", shared());
    }

    @Test
    public void stopPostsTheOngoingNotificationResumeRemovesIt() {
        ActivityController<BlueSPPActivity> c = Robolectric.buildActivity(BlueSPPActivity.class).setup();
        NotificationManager nm = (NotificationManager) c.get().getSystemService(Context.NOTIFICATION_SERVICE);
        c.pause().stop();
        // Notification id 1337 must be ongoing and open the main screen. It goes away on resume.
        Notification n = shadowOf(nm).getNotification(1337);
        assertNotEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(BlueSPPActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        c.restart().resume();
        assertNull(shadowOf(nm).getNotification(1337));
        shadowOf(c.get()).clickMenuItem(R.id.menu_about);
        // After the about menu has been used, a later stop must post no notification.
        c.pause().stop();
        assertNull(shadowOf(nm).getNotification(1337));
    }

    @Test
    public void discoverableAsksFor300sUnlessAlreadyDiscoverable() {
        m = launch();
        shadowOf(m).clickMenuItem(R.id.MenuDiscoverable);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, i.getAction());
        // The discoverable request asks for 300 seconds. Once the scan mode is already connectable
        // and discoverable, no request is started at all.
        assertEquals(300, i.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        shadowOf(m).clearNextStartedActivities();
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        shadowOf(m).clickMenuItem(R.id.MenuDiscoverable);
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void clearChatEmptiesListAndTextOnlyAfterConfirm() throws Exception {
        receive("one");
        shadowOf(m).clickMenuItem(R.id.menu_clear_chat_msg);
        // The negative answer must leave the chat as it was. Only the positive one empties both
        // the list and the text.
        answer(BUTTON_NEGATIVE);
        assertEquals(1, list().getCount());
        shadowOf(m).clickMenuItem(R.id.menu_clear_chat_msg);
        answer(BUTTON_POSITIVE);
        assertEquals(0, list().getCount());
        assertEquals("", text().getText().toString());
    }

    @Test
    public void grantedStartupPermissionsLoadOneFreshBanner() {
        m = launch();
        FrameLayout banner = m.findViewById(R.id.bannerContainer);
        View old = banner.getChildAt(0);
        // A grant under request code 200 must swap the banner's child for a new one, keeping
        // exactly one child. Under the stub that child is the "Ad" placeholder.
        m.onRequestPermissionsResult(200, new String[] {READ_PHONE_STATE}, new int[] {PERMISSION_GRANTED});
        assertEquals(1, banner.getChildCount());
        assertNotSame(old, banner.getChildAt(0));
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Test
    public void refusedStartupPermissionOffersToAskAgainOrClose() {
        m = launch();
        String[] p = {READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE};
        m.onRequestPermissionsResult(200, p, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(d.isCancelable());
        // READ_PHONE_STATE is granted before answering, so asking again must request only
        // WRITE_EXTERNAL_STORAGE, the one still missing.
        shadowOf(m.getApplication()).grantPermissions(READ_PHONE_STATE);
        answer(BUTTON_POSITIVE);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(m).getLastRequestedPermission().requestedPermissions);
        m.onRequestPermissionsResult(200, p, new int[] {PERMISSION_DENIED, PERMISSION_GRANTED});
        // Refusing again and choosing the negative answer must clear notifyOnStop.
        answer(BUTTON_NEGATIVE);
        assertFalse(m.notifyOnStop);
    }

    @Test
    public void saveChatWritesTheListToTheChosenNameAddingTxt() throws Exception {
        receive("one");
        shadowOf(m.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(m).clickMenuItem(R.id.menu_send_file);
        IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        Activity f = Robolectric.buildActivity(FileChoiceActivity.class, r.intent).setup().get();
        ((EditText) f.findViewById(R.id.nameEdit)).setText("chat");
        f.findViewById(R.id.saveButton).performClick();
        shadowOf(m).receiveResult(r.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        File ext = Environment.getExternalStorageDirectory();
        // The saved text is the peer name and a blank line, then each message followed by three
        // newlines: "Peer\n\n" plus "one\n\n\n".
        assertEquals("Peer\n\none\n\n\n", new String(Files.readAllBytes(new File(ext, "chat.txt").toPath())));
        new File(ext, "v1.2").mkdir();
        for (String name : new String[] {"v1.2/log", "log.csv"}) {
            // Request code 4 returns a chosen path. The dot in the folder "v1.2" does not count as
            // an extension, so "v1.2/log" gets ".txt", while "log.csv" keeps its own.
            m.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("file_path", new File(ext, name).getPath()));
        }
        assertTrue(new File(ext, "v1.2/log.txt").exists());
        assertTrue(new File(ext, "log.csv").exists());
    }

    @Test
    public void fileProviderServesFilesUnderItsPathsOnly() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String auth = "com.gallalio.android.BlueSPP.fileprovider";
        for (File dir : new File[] {Environment.getExternalStorageDirectory(), c.getFilesDir()}) {
            File f = new File(dir, "p.txt");
            // Each file holds its folder's name, so reading it back shows which root served it. A
            // file under the cache folder is outside the provider's paths, and asking for its URI
            // throws.
            Files.write(f.toPath(), dir.getName().getBytes());
            Uri u = GdtFileProvider.getUriForFile(c, auth, f);
            try (InputStream in = c.getContentResolver().openInputStream(u)) {
                assertArrayEquals(dir.getName().getBytes(), in.readAllBytes());
            }
        }
        assertThrows(IllegalArgumentException.class, () -> GdtFileProvider.getUriForFile(c, auth, new File(c.getCacheDir(), "x")));
    }
}
