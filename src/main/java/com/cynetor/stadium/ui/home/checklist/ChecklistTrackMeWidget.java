/*
 * Checklist row that mirrors the tracker's on/off state. It listens for tracker status changes
 * while active and syncs once on activation, so it is right from the start.
 */
package com.cynetor.stadium.ui.home.checklist;

import android.content.Context;

import com.cynetor.vncore.data.Tracker;
import com.cynetor.vncore.ui.controls.widgets.ChecklistWidget;

public class ChecklistTrackMeWidget extends ExtendedCkeckListWidget {
	
	public ChecklistTrackMeWidget(Context context) {
		super(context);
	}
	
	@Override
	public void activate() {
		super.activate();

		Tracker.getInstance().addListener(trackMeListener);

		updateData();
	}

	@Override
	public void deactivate() {
		super.deactivate();

		Tracker.getInstance().removeListener(trackMeListener);
	}

	private Tracker.Listener trackMeListener = new Tracker.Listener() {
		public void onStatusChanged() {
			updateData();
		}
	};

	private void updateData() {
		// Queried on each refresh; nothing is cached here.
		boolean trackmeOn = Tracker.getInstance().isOn();
		super.setMode(  (trackmeOn ) ? 	ChecklistWidget.MODE.ON : ChecklistWidget.MODE.OFF);
	}

}
