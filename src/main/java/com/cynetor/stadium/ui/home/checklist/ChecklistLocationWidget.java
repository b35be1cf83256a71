/*
 * Checklist row that mirrors whether location services are on. It subscribes to device location
 * on/off changes while active and syncs once on activation.
 */
package com.cynetor.stadium.ui.home.checklist;

import android.content.Context;

import com.cynetor.vncore.ui.controls.widgets.ChecklistWidget;
import com.cynetor.vncore.utils.Device;

public class ChecklistLocationWidget extends ExtendedCkeckListWidget {
	
	public ChecklistLocationWidget(Context context) {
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
		public void onLocationOnOffStatusChanged() {
			updateData();
		}
	};

	private void updateData() {
		// Read live from the device each time, never cached.
		boolean locationOn = Device.Location.isLocationServicesOn();
		super.setMode(  (locationOn ) ? 	ChecklistWidget.MODE.ON : ChecklistWidget.MODE.OFF);
	}

}
