/*
 * Keeps a ListView in step with a private preferences file: each edit is committed to the file
 * first, and refresh() then rebuilds the adapter from the file's keys, so the list shows what is
 * stored. Adding goes through a dialog whose text or hex choice sets both the input filter and how
 * the content becomes bytes. When input is refused, the dialog is kept open by clearing a private
 * flag of Dialog through reflection. The success path and the cancel button both set that flag
 * again before the dialog may close, and deleting asks for confirmation first.
 */
package com.gallalio.android.BlueSPP;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

/**
 * Lists the saved commands of "BlueSPP_Commands" (name to bytes in Base64), adds new ones from the
 * options menu and deletes one on a long press.
 */
public class MessageListActivity extends AppCompatActivity {

    /**
     * Each key is a command's name and each value its bytes in Base64, so names are unique and
     * adding an existing name replaces its bytes.
     */
    private SharedPreferences commands;
    /**
     * Holds only the names, and refresh() refills it from commands after every change.
     */
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        commands = getSharedPreferences("BlueSPP_Commands", Context.MODE_PRIVATE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.command_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Taken before the dialog shows, so the confirm button removes the name that was
                // long-pressed.
                final String name = adapter.getItem(position);
                new AlertDialog.Builder(MessageListActivity.this)
                        .setTitle(R.string.menu_commands)
                        .setMessage(String.format(getString(R.string.delete_command), name))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // commit() returns once the change is stored, so refresh() reads
                                // the keys without the removed name.
                                commands.edit().remove(name).commit();
                                refresh();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                // Returning true consumes the long press.
                return true;
            }
        });
        // Fills the list once at start, and each later edit fills it again.
        refresh();
    }

    private void refresh() {
        // Clearing first keeps a name from appearing twice once the keys are added back.
        adapter.clear();
        adapter.addAll(commands.getAll().keySet());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_list, menu);
        // Set here because AppCompat ignores android:showAsAction in the menu file.
        menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen and the add item opens the dialog, while any other item
        // goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_add_command:
                showAddDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Text is encoded as BlueSPPActivity sends it: newlines become the EOL setting, then the
     * Charset setting applies. Wrong input keeps the dialog open.
     */
    private void showAddDialog() {
        final View view = LayoutInflater.from(this).inflate(R.layout.add_command_dialog, null);
        final EditText nameInput = view.findViewById(R.id.command_name);
        final RadioGroup typeGroup = view.findViewById(R.id.radio_command_type);
        final HexEditText contentInput = view.findViewById(R.id.command_content);
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The filter only affects what is typed from now on, and text already in the field
                // stays as it is.
                contentInput.setHexMode(checkedId == R.id.radio_command_hex);
            }
        });
        typeGroup.check(R.id.radio_command_text);

        new AlertDialog.Builder(this)
                .setTitle(R.string.add_command)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameInput.getText().toString();
                        String content = contentInput.getText().toString();
                        // An empty name or content is refused with a toast, and clearing the flag
                        // leaves the dialog open with what was typed.
                        if (name.length() == 0 || content.length() == 0) {
                            Toast.makeText(MessageListActivity.this, R.string.command_not_empty, Toast.LENGTH_LONG).show();
                            setDialogClosable(dialog, false);
                            return;
                        }
                        byte[] data;
                        if (typeGroup.getCheckedRadioButtonId() == R.id.radio_command_hex) {
                            // A null result means the hex could not be parsed, so an alert is
                            // shown and nothing is stored.
                            data = BlueSPPActivity.parseHex(content);
                            if (data == null) {
                                BlueSPPActivity.showAlert(MessageListActivity.this);
                                setDialogClosable(dialog, false);
                                return;
                            }
                        } else {
                            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(MessageListActivity.this);
                            String eolString = p.getString("EOL", "CR+LF");
                            // "CR" gives "\r" and "LF" gives "\n", while any other value,
                            // including the default "CR+LF", gives "\r\n". With CR, for example,
                            // "a\nb" becomes "a\rb".
                            String eol = eolString.equals("CR") ? "\r" : eolString.equals("LF") ? "\n" : "\r\n";
                            try {
                                // An unknown Charset name throws, so the stack trace is printed,
                                // nothing is stored and the dialog stays open.
                                data = content.replace("\n", eol).getBytes(p.getString("Charset", "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                setDialogClosable(dialog, false);
                                return;
                            }
                        }
                        // putString replaces any command already saved under the same name.
                        commands.edit().putString(name, Base64.encodeToString(data, Base64.DEFAULT)).commit();
                        refresh();
                        // Setting the flag again is needed after an earlier refused attempt
                        // cleared it, or this click's dismiss would do nothing.
                        setDialogClosable(dialog, true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is reset before cancel(), or a dialog left unclosable by a
                        // refused OK could not be cancelled.
                        setDialogClosable(dialog, true);
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * A dialog dismisses itself only while its mShowing flag is set, so clearing the flag makes
     * the dismiss that follows a button click do nothing, and setting it lets the dialog close.
     */
    public static void setDialogClosable(DialogInterface dialog, boolean closable) {
        try {
            // When the field cannot be found or set, the exception is only printed, and the
            // buttons then close the dialog as they normally do.
            Field showing = Dialog.class.getDeclaredField("mShowing");
            showing.setAccessible(true);
            // The DialogInterface passed in is an AlertDialog, a subclass of Dialog, so the field
            // is set on that instance.
            showing.set(dialog, closable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
