/*
 * Drives the device picker end to end under Robolectric. open launches the main screen, taps its
 * connect menu, and builds the picker from the intent started for a result. The other helpers read
 * the picker's expandable list and the result it finishes with. The tests cover three paths:
 * picking a paired device and handing the choice back so the main screen connects, a scan gated by
 * location permission whose found devices fill a second group, and unpairing by long press.
 */
package com.gallalio.android.BlueSPP;

import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.content.Intent;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.util.Map;

public class DeviceListActivityTest extends AppTestBase {
    BlueSPPActivity main;
    IntentForResult started;
    DeviceListActivity d;
    ExpandableListView list;

    void open() {
        main = launch();
        shadowOf(main).clickMenuItem(R.id.MenuConnect);
        // The picker must be started for a result with request code 1. That same intent is later
        // replayed to the main screen through receiveResult.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        d = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
        list = d.findViewById(R.id.listView_Device);
    }

    String name(int group, int child) {
        // Each child row of the adapter is a Map, and its "NAME" entry holds the label shown for
        // the device.
        return ((Map<?, ?>) list.getExpandableListAdapter().getChild(group, child)).get("NAME").toString();
    }

    int count(int group) {
        return list.getExpandableListAdapter().getChildrenCount(group);
    }

    void broadcast(Intent i) {
        main.getApplicationContext().sendBroadcast(i);
        // The condition is already true, so this call waits for nothing beyond what waitFor does
        // on every call before it checks.
        waitFor(() -> true);
    }

    String picked() {
        // Picking a device must close the picker. The chosen address comes back in the
        // "device_address" extra of the result intent.
        assertTrue(d.isFinishing());
        return shadowOf(d).getResultIntent().getStringExtra("device_address");
    }

    @Test
    public void pairedDeviceShownAndTapConnectsTheMainScreenToIt() {
        bondedDevice(MAC, "Peer");
        open();
        assertEquals("Peer", name(0, 0));
        // performItemClick takes a flat position, which counts group rows as well as child rows.
        // The test expects position 1 to land on the paired device.
        shadowOf(list).performItemClick(1);
        assertEquals(MAC, picked());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
        // State 3 is only compared as the number the connection reports once the returned address
        // has been used.
        waitFor(() -> main.connection.getState() == 3);
    }

    @Test
    public void scanAfterLocationPermissionListsUnpairedFoundDevices() {
        BluetoothDevice paired = bondedDevice(MAC, "Peer");
        open();
        shadowOf(d).clickMenuItem(R.id.refresh);
        String[] p = {Manifest.permission.ACCESS_FINE_LOCATION};
        assertArrayEquals(p, shadowOf(d).getLastRequestedPermission().requestedPermissions);
        // Request code 200 with a denial must not start discovery. The grant is then given both to
        // the shadow application and in the callback.
        d.onRequestPermissionsResult(200, p, new int[] {PERMISSION_DENIED});
        assertFalse(adapter.isDiscovering());
        shadowOf(d.getApplication()).grantPermissions(p);
        d.onRequestPermissionsResult(200, p, new int[] {PERMISSION_GRANTED});
        assertTrue(adapter.isDiscovering());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        BluetoothDevice found = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(found).setName("New");
        // The already paired device is broadcast as found too. Group 1 must still end up with only
        // the new device.
        for (BluetoothDevice dev : new BluetoothDevice[] {paired, found}) {
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        }
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(progress.isShowing());
        assertEquals(1, count(1));
        assertEquals("New", name(1, 0));
        // With both groups filled, the test expects flat position 2 to pick the found device.
        shadowOf(list).performItemClick(2);
        assertEquals(found.getAddress(), picked());
    }

    @Test
    public void longPressRemovesBondOfPairedDeviceOnlyWhenRemoved() {
        BluetoothDevice dev = bondedDevice(MAC, "Peer");
        open();
        // On this first attempt the shadow device's created-bond flag is false, and the device
        // must stay listed.
        removeFirst();
        assertEquals(1, count(0));
        shadowOf(dev).setCreatedBond(true);
        removeFirst();
        assertEquals(0, count(0));
        assertEquals(BluetoothDevice.BOND_NONE, dev.getBondState());
    }

    void removeFirst() {
        // Waits until the list shows more than one row view, so that view index 1 exists to be
        // long-pressed.
        waitFor(() -> list.getChildCount() > 1);
        assertTrue(list.getChildAt(1).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> true);
    }
}
