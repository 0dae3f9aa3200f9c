/*
 * Exercises the file chooser in its three modes, chosen by the int extra "type": 0 picks an
 * existing file, 1 names a new file inside a chosen folder, and 2 picks a folder. start builds the
 * activity from an intent and caches its list view, which rows, row and icon then read. result
 * first checks that the activity is finishing and that the returned intent echoes the type, then
 * gives back its file_path. Test folders are made under the app's files directory or external
 * storage.
 */
package com.gallalio.android.common.filedialog;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.os.Environment;
import android.view.*;
import android.widget.*;

import com.gallalio.android.BlueSPP.BlueSPPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FileChoiceActivityTest {
    FileChoiceActivity f;
    ListView list;

    void start(Intent i) {
        f = Robolectric.buildActivity(FileChoiceActivity.class, i).setup().get();
        list = f.findViewById(R.id.listView);
    }

    void start(int type, File dir) {
        start(new Intent().putExtra("type", type).putExtra("file_path", dir.getPath()));
    }

    List<String> rows() {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            File x = (File) list.getItemAtPosition(i);
            // A null item is the parent-folder row and is named ".." here.
            l.add(x == null ? ".." : x.getName());
        }
        return l;
    }

    View row(int i) {
        // Asks the adapter for a fresh row view, so its icon and info text can be read without
        // laying out the list.
        return list.getAdapter().getView(i, null, list);
    }

    int icon(int i) {
        // Yields the drawable resource id the row icon was created from, for comparison with
        // R.drawable values.
        return shadowOf(((ImageView) row(i).findViewById(R.id.fileIconView)).getDrawable()).getCreatedFromResId();
    }

    String result(int type) {
        assertTrue(f.isFinishing());
        assertEquals(type, shadowOf(f).getResultIntent().getIntExtra("type", -1));
        return shadowOf(f).getResultIntent().getStringExtra("file_path");
    }

    static File dir(File parent, String name) {
        File d = new File(parent, name);
        // The result of mkdirs is ignored, so an existing folder is simply reused.
        d.mkdirs();
        return d;
    }

    static File dir(String name) {
        return dir(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    void save(EditText name, String text) {
        name.setText(text);
        f.findViewById(R.id.saveButton).performClick();
    }

    @Test
    public void type0ListsSortedFilesWithIconsAndSizesAndReturnsThePickedOne() throws Exception {
        File d = dir("t0");
        dir(d, "sub");
        Files.write(new File(d, "b.txt").toPath(), new byte[1536]);
        Files.write(new File(d, "C.png").toPath(), new byte[10]);
        dir(d, ".hidden");
        start(0, d);
        // Order is parent row, then folders, then files by name ignoring case. "b.txt" precedes
        // "C.png" although 'C' sorts before 'b' in ASCII. The dot-named folder is left out.
        assertEquals(asList("..", "sub", "b.txt", "C.png"), rows());
        assertEquals(asList(R.drawable.ic_back, R.drawable.ic_folder, R.drawable.ic_text, R.drawable.ic_picture),
                asList(icon(0), icon(1), icon(2), icon(3)));
        // 1536 bytes shows as 1.5KB (1536 / 1024), followed by more text.
        assertTrue(((TextView) row(2).findViewById(R.id.fileInfoView)).getText().toString().startsWith("1.5KB "));
        Menu menu = new PopupMenu(f, list).getMenu();
        f.onCreateOptionsMenu(menu);
        // Type 0 puts no items in the options menu.
        assertEquals(0, menu.size());
        shadowOf(list).performItemClick(2);
        assertEquals(new File(d, "b.txt").getAbsolutePath(), result(0));
    }

    @Test
    public void type1FromMainMenuNamesANewFileInTheChosenFolder() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        File logs = dir(ext, "logs");
        Files.write(new File(ext, "a.txt").toPath(), new byte[1]);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlueSPPActivity main = Robolectric.buildActivity(BlueSPPActivity.class).setup().get();
        shadowOf(main).clickMenuItem(com.gallalio.android.BlueSPP.R.id.menu_send_file);
        // The send-file item first asks for storage permission with request code 300.
        assertEquals(300, shadowOf(main).getLastRequestedPermission().requestCode);
        // Granting it (0 is PERMISSION_GRANTED) makes the main activity start the chooser for
        // result with request code 4.
        main.onRequestPermissionsResult(300, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, r.requestCode);
        start(r.intent);
        // This mode lists folders but leaves out files such as a.txt.
        assertFalse(rows().contains("a.txt"));
        shadowOf(list).performItemClick(rows().indexOf("logs"));
        EditText name = f.findViewById(R.id.nameEdit);
        // An empty name only raises a toast and keeps the chooser open.
        save(name, "");
        assertEquals(f.getString(R.string.msg_input_file_name), ShadowToast.getTextOfLatestToast());
        assertFalse(f.isFinishing());
        save(name, "log");
        // The typed name is joined onto the folder opened last, logs.
        assertEquals(new File(logs, "log").getAbsolutePath(), result(1));
    }

    @Test
    public void type2GoesUpCreatesAFolderAndReturnsOnlyAWritableFolder() {
        File d = dir("t2");
        start(2, dir(d, "x"));
        Button select = f.findViewById(R.id.selectButton);
        // Row 0 is the parent row, so clicking it moves from x up into t2, and the select button
        // then names t2.
        shadowOf(list).performItemClick(0);
        assertEquals("Select \"t2\"", select.getText().toString());
        shadowOf(f).clickMenuItem(R.id.menuItem_createdir);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("made");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled before the list is read, so the new folder appears in it.
        ShadowLooper.idleMainLooper();
        // "made" sorts before "x" among the folders.
        assertEquals(asList("..", "made", "x"), rows());
        select.performClick();
        assertEquals(d.getAbsolutePath(), result(2));

        // Starting in a folder that does not exist: select only shows the permission-denied toast
        // and returns nothing.
        start(2, new File(d, "missing"));
        f.findViewById(R.id.selectButton).performClick();
        assertEquals(f.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(f.isFinishing());
    }
}
