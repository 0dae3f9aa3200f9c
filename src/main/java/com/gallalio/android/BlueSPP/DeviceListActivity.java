/*
 * Device picker that lists paired Bluetooth devices and, after a scan, nearby unpaired ones in a
 * two-group expandable list, then returns the chosen device's MAC address to its caller. The
 * adapter reads the lists bondedDevices and foundDevices directly, so changing a list and calling
 * notifyDataSetChanged refreshes the view. The refresh menu item runs startDiscovery, which may
 * first request location permission. The broadcast receiver registered in onCreate then adds each
 * newly found device and closes the progress dialog when the scan ends. Long-pressing a paired
 * device offers to remove its bond.
 */
package com.gallalio.android.BlueSPP;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.SimpleExpandableListAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceListActivity extends AppCompatActivity implements ExpandableListView.OnChildClickListener{
	private ExpandableListView listView = null;
    private SimpleExpandableListAdapter adapter = null;

	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Rows of group 1, where each map holds a device's NAME and MAC. The adapter holds this same
	 * list object, so it is cleared in place rather than replaced.
	 */
	private List<Map<String, String>> foundDevices = new ArrayList<Map<String,String>>();
	/**
	 * Rows of group 0, filled once from the bonded set in onCreate and shortened when a bond is
	 * removed.
	 */
	private List<Map<String, String>> bondedDevices = new ArrayList<Map<String,String>>();

    /**
     * Set while a scan started here shows its dialog; the receiver and onDestroy dismiss it.
     */
    private ProgressDialog progressDialog = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

		setContentView(R.layout.act_devicelist);

		listView = findViewById(R.id.listView_Device);
        // Group rows show the NAME key in text1; child rows show NAME in text1 and MAC in text2.
        String[] customGroupNames = { "NAME" };
        int[] customGroupsTo = { android.R.id.text1 };
        String[] customChildNames = { "NAME", "MAC" };
        int[] customChildrenTo = { android.R.id.text1, android.R.id.text2 };
        List<List<Map<String, String>>> allListChild = new ArrayList<>();
        List<Map<String, String>> listGroup = new ArrayList<>();
        Map<String, String> pairedGroup = new HashMap<>();
        pairedGroup.put("NAME", getResources().getString(R.string.str_paired_devices));
        Map<String, String> availableGroup = new HashMap<>();
        availableGroup.put("NAME", getResources().getString(R.string.str_available_devices));
        listGroup.add(pairedGroup);
        listGroup.add(availableGroup);

		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered in onCreate and unregistered in onDestroy; it handles each found device and
		// the end of a scan.
		registerReceiver(receiver, filter);

		// 初始化蓝牙适配器
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// 得到已经配对的设备信息
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		// If there are paired devices
		if (pairedDevices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				// One map per paired device, with the same keys the receiver uses for found
				// devices.
				Map<String, String> map = new HashMap<>();
				// 得到设备名和Mac地址
                map.put("NAME", device.getName());
                map.put("MAC", device.getAddress());
				bondedDevices.add(map);
			}
		}
        // This order fixes the group indices used elsewhere: 0 is paired devices, 1 is devices
        // found by scanning.
        allListChild.add(bondedDevices);
        allListChild.add(foundDevices);
        adapter = new SimpleExpandableListAdapter(
                this, listGroup, android.R.layout.simple_expandable_list_item_1, customGroupNames, customGroupsTo,
                allListChild, android.R.layout.simple_expandable_list_item_2, customChildNames, customChildrenTo);
        listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);
        // Only the paired group starts expanded; startDiscovery swaps this when a scan begins.
        listView.expandGroup(0);
        registerForContextMenu(listView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_devicelist, menu);
        // Forces the first menu item into the action bar instead of the overflow.
        menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // The refresh item is disabled while a scan runs, checked each time the menu is prepared.
	    boolean enable = !bluetoothAdapter.isDiscovering();
	    MenuItem mi = menu.findItem(R.id.refresh);
	    if(mi != null) mi.setEnabled(enable);
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        bluetoothAdapter.cancelDiscovery(); // 取消设备发现
		String deviceAddress= "";
		// A group other than 0 or 1 leaves the address empty, so nothing is returned and the
		// activity stays open.
		if(groupPosition == 0)
		{
            deviceAddress = bondedDevices.get(childPosition).get("MAC"); // 得到点击设备的Mac地址
		}
		else if(groupPosition == 1)
		{
            deviceAddress = foundDevices.get(childPosition).get("MAC"); // 得到点击设备的Mac地址
		}

		if(!deviceAddress.equals("")) // 如果点击设备Mac地址不为空
		{
		    // 返回选中的设备Mac地址
			Intent intent = new Intent();
			intent.putExtra("device_address", deviceAddress); // 添加要返回的数据
			// 设置返回数据
			setResult(Activity.RESULT_OK, intent);
			finish(); // 关闭此Activity
		}
		// The click is reported as handled whether or not an address was returned.
		return true;
	}
    /**
     * Without location permission, it only requests it under code 200, and
     * onRequestPermissionsResult calls this method again once it is granted. With the permission,
     * it restarts discovery and shows the found group and a progress dialog.
     */
    private void startDiscovery() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
            return;
        }
        setTitle(R.string.str_scan_bluetooth);   // 设置Title信息

        // 如果已经处于查找设备的状态
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery(); // 取消设备发现
        }

        // Collapses the paired devices and opens the found group, where the receiver adds results.
        listView.collapseGroup(0);
        listView.expandGroup(1);

        // Cleared before the scan starts, so the receiver's duplicate check compares only against
        // this scan's results.
        foundDevices.clear(); // 清空设备列表
        bluetoothAdapter.startDiscovery(); // 开始查找设备

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(getString(R.string.str_scan_bluetooth));
        // Back cannot close the dialog; its Cancel button stops the scan if it is still running.
        progressDialog.setCancelable(false);
        progressDialog.setButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery(); // 取消设备发现
                }
            }});
        progressDialog.show();
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
		// The up arrow enabled in onCreate closes the screen without calling setResult, so the
		// caller gets RESULT_CANCELED.
		case android.R.id.home:
		    finish();
		    return true;
		case R.id.refresh:
			startDiscovery();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 200:
			// Any denial ends here without scanning. If the request was interrupted, the arrays
			// are empty and the loop is skipped, so startDiscovery runs, checks again and
			// re-requests if the permission is still missing.
			for(int i = 0; i < Math.min(permissions.length, grantResults.length); ++i) {
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			startDiscovery();
			break;
		}
	}
	/**
	 * Calls BluetoothDevice's non-public removeBond through reflection. Any failure, such as an
	 * invalid address or the method not being found, is swallowed and reported as false.
	 */
	public boolean removeBond(String address) {
		boolean rt = false;
		try{
			BluetoothDevice btDeviceInstance = bluetoothAdapter.getRemoteDevice(address);
			Method removeBondMethod = btDeviceInstance.getClass().getMethod("removeBond");
			// The invoked method returns a Boolean, which is unboxed here.
			rt = (Boolean) removeBondMethod.invoke(btDeviceInstance);
		}
		catch(Exception ignored) {}
		return rt;
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id=item.getItemId();
        ExpandableListContextMenuInfo menuInfo;
        int childPosition = 0;
		try {
            menuInfo= (ExpandableListContextMenuInfo) item.getMenuInfo();
            childPosition = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);
            // -1 means the long-press was on a group header rather than a device.
            if(childPosition == -1) return super.onContextItemSelected(item);
            // Item id 1 is the only item onCreateContextMenu adds, and only for paired devices, so
            // the position indexes bondedDevices.
            if (id == 1) {
                Map<String, String> map = bondedDevices.get(childPosition);
                // The row is removed only when the call reports success; otherwise the device
                // stays listed.
                if(removeBond(map.get("MAC"))) {
                    bondedDevices.remove(childPosition);
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        }
        catch(IndexOutOfBoundsException ignored) {}
		return super.onContextItemSelected(item);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
        int groupPosition = 0;
        int childPosition = 0;
        try {
            ExpandableListContextMenuInfo info
                    = (ExpandableListContextMenuInfo) menuInfo;
            long packedPosition = info.packedPosition;
            groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
            childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
            // Only children of the paired group get a menu; group headers and found devices get
            // none.
            if(groupPosition != 0) return;
            if(childPosition == -1) return;
            menu.setHeaderTitle(bondedDevices.get(childPosition).get("NAME"));
            menu.add(0, 1, 0, R.string.str_remove_bond);
        }
        catch(IndexOutOfBoundsException ignored) {}
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any scan still running before the screen goes away, with its dialog, which the
        // receiver can no longer dismiss.
        if(bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
        if(progressDialog != null) progressDialog.dismiss();
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) { // 当搜索到新设备
				// 从Intent中获取设备对象
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are skipped here because they are already listed in group 0, and
				// devices this scan has already reported because they are already in group 1.
				for (Map<String, String> listed : foundDevices) {
					// If a device is reported twice during one scan, the second broadcast returns
					// here and adds nothing.
					if (device.getAddress().equals(listed.get("MAC"))) return;
				}
				if(device.getBondState() != BluetoothDevice.BOND_BONDED )
				{
                    Map<String, String> map = new HashMap<>();

                    map.put("NAME", device.getName());
                    map.put("MAC", device.getAddress());
					foundDevices.add(map); // 将设备名称和地址放入列表，以便在ListView中显示
					
					// 更新
					adapter.notifyDataSetChanged();
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // 当搜索完成
                // Replaces the scanning title set by startDiscovery.
                setTitle(R.string.str_bluetooth_devices);   // 设置Title信息

                // The dialog is null when this screen has none open, such as for a scan it did not
                // start. Clearing the field keeps onDestroy from dismissing it again.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
			}
		}
	};
}
