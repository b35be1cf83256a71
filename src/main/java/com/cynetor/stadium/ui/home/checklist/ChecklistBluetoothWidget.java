/*
 * Checklist row that mirrors whether Bluetooth is on. It subscribes to device Bluetooth changes
 * while active and reads the state once on activation, so it is correct before any change arrives.
 */
package com.cynetor.stadium.ui.home.checklist;

import android.content.Context;

import com.cynetor.vncore.ui.controls.widgets.ChecklistWidget;
import com.cynetor.vncore.utils.Device;

public class ChecklistBluetoothWidget extends ExtendedCkeckListWidget {
	
	public ChecklistBluetoothWidget(Context context) {
		super(context);
	}
	
	@Override
	public void activate() {
		super.activate();

		Device.getInstance().addListener(deviceListener);

		updateData();
	}

	@Override
	public void deactivate() {
		super.deactivate();

		Device.getInstance().removeListener(deviceListener);
	}

	private Device.Listener deviceListener = new Device.Listener() {
		public void onBluetoothStatusChanged() {
			updateData();
		}
	};

	private void updateData() {
		// Read directly from the device on every call, not cached.
		boolean bluetoothOn = Device.Bluetooth.isBluetoothOn();
		super.setMode(  (bluetoothOn ) ? 	ChecklistWidget.MODE.ON : ChecklistWidget.MODE.OFF);
	}

}
