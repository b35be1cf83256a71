/*
 * Submits the create-password form from the keyboard: an Enter key event or the Done IME action
 * calls the owner's onCreatePasswordClicked.
 */
package com.pelvinex.checkout.fragment;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class PasswordEditorActionListener implements TextView.OnEditorActionListener {
	static final String simpleName = CreatePasswordFragment.simpleName;
	private CreatePasswordFragment owner;
	private static final byte[] encodedBytes = {37, 73, 34, -88, 38, -6, -14, -74, 75, -3, -18, 9, -5, -19, -6};

	// Rebuilds an obfuscated string from the lookup table.
	private static String decodeString(int firstIndex, int firstSecondlyFactor, int firstOffset) {
		// Builds firstIndex + 9 bytes: the first is 68 + firstSecondlyFactor, and each later byte
		// adds encodedBytes[j] + 5, with j starting at firstOffset + 4; values wrap to a byte.
		int count = firstIndex + 9;
		byte[] chars = new byte[count];
		byte[] lookup = encodedBytes;
		int b = 68 + firstSecondlyFactor;
		for (int k = 0, j = firstOffset + 4; true; j++) {
			chars[k] = (byte) b;
			if (k == count - 1) {
				return new String(chars, 0).intern();
			}
			b += lookup[j] + 5;
			k++;
		}
	}

	PasswordEditorActionListener(CreatePasswordFragment owner) {
		this.owner = owner;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any Enter key event qualifies whatever its key action is, and Done qualifies even when
		// the event is null, as it is for IME actions.
		if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				|| actionId == EditorInfo.IME_ACTION_DONE) {
			decodeString(3, 0, 0);
			owner.onCreatePasswordClicked();
			// Returning false leaves the action unconsumed, so the system's default handling for
			// it still runs after the submit.
			return false;
		}
		return false;
	}
}
