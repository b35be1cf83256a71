/*
 * Checklist row that reads ON when the user has profile info. It subscribes to profile changes
 * while active and refreshes once on activation.
 */
package com.cynetor.stadium.ui.home.checklist;

import android.content.Context;

import com.cynetor.vncore.data.User;
import com.cynetor.vncore.ui.controls.widgets.ChecklistWidget;

public class ChecklistUserProfileWidget extends ExtendedCkeckListWidget {
	
	public ChecklistUserProfileWidget(Context context) {
		super(context);
	}
	
	@Override
	public void activate() {
		super.activate();

		User.getInstance().addListener(userListener);

		updateData();
	}

	@Override
	public void deactivate() {
		super.deactivate();

		User.getInstance().removeListener(userListener);
	}

	protected User.Listener userListener = new User.Listener() {
		public void onProfileInfoChanged() {
			updateData();
		}
	};

	private void updateData() {
		User.ProfileInfo profile = User.getInstance().getProfileInfo();
		// A profile object that exists but whose haveAny() is false still counts as OFF.
		boolean profileInfo = (profile != null && profile.haveAny());
		super.setMode(  (profileInfo ) ? 	ChecklistWidget.MODE.ON : ChecklistWidget.MODE.OFF);
	}

}
