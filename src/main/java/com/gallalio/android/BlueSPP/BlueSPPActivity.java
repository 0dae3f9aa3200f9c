/*
 * Runs a Bluetooth serial terminal with four pager pages: a message list, a running received-text
 * view, press/release buttons and two-state toggle buttons. Every outgoing path ends in sendBytes,
 * which writes through the BluetoothConnection when connected and otherwise opens
 * DeviceListActivity. Connection events come back as Handler messages to MessageHandler on the UI
 * thread; it updates the title, menu, chat list and received text, and saves or restores
 * per-device history keyed by MAC address. loadPreferences fills the shared fields (eol, charset,
 * hex flags) that each send and receive path reads, and it must run after the connection exists so
 * the incoming-access flag reaches it. notifyOnStop decides whether onStop posts an ongoing
 * notification; paths that open the app's own screens clear it, and onStart sets it again.
 * onCreate finishes the activity when the SHA-1 of the signing certificate matches neither stored
 * table.
 */
package com.gallalio.android.BlueSPP;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.gallalio.android.common.about.AboutActivity;
import com.gallalio.android.common.filedialog.FileChoiceActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods called here without a definition in this class, such as showInterstitialAd,
 * initBannerView and requestStartupPermissions, come from BaseAppActivity.
 */
public class BlueSPPActivity extends BaseAppActivity {

    /**
     * Both are filled only by MessageHandler case 4. deviceAddress is also the key for saved chat
     * history in the "recent_info" preferences, so it must be set before the state change to
     * CONNECTED or NONE arrives.
     */
    private String deviceName = "";
    private String deviceAddress = "";

    /**
     * Each "\n" in typed or configured text is replaced by this before encoding. loadPreferences
     * maps "CR+LF", "CR" and "LF" to it, and any other stored value leaves the previous value
     * unchanged.
     */
    private String eol = "\r\n";

    /**
     * Backs the list on the message page. Sent entries use the title "_me_" and received ones use
     * the device name. The contents are written to "recent_info" on STATE_NONE and read back on
     * STATE_CONNECTED.
     */
    private TitledTextAdapter chatAdapter;
    /**
     * Collects all received text on the chat page, appended without separators. It is stored as
     * element 1 of the per-device history array.
     */
    private TextView chatText;

    /**
     * Stays null when the device has no Bluetooth; onCreate then shows a toast and finishes.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Created only in initConnection, with messageHandler as its callback, so it is null until
     * Bluetooth is enabled and onStart or the enable result has run.
     */
    BluetoothConnection connection = null;

    /**
     * The charset name is used both to encode outgoing text and to decode incoming bytes. An
     * unsupported name raises UnsupportedEncodingException, which each caller catches and logs.
     */
    private String charset = "UTF-8";
    /**
     * Set from preferences. When sendAsText is false, typed input goes through parseHex. When
     * recvAsText is false, received bytes are shown through bytesToHex. When alwaysShowChatSummary
     * is false, list entries are added only while page 0 is showing.
     */
    private boolean sendAsText = true, recvAsText = true, alwaysShowChatSummary = true;

    /**
     * Set back to true in onStart. Paths that launch this app's own screens set it false so that
     * leaving for them does not post the notification in onStop.
     */
    boolean notifyOnStop = true;

    /**
     * loadPreferences switches both inputs into hex mode whenever sending as text is turned off.
     */
    private HexEditText sendInput, chatInput;

    /**
     * The order in which onCreate adds views fixes the pager indices: 0 message list, 1 received
     * text, 2 quick buttons, 3 toggles. The handler and the context-menu code test indices 0 and
     * 1.
     */
    List<View> pages;
    List<String> tabTitles;

    private ViewPager pager;

    /**
     * Wraps chatText; it is scrolled to the bottom after each received chunk.
     */
    private ScrollView recvScrollView;

    View messagePage, chatPage, quickButtonPage;
    private View toggleButtonPage;

    /* 处理蓝牙连接发来的消息 */
    static class MessageHandler extends Handler {
        /**
         * Held weakly so that the handler, which BluetoothConnection keeps, does not by itself
         * keep the activity reachable.
         */
        WeakReference<BlueSPPActivity> activityRef;
        /**
         * Lives across messages: it is created on STATE_CONNECTING and dismissed and cleared on
         * CONNECTED, NONE or LISTEN, so only one connecting dialog is open at a time.
         */
        private ProgressDialog progressDialog = null;

        MessageHandler(BlueSPPActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * msg.what selects the event. 1 is a state change with the new state in arg1. 2 is
         * received bytes in obj with the valid count in arg1. 3 is bytes just sent. 4 is a
         * connected device with name and MAC in the data bundle. 5 is a user close, 6 is a failed
         * connection and 7 is free toast text. Cases only build the toast, and it is shown once at
         * the end.
         */
        @Override
        public void handleMessage(Message msg) {
            final BlueSPPActivity activity = activityRef.get();
            // Remains null for cases 1 to 3, so those cases show no toast.
            Toast toast = null;
            switch (msg.what) {
                case 1: // connection state changed
                    switch (msg.arg1) {
                        case BluetoothConnection.STATE_CONNECTED: // restore the chat history of this device
                            activity.getSupportActionBar().setTitle(activity.deviceName);
                            activity.supportInvalidateOptionsMenu();
                            // The stored value is a JSON array string: element 0 is an array of
                            // {msg_chat_sender, msg_chat_message} objects and element 1 is the
                            // received text. This matches what the STATE_NONE branch writes.
                            SharedPreferences recent = activity.getSharedPreferences("recent_info", Context.MODE_PRIVATE);
                            try {
                                // The list is cleared before parsing. For a device with no saved
                                // history, getString returns "", the JSONArray constructor throws
                                // JSONException, and the list stays empty while chatText keeps its
                                // current text.
                                activity.chatAdapter.clear();
                                JSONArray history = new JSONArray(recent.getString(activity.deviceAddress, ""));
                                JSONArray messages = history.getJSONArray(0);
                                for (int i = 0; i < messages.length(); i++) {
                                    JSONObject obj = messages.getJSONObject(i);
                                    activity.chatAdapter.add(new TitledText(obj.getString("msg_chat_sender"), obj.getString("msg_chat_message")));
                                }
                                // setText replaces the current received text with the saved text
                                // rather than appending to it.
                                activity.chatText.setText(history.getString(1));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Dismissed after the history restore, whether or not the restore
                            // succeeded.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            break;
                        case BluetoothConnection.STATE_CONNECTING:
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setTitle(R.string.app_name);
                            progressDialog.setMessage(activity.getString(R.string.WaitForConnected));
                            // Not cancelable by back or outside touch, so the Cancel button, which
                            // cancels the connection attempt, is the only way out besides a later
                            // state change.
                            progressDialog.setCancelable(false);
                            progressDialog.setButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.connection.cancel();
                                }
                            });
                            progressDialog.show();
                            // The action bar title is also what showNotification displays, so the
                            // notification reflects this state.
                            activity.getSupportActionBar().setTitle(R.string.WaitForConnected);
                            activity.supportInvalidateOptionsMenu();
                            break;
                        case BluetoothConnection.STATE_NONE: // save the chat history of this device, then show the lost state
                            SharedPreferences recentInfo = activity.getSharedPreferences("recent_info", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = recentInfo.edit();
                            try {
                                JSONArray messages = new JSONArray();
                                // Each object is put at its adapter position i, so the saved order
                                // matches the list order.
                                for (int i = 0; i < activity.chatAdapter.getCount(); i++) {
                                    TitledText item = activity.chatAdapter.getItem(i);
                                    if (item != null) {
                                        JSONObject obj = new JSONObject();
                                        obj.put("msg_chat_sender", item.getTitle());
                                        obj.put("msg_chat_message", item.getBody());
                                        messages.put(i, obj);
                                    }
                                }
                                // Element 0 holds the messages and element 1 the received text,
                                // the same layout the CONNECTED branch reads.
                                JSONArray history = new JSONArray();
                                history.put(0, messages);
                                history.put(1, activity.chatText.getText().toString());
                                editor.putString(activity.deviceAddress, history.toString());
                                // commit writes synchronously, so the history is stored before the
                                // title and dialog updates below run.
                                editor.commit();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        // STATE_NONE has no break and falls into this case, so after saving
                        // history it also shows the lost title and dismisses the dialog.
                        // STATE_LISTEN on its own does only the latter.
                        case BluetoothConnection.STATE_LISTEN:
                            activity.getSupportActionBar().setTitle(R.string.ConnectionLost);
                            activity.supportInvalidateOptionsMenu();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2: // recv message
                    // The buffer can be longer than the data; only the first arg1 bytes are valid,
                    // which is why both decode paths pass msg.arg1.
                    byte[] recvBuf = (byte[]) msg.obj;
                    String name = activity.deviceName;
                    String message = "";
                    if (activity.recvAsText) {
                        try {
                            // If the charset is unsupported, message stays "", so an empty entry
                            // is added and nothing is appended.
                            message = new String(recvBuf, 0, msg.arg1, activity.charset);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // For example, bytes {0x41, 0x0A} with arg1 2 give "0x41 0x0a ". The
                        // sender title gets the hex-receive suffix so hex entries can be told
                        // apart in the list.
                        message = BlueSPPActivity.bytesToHex(recvBuf, msg.arg1);
                        name += " " + activity.getString(R.string.RevcByHEX);
                    }

                    // Whether a list entry is added depends on the summary setting and pager.getCurrentItem().
                    // The received-text view always gets the message.
                    if (activity.alwaysShowChatSummary || activity.pager.getCurrentItem() == 0)
                        activity.chatAdapter.add(new TitledText(name, message));
                    // Appended unconditionally and without a separator, so the received-text page
                    // shows the raw stream even when no list entry was added.
                    activity.chatText.append(message);
                    // Posted so the scroll runs after the appended text has been laid out;
                    // scrolling at once would stop short of the new bottom.
                    activity.recvScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.recvScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                    break;
                case 3: // send message
                    // Unlike case 2, the whole array is the sent data, so sendBuf.length is used
                    // as the count.
                    byte[] sendBuf = (byte[]) msg.obj;
                    String sentMessage = "";
                    if (activity.sendAsText) {
                        try {
                            sentMessage = new String(sendBuf, activity.charset);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        sentMessage = BlueSPPActivity.bytesToHex(sendBuf, sendBuf.length);
                    }

                    // This is the same rule as for received data written as an early exit: with
                    // the summary setting off, sent data is listed only while page 0 is current.
                    if ((!activity.alwaysShowChatSummary) && activity.pager.getCurrentItem() != 0)
                        break;
                    activity.chatAdapter.add(new TitledText("_me_", sentMessage));
                    break;
                case 4:
                    // Sets the fields that later history saves and restores use as their
                    // preference key.
                    activity.deviceName = msg.getData().getString("device_name");
                    activity.deviceAddress = msg.getData().getString("device_mac");
                    toast = Toast.makeText(activity, activity.getString(R.string.DeviceConnect) + activity.deviceName, Toast.LENGTH_SHORT);
                    // Only connections flagged as initiated from this side are remembered as
                    // "_lastDevice", which initConnection uses for auto-connect.
                    if (msg.getData().getBoolean("is_initiative", false)) {
                        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = p.edit();
                        editor.putString("_lastDevice", activity.deviceAddress);
                        editor.commit();
                    }
                    break;
                case 5:
                    // Case 5 is the user-closed event; it also shows the interstitial before the
                    // toast.
                    activity.showInterstitialAd();
                    toast = Toast.makeText(activity, R.string.UserClose, Toast.LENGTH_SHORT);
                    break;
                case 6:
                    toast = Toast.makeText(activity, R.string.ConnectionFailed, Toast.LENGTH_SHORT);
                    break;
                case 7:
                    // Case 7 shows arbitrary text supplied by the sender under the "toast" key.
                    toast = Toast.makeText(activity, msg.getData().getString("toast"), Toast.LENGTH_SHORT);
                    break;
            }

            if (toast != null) {
                toast.show();
            }
        }
    }

    private static final String saveDir = Environment.getExternalStorageDirectory().getPath();
    /**
     * Created during field initialisation on the thread building the activity, so the no-argument
     * Handler constructor binds it to that thread's looper and connection callbacks run there. It
     * is passed to each new BluetoothConnection.
     */
    private final Handler messageHandler = new BlueSPPActivity.MessageHandler(this);

    /**
     * Each table has 20 entries, the size of a SHA-1 digest. onCreate compares the signing
     * certificate's SHA-1 byte by byte with altSignatureHashes first and then with
     * signatureHashes.
     */
    private static final int[] signatureHashes = { 135, 26, 145, 56, 7, 168, 102, 245, 199, 215, 216, 78, 56, 97, 221, 204, 174, 202, 254, 139 };
    private static final int[] altSignatureHashes = { 222, 93, 246, 175, 51, 59, 64, 247, 144, 39, 245, 5, 81, 186, 62, 119, 35, 148, 78, 176 };

    /**
     * Builds the four pages, wires every send path, selects the start page, checks the signature,
     * adds the banner and checks for a Bluetooth adapter. The connection itself is created later,
     * from onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // 获取页面 View 对象
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated with no parent; the pager adapter attaches them to the ViewPager.
        messagePage = mInflater.inflate(R.layout.activity_message, null);
        chatPage = mInflater.inflate(R.layout.activity_chat, null);
        quickButtonPage = mInflater.inflate(R.layout.quick_buttons, null);
        toggleButtonPage = mInflater.inflate(R.layout.toggle_buttons, null);

        // 消息页面初始化
        sendInput = messagePage.findViewById(R.id.edit1);
        ImageButton sendButton = messagePage.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // sendString treats empty input as a request to open the saved-commands dialog
                // instead of sending.
                sendString(sendInput.getText().toString());
            }
        });

        final List<TitledText> chatList = new ArrayList<>();
        chatAdapter = new TitledTextAdapter(this, chatList);
        ListView chatListView = messagePage.findViewById(R.id.chat_list_view);
        chatListView.setDivider(null);
        chatListView.setAdapter(chatAdapter);
        // The list's context menu comes from MessageListContextMenu, and the chosen item is
        // handled in onContextItemSelected's page-0 branch.
        registerForContextMenu(chatListView);
        chatListView.setOnCreateContextMenuListener(new MessageListContextMenu(this));

        // 聊天页面初始化
        chatText = chatPage.findViewById(R.id.RecvText);
        recvScrollView = chatPage.findViewById(R.id.RecvScrollView);
        chatInput = chatPage.findViewById(R.id.chat_edit_text);
        // The received text gets its own context menu, handled in onContextItemSelected's page-1
        // branch.
        registerForContextMenu(chatText);
        chatText.setOnCreateContextMenuListener(new ChatContextMenu(this));

        // 设置发送按钮点击
        ImageButton sendButton_chat = chatPage.findViewById(R.id.chat_send_button);
        sendButton_chat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike sendString, this button does nothing when there is no connection object
                // or the input is empty; it does not open the commands dialog.
                if (connection != null) {
                    String str = chatInput.getText().toString();
                    if (str.length() > 0) {
                        byte[] send;
                        if (sendAsText) {
                            // With CR+LF selected, "a\nb" becomes "a\r\nb" before encoding.
                            String text = str.replace("\n", eol);
                            try {
                                send = text.getBytes(charset);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                send = null;
                            }
                        } else {
                            // A bad hex string shows the alert and sends nothing. In text mode, a
                            // charset failure leaves send null, and sendBytes then returns without
                            // writing.
                            send = parseHex(str);
                            if (send == null) {
                                showAlert(BlueSPPActivity.this);
                                return;
                            }
                        }
                        sendBytes(send);
                    }
                }
            }
        });

        // 初始化快捷命令
        List<ToggleButton> toggleButtons = new ArrayList<>();
        // The quick-button page reuses the same twelve ids; each lookup is made in its own page
        // view, so the two sets do not collide.
        toggleButtons.add(toggleButtonPage.findViewById(R.id.ToggleButton1));
        toggleButtons.add(toggleButtonPage.findViewById(R.id.ToggleButton02));
        toggleButtons.add(toggleButtonPage.findViewById(R.id.ToggleButton03));
        toggleButtons.add(toggleButtonPage.findViewById(R.id.ToggleButton04));
        toggleButtons.add(toggleButtonPage.findViewById(R.id.ToggleButton05));
        toggleButtons.add(toggleButtonPage.findViewById(R.id.ToggleButton06));
        toggleButtons.add(toggleButtonPage.findViewById(R.id.ToggleButton07));
        toggleButtons.add(toggleButtonPage.findViewById(R.id.ToggleButton08));
        toggleButtons.add(toggleButtonPage.findViewById(R.id.ToggleButton09));
        toggleButtons.add(toggleButtonPage.findViewById(R.id.ToggleButton10));
        toggleButtons.add(toggleButtonPage.findViewById(R.id.ToggleButton11));
        toggleButtons.add(toggleButtonPage.findViewById(R.id.ToggleButton12));

        for (ToggleButton toggleButton : toggleButtons) {
            // Settings are stored per view id and attached as the tag, so click and long-click
            // handlers find them through getTag.
            KeyboardStore store = new KeyboardStore(this, toggleButton.getId());
            toggleButton.setTag(store);
            // Status 1 labels the unchecked (off) state and status 0 the checked (on) state.
            // onToggleClick sends data 0 when a button becomes checked and data 1 when it becomes
            // unchecked.
            String statusTitle = store.getStatus(1);
            toggleButton.setText(statusTitle);
            toggleButton.setTextOff(statusTitle);
            toggleButton.setTextOn(store.getStatus(0));
            // Returning true consumes the long press, so no click, and so no toggle and send,
            // follows the edit.
            toggleButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    editToggleConfig(v);
                    return true;
                }
            });
            toggleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    onToggleClick(arg0);
                }
            });
        }

        // 初始化快捷按键
        List<Button> buttons = new ArrayList<>();
        buttons.add(quickButtonPage.findViewById(R.id.ToggleButton1));
        buttons.add(quickButtonPage.findViewById(R.id.ToggleButton02));
        buttons.add(quickButtonPage.findViewById(R.id.ToggleButton03));
        buttons.add(quickButtonPage.findViewById(R.id.ToggleButton04));
        buttons.add(quickButtonPage.findViewById(R.id.ToggleButton05));
        buttons.add(quickButtonPage.findViewById(R.id.ToggleButton06));
        buttons.add(quickButtonPage.findViewById(R.id.ToggleButton07));
        buttons.add(quickButtonPage.findViewById(R.id.ToggleButton08));
        buttons.add(quickButtonPage.findViewById(R.id.ToggleButton09));
        buttons.add(quickButtonPage.findViewById(R.id.ToggleButton10));
        buttons.add(quickButtonPage.findViewById(R.id.ToggleButton11));
        buttons.add(quickButtonPage.findViewById(R.id.ToggleButton12));

        for (Button button : buttons) {
            // Data index 1 is sent when the finger goes down and index 0 when it is lifted.
            KeyboardTwoStore store = new KeyboardTwoStore(this, button.getId());
            button.setTag(store);
            String title = store.getTitle();
            button.setText(title);
            // The return value is inverted. A press that actually sent data returns false so the
            // button's normal touch handling still runs. A press that sent nothing returns true
            // and consumes the event. Release and all other actions leave ret true, so they return
            // false.
            button.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    boolean ret = true;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ret = sendButtonData(v, 1);
                            break;
                        case MotionEvent.ACTION_UP:
                            sendButtonData(v, 0);
                            // 长按后松开时编辑按键配置
                            if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout())
                                editButtonConfig(v);
                            break;
                    }

                    return !ret;
                }
            });
        }

        // 显示在Pager中
        pages = new ArrayList<>();
        // Adding these in this order is what gives the indices that the handler and context menu
        // rely on.
        pages.add(messagePage);
        pages.add(chatPage);
        pages.add(quickButtonPage);
        pages.add(toggleButtonPage);
        tabTitles = Arrays.asList(getResources().getStringArray(R.array.titles_array));

        PagesAdapter pagerAdapter = new PagesAdapter(this);
        pager = findViewById(R.id.pager);
        PagerTabStrip pagerTabStrip = findViewById(R.id.pager_title_strip);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(android.R.color.holo_blue_dark));
        pagerTabStrip.setVisibility(View.VISIBLE);
        ViewPager.LayoutParams pagerParams = (ViewPager.LayoutParams) pagerTabStrip.getLayoutParams();
        // Marked as decor so the ViewPager lays the tab strip out as decoration and not as one of
        // its pages.
        pagerParams.isDecor = true;

        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new PageChangeListener(this));

        // 读取默认页面
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // The default page index is stored as a string such as "1" and parsed here.
        String defaultViewString = p.getString("DEFAULT_VIEW", "0");
        pager.setCurrentItem(Integer.parseInt(defaultViewString));

        // 校验应用签名，不匹配则退出
        boolean flag_match_signatures = false;
        // The first signature is parsed as an X.509 certificate and its encoded form is hashed
        // with SHA-1. The result is compared with two tables, and a match with either keeps the
        // activity open.
        PackageManager pm = this.getPackageManager();
        String packageName = this.getPackageName();

        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            byte[] signature = info.signatures[0].toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(signature);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(bais);
            byte[] certEncoded = cert.getEncoded();

            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] certHash = md.digest(certEncoded);

            if (certHash.length == signatureHashes.length) {
                boolean good = true;
                for (int i = 0; i < certHash.length; i++) {
                    // Java bytes are signed, so each byte is masked before comparing; for example
                    // (byte) 0xFF is -1 and becomes 255.
                    if (altSignatureHashes[i] != (certHash[i] & 0xff)) {
                        good = false;
                        break;
                    }
                }
                if (!good) {
                    good = true;
                    for (int i = 0; i < certHash.length; i++) {
                        if (signatureHashes[i] != (certHash[i] & 0xff)) {
                            good = false;
                            break;
                        }
                    }
                }

                // If an exception occurs or the digest length differs, this is never reached and
                // the flag stays false.
                flag_match_signatures = good;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // finish only schedules the close, so the rest of onCreate still runs after a mismatch.
        if (!flag_match_signatures) finish();

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Allows all operations on the main thread, which covers the synchronous preference
        // commits and file writes that run from UI callbacks here.
        StrictMode.setThreadPolicy(policy);

        // The banner is added only when the base class returns a view for it.
        View bannerView = initBannerView();
        if (bannerView != null) {
            FrameLayout adLayout = findViewById(R.id.ad_container);
            adLayout.addView(bannerView);
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity closes. onStart's enable request is guarded by a null
        // check on the adapter.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.BTN_NO, Toast.LENGTH_LONG).show();
            finish();
        }

        requestStartupPermissions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.selector, menu);
        // The first menu item is forced into the action bar as an always-visible action.
        MenuItem item = menu.getItem(0);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.MenuConnect:
                // 状态 3 表示已连接
                if ((connection == null) || (connection.getState() != BluetoothConnection.STATE_CONNECTED)) {
                    // Leaving for the device list should not post the background notification.
                    notifyOnStop = false;
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    // Request code 1 is handled in onActivityResult, which connects to the address
                    // returned.
                    startActivityForResult(serverIntent, 1);
                } else {
                    if (connection.getState() == BluetoothConnection.STATE_CONNECTED) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.MenuDisConnect)
                                .setMessage(String.format(
                                        getString(R.string.DisConnectDevice_Msg3),
                                        deviceName))
                                .setPositiveButton(
                                        android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                // Disconnecting keeps the same BluetoothConnection
                                                // object: it is stopped and then started again, not
                                                // replaced.
                                                connection.stop();
                                                connection.start();
                                                showInterstitialAd();
                                            }
                                        })
                                .setNegativeButton(android.R.string.no, null).create()
                                .show();
                    }
                }

                return true;

            case R.id.MenuOption:
                // Shows the device address, name and sent and received counts.
                // onPrepareOptionsMenu enables this item only while connected, so connection is
                // set when it runs.
                View view = LayoutInflater.from(this).inflate(R.layout.settings, null);
                TextView address, name, traffic_up, traffic_down;
                address = view.findViewById(R.id.settings_address);
                name = view.findViewById(R.id.settings_name);
                traffic_up = view.findViewById(R.id.settings_traffic_up);
                traffic_down = view.findViewById(R.id.settings_traffic_down);
                address.setText(deviceAddress);
                name.setText(deviceName);
                traffic_up.setText(Integer.toString(connection.getSentCount()));
                traffic_down.setText(Integer.toString(connection.getReceivedCount()));

                AlertDialog settingsDialog = new AlertDialog.Builder(this).setTitle(R.string.MenuOption)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                settingsDialog.show();
                return true;

            case R.id.MenuDiscoverable:
                // The system request is made only when not already discoverable, and asks for 300
                // seconds of discoverability.
                if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                    startActivity(discoverableIntent);
                }
                return true;

            case R.id.menu_clear_chat_msg:
                new AlertDialog.Builder(BlueSPPActivity.this)
                        .setTitle(R.string.menu_clear_chat_msg)
                        .setMessage(R.string.confirm_clear_chat_msg)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Only the on-screen list and text are cleared. The stored
                                        // history is overwritten the next time STATE_NONE saves.
                                        chatText.setText("");
                                        chatAdapter.clear();
                                    }
                                }).setNegativeButton(android.R.string.no, null)
                        .show();
                return true;

            case R.id.menu_open_preferences: {
                notifyOnStop = false;
                // On return, onActivityResult reloads the preferences, so new EOL, charset and hex
                // settings take effect at once.
                startActivityForResult(new Intent(this, Preferences.class), REQUEST_PREFERENCES);
            }
            return true;

            case R.id.menu_send_file: {
                // Without storage permission, the request uses code 300, and
                // onRequestPermissionsResult opens the file chooser once the permission is
                // granted.
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    androidx.core.app.ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            300);
                    Toast.makeText(this, R.string.request_permission, Toast.LENGTH_LONG).show();
                } else {
                    if (!Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        Toast.makeText(this, R.string.SDCard_NOT_Prepared, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    Intent intent = new Intent(this, FileChoiceActivity.class);
                    intent.putExtra("type", 1);
                    // The chosen path returns under REQUEST_PICK_FILE, and the chat list is then
                    // written to it.
                    startActivityForResult(intent, REQUEST_PICK_FILE);
                    notifyOnStop = false;
                }
            }
            return true;

            case R.id.menu_commands:
                showCommandsDialog();
                return true;

            case R.id.menu_about:
                notifyOnStop = false;
                AboutActivity.start(this, R.string.app_name, R.drawable.ic_launcher);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isConnected = false;
        if (connection != null) {
            if (connection.getState() != BluetoothConnection.STATE_CONNECTED) {
                menu.findItem(R.id.MenuConnect).setTitle(R.string.MenuConnect);
            } else {
                menu.findItem(R.id.MenuConnect).setTitle(R.string.MenuDisConnect);
            }
            isConnected = (connection.getState() == BluetoothConnection.STATE_CONNECTED);
        } else {
            menu.findItem(R.id.MenuConnect).setTitle(R.string.MenuConnect);
        }
        MenuItem optionItem = menu.findItem(R.id.MenuOption);
        if (optionItem != null) {
            optionItem.setEnabled(isConnected);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Posts an ongoing notification that cannot be cleared; tapping it brings this activity back.
     * It uses id 1337, the same id cancelNotification removes. Any exception is ignored, so a
     * failure just means no notification.
     */
    public void showNotification() {
        try {
            NotificationManager nm = (NotificationManager) this
                    .getSystemService(android.content.Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(this, BlueSPPActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
            String id = "bluespp_default_id";
            if (Build.VERSION.SDK_INT >= 26) {
                // Importance is lowered to LOW before the channel is registered, so the channel
                // gets that level when it is first created; registering the same id again on later
                // calls does not create a second channel.
                NotificationChannel mChannel = new NotificationChannel(id, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                mChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
            }
            androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, id);

            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            // Uses the current action bar title, so the notification shows the device name, the
            // waiting text or the lost text.
            notificationBuilder.setContentText(getSupportActionBar().getTitle());
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setShowWhen(true);
            Notification notif = notificationBuilder.build();
            // The flags are set again on the built notification in addition to setOngoing, so the
            // user cannot swipe it away.
            notif.flags |= Notification.FLAG_ONGOING_EVENT;
            notif.flags |= Notification.FLAG_NO_CLEAR;
            nm.notify(1337, notif);
        } catch (Exception ee) {
        }
    }

    /**
     * Returns what connection.write returns, and callers treat a value above 0 as success. A null
     * buffer returns 0 at once. When not connected, it returns 0 after showing a toast and opening
     * the device list, so a send attempt doubles as a reconnect prompt.
     */
    private int sendBytes(byte[] send) {
        int retVal = 0;
        if (send == null) return retVal;
        if (connection.getState() == BluetoothConnection.STATE_CONNECTED) {
            retVal = connection.write(send);
        } else {
            Toast.makeText(this, R.string.CheckConnection, Toast.LENGTH_SHORT).show();
            notifyOnStop = false;
            Intent serverIntent = new Intent(BlueSPPActivity.this, DeviceListActivity.class);
            startActivityForResult(serverIntent, 1);
            /* Prompt to connect to another Device */
        }
        return retVal;
    }

    /**
     * Writes the first length bytes as "0x" plus two hex digits and a trailing space. Negative
     * bytes print as their unsigned value, so {10, -1} gives "0x0a 0xff ".
     */
    public static String bytesToHex(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%1$#04x ", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Shown on every path where parseHex returns null.
     */
    public static void showAlert(Context context) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.wrong_hex_title)
                .setMessage(R.string.wrong_hex_message)
                .setPositiveButton(android.R.string.ok, null).create()
                .show();
    }

    /**
     * Edits one toggle button's settings. Fields A hold index 1 (unchecked status and its data)
     * and fields B hold index 0 (checked). OK validates and converts both sides before anything is
     * stored, so a failure leaves the store unchanged.
     */
    private void editToggleConfig(final View v) {
        final KeyboardStore store = (KeyboardStore) v.getTag();
        if (store == null)
            return;
        final ToggleButton button = (ToggleButton) v;

        LayoutInflater factory = LayoutInflater.from(this);
        final View editDialogView = factory.inflate(R.layout.edit_config_dialog, null);

        final EditText statusA, statusB;
        statusA = editDialogView.findViewById(R.id.edit_status_a);
        final RadioGroup radioA = editDialogView.findViewById(R.id.radio_edit_on);
        final HexEditText inputA = editDialogView.findViewById(R.id.edit_config_a);

        statusB = editDialogView.findViewById(R.id.edit_status_b);
        final RadioGroup radioB = editDialogView.findViewById(R.id.radio_edit_off);
        final HexEditText inputB = editDialogView.findViewById(R.id.edit_config_b);

        statusA.setText(store.getStatus(1));
        statusB.setText(store.getStatus(0));

        // These listeners are attached before the check calls below, so the checks switch each
        // input into the stored mode before its text is set.
        radioA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                inputA.setHexMode((checkedId == R.id.radio_edit_on_hex));
            }
        });

        radioB.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                inputB.setHexMode((checkedId == R.id.radio_edit_off_hex));
            }
        });

        radioA.check(store.isHex(1) ? R.id.radio_edit_on_hex : R.id.radio_edit_on_text);
        radioB.check(store.isHex(0) ? R.id.radio_edit_off_hex : R.id.radio_edit_off_text);

        inputA.setText(store.getText(1));
        inputB.setText(store.getText(0));

        AlertDialog dialogEditToggle = new AlertDialog.Builder(this)
                .setTitle(R.string.edit_config_dialog)
                .setView(editDialogView)
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String statusAString = statusA.getText().toString();
                                String statusBString = statusB.getText().toString();
                                String inputAString = inputA.getText().toString();
                                String inputBString = inputB.getText().toString();
                                // Both data fields must be non-empty, but the status labels may be
                                // left empty.
                                if (inputAString.length() == 0
                                        || inputBString.length() == 0) {
                                    Toast.makeText(BlueSPPActivity.this,
                                                    R.string.config_not_empty,
                                                    Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    // The {0} defaults remain only when text encoding throws.
                                    byte[] dataAArray = {0};
                                    byte[] dataBArray = {0};
                                    if (radioA.getCheckedRadioButtonId() == R.id.radio_edit_on_text) {
                                        inputAString = inputAString.replace("\n", eol);
                                        try {
                                            dataAArray = inputAString
                                                    .getBytes(charset);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        dataAArray = parseHex(inputAString);
                                        if (dataAArray == null) {
                                            showAlert(BlueSPPActivity.this);
                                            // Every error path passes false and the success and
                                            // cancel paths pass true, so an invalid entry is
                                            // reported without saving.
                                            MessageListActivity.setDialogClosable(dialog, false);
                                            return;
                                        }
                                    }

                                    if (radioB.getCheckedRadioButtonId() == R.id.radio_edit_off_text) {
                                        inputBString = inputBString.replace("\n", eol);
                                        try {
                                            dataBArray = inputBString
                                                    .getBytes(charset);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        dataBArray = parseHex(inputBString);
                                        if (dataBArray == null) {
                                            showAlert(BlueSPPActivity.this);
                                            MessageListActivity.setDialogClosable(dialog, false);
                                            return;
                                        }
                                    }

                                    store.setHex(1, (radioA.getCheckedRadioButtonId() == R.id.radio_edit_on_hex));
                                    store.setHex(0, (radioB.getCheckedRadioButtonId() == R.id.radio_edit_off_hex));
                                    // In text mode the stored text is the string after the EOL
                                    // replacement, so line breaks come back as the chosen
                                    // terminator the next time the editor opens.
                                    store.setText(1, inputAString);
                                    store.setText(0, inputBString);

                                    store.setStatus(1, statusAString);
                                    store.setStatus(0, statusBString);

                                    store.setData(1, dataAArray);
                                    store.setData(0, dataBArray);
                                    store.save();

                                    // An empty label keeps the old textOn or textOff, while
                                    // setText below shows the new label even when it is empty.
                                    if (!TextUtils.isEmpty(statusAString))
                                        button.setTextOff(statusAString);
                                    if (!TextUtils.isEmpty(statusBString))
                                        button.setTextOn(statusBString);
                                    if (button.isChecked()) {
                                        button.setText(statusBString);
                                    } else {
                                        button.setText(statusAString);
                                    }

                                    MessageListActivity.setDialogClosable(dialog, true);
                                    return;
                                }
                                MessageListActivity.setDialogClosable(dialog, false);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                MessageListActivity.setDialogClosable(dialog, true);
                                dialog.cancel();
                            }
                        }).create();

        dialogEditToggle.show();
    }

    /**
     * Returns true only when the store has non-empty data for this index and sendBytes reports
     * bytes written. onTouch uses this to decide whether to let the press continue.
     */
    private boolean sendButtonData(View view, int index) {
        KeyboardTwoStore store = (KeyboardTwoStore) view.getTag();
        if (store == null) return false;
        byte[] buf = store.getData(index);
        if (buf != null && buf.length > 0)
            return (sendBytes(buf) > 0);
        return false;
    }

    /**
     * The "click_down" fields load and save store index 0, which the touch listener sends on
     * release. The "click_up" fields hold index 1, which is sent on press.
     */
    private void editButtonConfig(final View v) {
        final KeyboardTwoStore store = (KeyboardTwoStore) v.getTag();
        if (store == null) return;
        final Button button = (Button) v;

        LayoutInflater factory = LayoutInflater.from(this);
        final View editDialogView = factory.inflate(R.layout.edit_keyboard_config, null);

        final EditText titleText = editDialogView.findViewById(R.id.edit_title);

        final RadioGroup radioA = editDialogView.findViewById(R.id.radio_edit_click_down);
        final HexEditText dataA = editDialogView.findViewById(R.id.edit_config_click_down);

        final RadioGroup radioB = editDialogView.findViewById(R.id.radio_edit_click_up);
        final HexEditText dataB = editDialogView.findViewById(R.id.edit_config_click_up);

        titleText.setText(store.getTitle());

        radioA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dataA.setHexMode((checkedId == R.id.radio_edit_click_down_hex));
            }
        });

        radioB.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dataB.setHexMode((checkedId == R.id.radio_edit_click_up_hex));
            }
        });

        radioA.check(store.isHex(0) ? R.id.radio_edit_click_down_hex :
                R.id.radio_edit_click_down_text);
        radioB.check(store.isHex(1) ? R.id.radio_edit_click_up_hex :
                R.id.radio_edit_click_up_text);

        dataA.setText(store.getText(0));
        dataB.setText(store.getText(1));

        AlertDialog dialog_keyboard_config = new AlertDialog.Builder(this)
                .setTitle(R.string.edit_config_dialog)
                .setView(editDialogView)
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String titleStr = titleText.getText().toString();
                                String dataAString = dataA.getText().toString();
                                String dataBString = dataB.getText().toString();

                                // Unlike the toggle editor there is no empty check. An empty text
                                // field encodes to zero bytes, which sendButtonData then skips. An
                                // empty hex field fails because "" splits to one empty part that
                                // does not parse.
                                byte[] dataADecoded = {0};
                                byte[] dataBDecoded = {0};
                                if (radioA.getCheckedRadioButtonId() == R.id.radio_edit_click_down_text) {
                                    dataAString = dataAString.replace("\n", eol);
                                    try {
                                        dataADecoded = dataAString.getBytes(charset);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    dataADecoded = parseHex(dataAString);
                                    if (dataADecoded == null) {
                                        showAlert(BlueSPPActivity.this);
                                        MessageListActivity.setDialogClosable(dialog, false);
                                        return;
                                    }
                                }

                                if (radioB.getCheckedRadioButtonId() == R.id.radio_edit_click_up_text) {
                                    dataBString = dataBString.replace("\n", eol);
                                    try {
                                        dataBDecoded = dataBString.getBytes(charset);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    dataBDecoded = parseHex(dataBString);
                                    if (dataBDecoded == null) {
                                        showAlert(BlueSPPActivity.this);
                                        MessageListActivity.setDialogClosable(dialog, false);
                                        return;
                                    }
                                }

                                // The hex flags, texts and data are all saved by index, so radioB
                                // and dataB go to index 1 and radioA and dataA go to index 0.
                                store.setHex(1, (radioB.getCheckedRadioButtonId() == R.id.radio_edit_click_up_hex));
                                store.setHex(0, (radioA.getCheckedRadioButtonId() == R.id.radio_edit_click_down_hex));
                                store.setText(1, dataBString);
                                store.setText(0, dataAString);

                                store.setTitle(titleStr);
                                store.setData(1, dataBDecoded);
                                store.setData(0, dataADecoded);

                                store.save();

                                // An empty title leaves the old button text on screen even though
                                // the empty title is stored.
                                if (!TextUtils.isEmpty(titleStr))
                                    button.setText(titleStr);

                                MessageListActivity.setDialogClosable(dialog, true);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                MessageListActivity.setDialogClosable(dialog, true);
                                dialog.cancel();
                            }
                        }).create();

        dialog_keyboard_config.show();
    }

    /**
     * Splits on single spaces and needs each part to be one or two hex digits. For example, "0A ff
     * 3" gives {0x0A, 0xFF, 0x03}. "100" returns null because the part is too long. A double or
     * leading space produces an empty part, which fails to parse and returns null. A trailing
     * space is dropped by split, so "0A " gives {0x0A}.
     */
    public static byte[] parseHex(String hexString) {
        byte[] decodedData;
        try {
            String[] strParts = hexString.split(" ");
            int startIndex = 0;
            decodedData = new byte[strParts.length];
            for (String str : strParts) {
                if (str.length() > 2) return null;
                int res = Integer.parseInt(str, 16);
                decodedData[startIndex++] = (byte) res;
            }
            return decodedData;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Used by the message page's send button and by the context menu's resend. Text mode applies
     * the EOL replacement and then the charset, hex mode goes through parseHex, and empty input
     * opens the saved-commands dialog.
     */
    private void sendString(String str) {
        if (str.length() > 0) {
            byte[] send = {0};
            if (sendAsText) {
                String text = str.replace("\n", eol);
                try {
                    send = text.getBytes(charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                send = parseHex(str);
                if (send == null) {
                    showAlert(this);
                    return;
                }
            }

            sendBytes(send);
        } else {
            showCommandsDialog();
        }
    }

    /**
     * When the click listener runs, the button has already flipped, so isChecked is the new state.
     * If the matching data is missing or nothing is written, the check state is set back, so the
     * button only shows a state whose data was sent.
     */
    private boolean onToggleClick(View v) {
        KeyboardStore store = (KeyboardStore) v.getTag();
        if (store == null) return false;
        ToggleButton toggleButton = (ToggleButton) v;
        if (toggleButton.isChecked()) {
            byte[] buf = store.getData(0);
            if (buf != null && buf.length > 0 && sendBytes(buf) > 0)
                return true;
            toggleButton.setChecked(false);
        } else {
            byte[] buf = store.getData(1);
            if (buf != null && buf.length > 0 && sendBytes(buf) > 0)
                return true;
            toggleButton.setChecked(true);
        }

        return false;
    }

    /**
     * Called from onStart or after Bluetooth is enabled. loadPreferences runs after the connection
     * exists so that setAccessIncome reaches it.
     */
    private void initConnection() {
        // Each call builds a new connection that reports to messageHandler. onStart calls this
        // only when connection is null, and the Bluetooth-enable result calls it as well.
        connection = new BluetoothConnection(messageHandler);

        loadPreferences();

        // 未连接且不在连接中时自动连接上次的设备
        if ((connection.getState() != BluetoothConnection.STATE_CONNECTED) &&
                (connection.getState() != BluetoothConnection.STATE_CONNECTING)) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            // Auto-connect is off by default. "_lastDevice" is written only by handler case 4 for
            // connections started from this side.
            boolean autoConnect = p.getBoolean("autoConnect", false);
            if (autoConnect) {
                String lastDevice = p.getString("_lastDevice", null);
                if (lastDevice != null) {
                    connection.connect(lastDevice);
                }
            }
        }
    }

    /**
     * Writes each list entry's toString plus "\n", encoded with the current charset, and closes
     * the stream through try-with-resources. The file is then passed to the media scanner. Any
     * exception is logged and the method returns false.
     */
    public boolean saveChatToFile(String filePath) {
        boolean result = false;
        try {
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                for (int i = 0; i < chatAdapter.getCount(); i++) {
                    out.write((chatAdapter.getItem(i).toString() + "\n").getBytes(charset));
                }
            }
            String fn[] = {filePath};
            MediaScannerConnection.scanFile(this, fn, null, null);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void finish() {
        // Closing on purpose must not leave the ongoing notification behind when onStop runs.
        notifyOnStop = false;
        super.finish();
    }

    /**
     * Request codes: 1 is the device list, 2 is the Bluetooth enable prompt, 3 is preferences and
     * 4 is the file chooser.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: // device chosen
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle bundle = data.getExtras();
                    String address = bundle.getString("device_address");
                    // Connects to the address the device list returned under "device_address".
                    connection.connect(address);
                }
                break;

            case 2: // bluetooth enable request
                if (resultCode == Activity.RESULT_OK) {
                    initConnection();
                } else {
                    // Refusing to enable Bluetooth closes the app, because nothing here works
                    // without a connection.
                    Toast.makeText(BlueSPPActivity.this, R.string.BT_NOT_ENABLED_LEAVING, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

            case REQUEST_PREFERENCES:
                loadPreferences();
                break;

            case REQUEST_PICK_FILE:
                if (resultCode == Activity.RESULT_OK)
                    if (data != null) {
                        String pathString = data.getStringExtra("file_path");
                        if (pathString != null) {
                            // ".txt" is added only when there is no dot after the last separator.
                            // For example, "/sdcard/log" becomes "/sdcard/log.txt" while
                            // "/sdcard/log.csv" stays as it is. A dot in a directory name such as
                            // "/a.b/log" does not count, because the search starts at the last
                            // separator.
                            if (pathString.indexOf('.', pathString.lastIndexOf(File.separator)) == -1)
                                pathString = pathString + ".txt";
                            saveChatToFile(pathString);
                        }
                    }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation and closes through finish, which also suppresses the
        // notification.
        new AlertDialog.Builder(BlueSPPActivity.this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.CloseApp_Msg)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                finish();
                            }
                        })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The banner is rebuilt on each configuration change so it fits the new size or
        // orientation.
        FrameLayout adLayout = findViewById(R.id.ad_container);
        if (adLayout != null) {
            adLayout.removeAllViews();
            View bannerView = initBannerView();
            if (bannerView != null) {
                adLayout.addView(bannerView);
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The branch for pager.getCurrentItem() returning 0 works on chat list positions; the branch for 1 acts
        // on the whole received text.
        if (pager.getCurrentItem() == 0) {
            // The menu info's position is the row in chatAdapter, and the body text of that row is
            // what copy, resend and share use.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            String text = chatAdapter.getItem(info.position).getBody();
            switch (item.getItemId()) {
                case R.id.menu_edit_chat_msg_copy:
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                    return true;
                case R.id.menu_send_chat_msg:
                    // Resending reparses the body under the current send mode. In hex-send mode a
                    // received hex body such as "0x41 " fails parseHex because "0x41" has four
                    // characters, and the alert appears.
                    sendString(text);
                    return true;
                case R.id.menu_edit_chat_msg_share: {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(sendIntent, null));
                }
                return true;
            }

        } else if (pager.getCurrentItem() == 1) {
            switch (item.getItemId()) {
                case R.id.menu_edit_chat_msg_copy:
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    clipboard.setText(chatText.getText());
                    return true;
                case R.id.menu_edit_chat_msg_share: {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, chatText.getText().toString());
                    startActivity(Intent.createChooser(sendIntent, null));
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Stopping the connection here ends the link when the activity goes away, and any leftover
        // notification is removed.
        super.onDestroy();

        if (connection != null)
            connection.stop();

        cancelNotification();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 300 comes from the send-file menu. The first granted permission opens the file
        // chooser, the same as when permission was already held.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 300:
                for (int i = 0; i < Math.min(permissions.length, grantResults.length); ++i) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(this, FileChoiceActivity.class);
                        intent.putExtra("type", 1);
                        startActivityForResult(intent, REQUEST_PICK_FILE);
                        return;
                    }
                }
                break;
        }
    }

    @Override
    public synchronized void onResume() {
        // Once the activity is visible again the background notification is no longer needed.
        super.onResume();
        cancelNotification();
    }

    /* 启动时调用 */
    @Override
    public void onStart()
    {
        // notifyOnStop is reset on every start. A system-change warning blocks all Bluetooth setup
        // until OK closes the app. Otherwise Bluetooth is either enabled first, with the
        // connection created in the result, or the connection is created here if it does not exist
        // yet.
        super.onStart();
        notifyOnStop = true;

        if (BluetoothConnection.isSystemChanged(BlueSPPActivity.this)) {
            // The dialog is not cancelable and OK finishes, so the app cannot be used past this
            // warning.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.sys_chg_warning)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .create()
                    .show();
            return;
        }

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // 开启蓝牙
            final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer returns as request code 2, where initConnection runs or the app
            // closes.
            startActivityForResult(enableIntent, 2);
        } else if (connection == null) {
            initConnection();
        }
    }

    /* 停止时调用 */
    @Override
    public void onStop()
    {
        super.onStop();
        // The notification is posted only when no path above has cleared the flag since the last
        // onStart.
        if (notifyOnStop) showNotification();
    }

    /**
     * Reads the send and receive settings into the shared fields. It runs from initConnection and
     * again after the preferences screen returns. Both hex preferences are stored as "send/receive
     * as hex", so they are inverted into the text flags.
     */
    public void loadPreferences()
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        String eolString = p.getString("EOL", "CR+LF");
        if (eolString.equals("CR+LF"))
            eol = "\r\n";
        else if (eolString.equals("CR"))
            eol = "\r";
        else if (eolString.equals("LF"))
            eol = "\n";

        charset = p.getString("Charset", "UTF-8");

        sendAsText = !p.getBoolean("sendHEX", false);
        recvAsText = !p.getBoolean("recvHEX", false);
        alwaysShowChatSummary = p.getBoolean("always_display_chat_msg_summary", true);

        chatInput.setHexMode(!sendAsText);
        sendInput.setHexMode(!sendAsText);

        // The guard covers the case where no connection exists yet; the setting is applied again
        // by the call in initConnection.
        if (connection != null)
            connection.setAccessIncome(isAccessIncome());
    }

    /**
     * Uses id 1337, the same id showNotification posts under.
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1337);
    }

    /**
     * Incoming access is on by default; loadPreferences passes the value to the connection.
     */
    public boolean isAccessIncome() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        return p.getBoolean("accessIncome", true);
    }

    /**
     * These must differ from the literal request codes 1 and 2 that onActivityResult also handles.
     */
    static final int REQUEST_PICK_FILE = 4;
    static final int REQUEST_PREFERENCES = 3;

    /**
     * Saved commands are stored in "BlueSPP_Commands": the key is the name shown and the value is
     * Base64 of the bytes to send. Names are listed in the map's iteration order with no sorting.
     * With no commands saved, the dialog offers to open MessageListActivity instead.
     */
    public void showCommandsDialog() {
        final SharedPreferences preferences = getSharedPreferences("BlueSPP_Commands", Context.MODE_PRIVATE);
        final Map<String, ?> map = preferences.getAll();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);

        for (String key : map.keySet()) {
            adapter.add(key);
        }
        AlertDialog alertDialog;
        if (adapter.isEmpty()) {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.no_commands_title).setMessage(R.string.no_commands_found)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            openMessageList();
                        }
                    }).setNegativeButton(android.R.string.no, null).create();
        } else {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_commands).setSingleChoiceItems(adapter,
                            -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    String str = preferences
                                            .getString(adapter.getItem(which),
                                                    null);
                                    if (str != null) {
                                        // The stored string is decoded back to raw bytes and sent
                                        // unchanged, so the current charset and hex settings do
                                        // not apply to saved commands.
                                        byte[] buf = Base64
                                                .decode(str.getBytes(), Base64.DEFAULT);
                                        sendBytes(buf);
                                    }
                                    // One choice sends once and closes the list.
                                    dialog.cancel();
                                }
                            }).setNegativeButton(android.R.string.cancel, null).create();
        }

        alertDialog.show();
    }

    public void openMessageList() {
        // Opening the command editor is an in-app screen, so no notification should be posted when
        // this activity stops.
        notifyOnStop = false;
        startActivity(new Intent(this, MessageListActivity.class));
    }
}
