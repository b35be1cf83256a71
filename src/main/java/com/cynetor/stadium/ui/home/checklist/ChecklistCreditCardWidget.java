/*
 * Checklist row that reads ON when the user has a stored credit card. It listens for card changes
 * while active and refreshes once on activation.
 */
package com.cynetor.stadium.ui.home.checklist;

import android.content.Context;

import com.cynetor.vncore.data.User;
import com.cynetor.vncore.ui.controls.widgets.ChecklistWidget;

public class ChecklistCreditCardWidget extends ExtendedCkeckListWidget {
	
	public ChecklistCreditCardWidget(Context context) {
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

	private User.Listener userListener = new User.Listener() {
		public void onCreditCardChanged() {
			updateData();
		}
	};

	private void updateData() {
		User.CreditCard cc = User.getInstance().getCreditCard();
		boolean creditCardInfo = (cc != null);
		// Set before setMode so the ON state can show the card's text. It is cleared when there is
		// no card, so stale text cannot remain.
		customOnText = creditCardInfo ? cc.toString() : null;
		super.setMode(  (creditCardInfo ) ? 	ChecklistWidget.MODE.ON : ChecklistWidget.MODE.OFF);
	}

}
