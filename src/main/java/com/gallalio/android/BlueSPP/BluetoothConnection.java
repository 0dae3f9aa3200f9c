package com.gallalio.android.BlueSPP;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * One serial link over Bluetooth RFCOMM, either connected to a chosen device or accepted from an
 * incoming one. Everything it has to tell the activity is sent to the handler: what=1 is a state
 * change with the state in arg1 (0 none, 1 listening, 2 connecting, 3 connected), 2 is received
 * bytes, 3 is written bytes, 4 is device info, 5 is a cancel by the user, 6 is a failed connect and
 * 7 is a toast. Connecting, accepting and reading run on threads of their own, so the UI thread
 * may call every public method; only write() touches the socket on the calling thread.
 */
public class BluetoothConnection {

    /** The Serial Port Profile, used both to connect and to listen. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;

    private int state = STATE_NONE;
    private boolean accessIncome = false;
    private int sentCount = 0, receivedCount = 0;

    /**
     * At most one of each. A thread that finds it is no longer the one stored here has been
     * cancelled and posts nothing more.
     */
    AcceptThread acceptThread;
    ConnectThread connectThread;
    ConnectedThread connectedThread;

    public BluetoothConnection(Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized int getSentCount() {
        return sentCount;
    }

    public synchronized int getReceivedCount() {
        return receivedCount;
    }

    /**
     * Only an idle or listening connection follows the new setting at once. A connecting or
     * connected one keeps going, and start() applies the setting when it ends.
     */
    public synchronized void setAccessIncome(boolean accessIncome) {
        this.accessIncome = accessIncome;
        if (state == STATE_NONE || state == STATE_LISTEN)
            start();
    }

    /**
     * Drops any connection, then listens for incoming connections when they are allowed (state 1),
     * else goes idle (state 0). A listener that is already running is kept.
     */
    public synchronized void start() {
        stopThreads(!accessIncome);
        if (accessIncome && acceptThread == null) {
            try {
                acceptThread = new AcceptThread(adapter.listenUsingRfcommWithServiceRecord("SerialPort", SPP_UUID));
                acceptThread.start();
            } catch (IOException e) {
                listenFailed();
            }
        }
        setState(acceptThread != null ? STATE_LISTEN : STATE_NONE);
    }

    /**
     * Connects to the device as a client on a background thread. A listener keeps running while
     * connecting, so an incoming connection can still win.
     */
    public synchronized void connect(String address) {
        stopThreads(false);
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            connectThread = new ConnectThread(device, device.createRfcommSocketToServiceRecord(SPP_UUID));
        } catch (IOException | IllegalArgumentException e) {
            // A malformed address or an adapter that is off fails like a refused connection.
            handler.sendEmptyMessage(6);
            start();
            return;
        }
        setState(STATE_CONNECTING);
        connectThread.start();
    }

    /**
     * Aborts a connection attempt. Without one, as when it ended just before the click, nothing
     * happens, so what=5 never follows the attempt's own result.
     */
    public synchronized void cancel() {
        if (connectThread == null)
            return;
        handler.sendEmptyMessage(5);
        start();
    }

    /** Ends every thread and socket. */
    public synchronized void stop() {
        stopThreads(true);
        setState(STATE_NONE);
    }

    /**
     * Writes on the calling thread, outside the lock, so a slow peer does not hold up stop() or the
     * reading thread. Returns the number of bytes written, or 0 when not connected or on failure.
     */
    public int write(byte[] buffer) {
        ConnectedThread connected;
        synchronized (this) {
            if (state != STATE_CONNECTED)
                return 0;
            connected = connectedThread;
        }
        try {
            connected.socket.getOutputStream().write(buffer);
        } catch (IOException e) {
            return 0;
        }
        synchronized (this) {
            sentCount += buffer.length;
            handler.obtainMessage(3, buffer).sendToTarget();
        }
        return buffer.length;
    }

    /**
     * Stores the build fingerprint on the first call and reports true once a later call finds
     * another one. The stored value is kept, so the warning stays until the app is reinstalled.
     */
    public static boolean isSystemChanged(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String fingerprint = p.getString("_fingerprint", null);
        if (fingerprint == null) {
            p.edit().putString("_fingerprint", Build.FINGERPRINT).commit();
            return false;
        }
        return !fingerprint.equals(Build.FINGERPRINT);
    }

    /** Posts state changes only, so stop() then start() on an idle connection posts nothing. */
    private void setState(int newState) {
        if (state == newState)
            return;
        state = newState;
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    /** Cancels the connect and connected threads, and the listener too when listener is set. */
    private void stopThreads(boolean listener) {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (listener && acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    /**
     * Called with the lock held by the thread that got the socket, after it has cleared its own
     * field. what=4 is posted before state 3, because the handler restores the history for the
     * address that what=4 sets.
     */
    private void connected(BluetoothSocket socket, BluetoothDevice device, boolean initiative) {
        stopThreads(true);
        sentCount = 0;
        receivedCount = 0;
        connectedThread = new ConnectedThread(socket);

        Message msg = handler.obtainMessage(4);
        Bundle data = new Bundle();
        data.putString("device_name", device.getName());
        data.putString("device_mac", device.getAddress());
        data.putBoolean("is_initiative", initiative);
        msg.setData(data);
        handler.sendMessage(msg);

        setState(STATE_CONNECTED);
        connectedThread.start();
    }

    /** The activity has no message of its own for this, so the text comes along as what=7. */
    private void listenFailed() {
        Message msg = handler.obtainMessage(7);
        Bundle data = new Bundle();
        data.putString("toast", "Unable to listen for incoming connections");
        msg.setData(data);
        handler.sendMessage(msg);
    }

    private static void closeQuietly(Closeable socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /** Waits for one incoming connection, then hands it over and ends. */
    class AcceptThread extends Thread {
        final BluetoothServerSocket serverSocket;

        AcceptThread(BluetoothServerSocket serverSocket) {
            this.serverSocket = serverSocket;
        }

        @Override
        public void run() {
            BluetoothSocket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                synchronized (BluetoothConnection.this) {
                    if (acceptThread != this)
                        return;
                    // Not cancelled, so listening itself broke, e.g. Bluetooth was turned off.
                    acceptThread = null;
                    closeQuietly(serverSocket);
                    listenFailed();
                    if (state == STATE_LISTEN)
                        setState(STATE_NONE);
                }
                return;
            }
            synchronized (BluetoothConnection.this) {
                if (acceptThread != this) {
                    closeQuietly(socket);
                    return;
                }
                // One peer only: the listener closes, and start() opens a new one after the link.
                acceptThread = null;
                closeQuietly(serverSocket);
                connected(socket, socket.getRemoteDevice(), false);
            }
        }

        /**
         * Interrupted as well as closed: an accept() waiting in a queue, as under Robolectric, is
         * not woken by close() alone.
         */
        void cancel() {
            closeQuietly(serverSocket);
            interrupt();
        }
    }

    /** Connects as a client; on failure posts what=6 and returns to what start() leaves. */
    class ConnectThread extends Thread {
        final BluetoothDevice device;
        final BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, BluetoothSocket socket) {
            this.device = device;
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                socket.connect();
            } catch (IOException e) {
                synchronized (BluetoothConnection.this) {
                    if (connectThread != this)
                        return;
                    connectThread = null;
                    closeQuietly(socket);
                    handler.sendEmptyMessage(6);
                    // Qualified, as a bare start() here would be Thread.start().
                    BluetoothConnection.this.start();
                }
                return;
            }
            synchronized (BluetoothConnection.this) {
                if (connectThread != this) {
                    closeQuietly(socket);
                    return;
                }
                connectThread = null;
                // The device comes from the address, as a client socket need not know its peer.
                connected(socket, device, true);
            }
        }

        /**
         * Closing makes a pending connect() fail. It is not interrupted, since an interrupted
         * connect() under Robolectric throws an unchecked exception.
         */
        void cancel() {
            closeQuietly(socket);
        }
    }

    /** Reads the connected socket until the link ends. */
    class ConnectedThread extends Thread {
        final BluetoothSocket socket;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                while (true) {
                    // A new buffer for every read, since the handler reads it later.
                    byte[] buffer = new byte[1024];
                    int length = in.read(buffer);
                    if (length < 0)
                        break;
                    synchronized (BluetoothConnection.this) {
                        if (connectedThread != this)
                            return;
                        receivedCount += length;
                        handler.obtainMessage(2, length, -1, buffer).sendToTarget();
                    }
                }
            } catch (IOException e) {
            }
            synchronized (BluetoothConnection.this) {
                if (connectedThread != this)
                    return;
                // State 0 comes first, while the handler's address still names the lost device,
                // so its history is saved under that address.
                connectedThread = null;
                closeQuietly(socket);
                setState(STATE_NONE);
                BluetoothConnection.this.start();
            }
        }

        /**
         * Interrupted as well as closed: a read from a pipe, as under Robolectric, is not woken
         * by closing the socket.
         */
        void cancel() {
            closeQuietly(socket);
            interrupt();
        }
    }
}
