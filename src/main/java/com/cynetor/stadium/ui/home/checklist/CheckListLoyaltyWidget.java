/*
 * Checklist row that reads ON while the loyalty account is logged in and OFF otherwise. activate()
 * subscribes to login-status changes and sets the mode at once, and deactivate() unsubscribes.
 */
package com.cynetor.stadium.ui.home.checklist;

import android.content.Context;

import com.cynetor.vncore.ui.controls.widgets.ChecklistWidget;
import com.cynetor.vnprofile.data.Loyalty;

public class CheckListLoyaltyWidget extends ExtendedCkeckListWidget {
	
	public CheckListLoyaltyWidget(Context context) {
		super(context);
	}
	
	@Override
	public void activate() {
		super.activate();

		if (Loyalty.getInstance() != null) {
			Loyalty.getInstance().addListener(m_LoyaltyListener);
		}

		updateData();
	}

	@Override
	public void deactivate() {
		super.deactivate();

		if (Loyalty.getInstance() != null) {
			Loyalty.getInstance().removeListener(m_LoyaltyListener);
		}
	}

	private Loyalty.Listener m_LoyaltyListener = new Loyalty.Listener() {
		public void onLoyaltyLoginStatusChanged() {
			updateData();
		}
	};

	private void updateData() {
		boolean loggedIn = false;
		if (Loyalty.getInstance() != null) {
			loggedIn = Loyalty.getInstance().isLoggedIn();
		}
		// A missing Loyalty instance counts as logged out.
		super.setMode(  (loggedIn ) ? 	ChecklistWidget.MODE.ON : ChecklistWidget.MODE.OFF);
	}

}
