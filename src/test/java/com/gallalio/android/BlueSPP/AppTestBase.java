package com.gallalio.android.BlueSPP;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Shared steps: Bluetooth on, the main screen started as the launcher starts it, a bonded peer
 * device picked through the device list's result, and waiting on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String MAC = "00:11:22:33:44:55";
    BluetoothAdapter adapter;

    @Before
    public void enableBluetooth() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    BlueSPPActivity launch() {
        return Robolectric.buildActivity(BlueSPPActivity.class).setup().get();
    }

    BluetoothDevice bondedDevice(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** Picks the device as the device list returns it (request 1) and waits for the link. */
    BluetoothSocket connect(final BlueSPPActivity activity, String mac) {
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("device_address", mac));
        waitFor(() -> activity.connection.getState() == 3);
        return activity.connection.connectedThread.socket;
    }

    /** Reads what the app wrote to the peer. */
    static byte[] peerReads(BluetoothSocket socket, int count) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] data = new byte[count];
        for (int read = 0; read < count; ) {
            read += sink.read(data, read, count - read);
        }
        return data;
    }

    /** Takes what the app has written to the peer so far, without waiting for more. */
    static byte[] peerSent(BluetoothSocket socket) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] data = new byte[sink.available()];
        sink.read(data);
        return data;
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // A background thread may have posted more after the idle above.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
