/*
 * Shows the device-locked layout with a return-to-merchant button and the shared error, alert and
 * terms views, and hides the loader. The visaFlow value set in onCreate is the one that
 * navigateBack later passes to confirmExit.
 */
package com.pelvinex.checkout.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;

/**
 * Device Locked
 */
@SuppressWarnings("unused")
public class DeviceLockedFragment extends BaseCheckoutFragment {

	/**
	 * Screen for a locked device; the only exit offered is confirmExit through navigateBack, since
	 * no back icon is shown.
	 */
	private static String canonicalName = DeviceLockedFragment.class.getCanonicalName();
	private ViewGroup rootView;
	private Button returnButton;

	private static final byte[] encodedBytes = {18, 60, -37, 86, 46, -4, -46, 44, -16, -7, 16, -18, -18, 16, -7, 15};

	// Rebuilds an obfuscated string from the lookup table.
	private static String decodeString(int firstIndex, int firstOffset) {
		// Builds firstIndex + 7 bytes: the first is 62, and each later byte adds encodedBytes[j] +
		// 3, with j starting at firstOffset + 4; values wrap to a byte, and each byte becomes a
		// char in 0..255.
		int count = firstIndex + 7;
		byte[] chars = new byte[count];
		byte[] lookup = encodedBytes;
		int lookupIndex = firstOffset + 4;
		int offset = 0;
		int b = 62;
		for (int k = offset, j = lookupIndex; true; j++) {
			chars[k] = (byte) b;
			if (k == count - 1) {
				return new String(chars, 0).intern();
			}
			b += lookup[j] + 3;
			k++;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The flow type must be set before navigateBack can run, because confirmExit receives it.
		visaFlow = VisaFlowType.DEVICE_LOCKED;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		decodeString(6, 0).intern();

		// Inflating with a null parent means the root's layout parameters from XML are not applied
		// until the view is attached by the caller.
		rootView = (ViewGroup) inflater.inflate(R.layout.com_pelvinex_checkout_device_locked, null);
		// Hides any loader left visible by the screen that led here.
		VisaActivity.getInstance().setProgressBarLoaderVisibility(false);

		returnButton = (Button) rootView
				.findViewById(R.id.com_pelvinex_checkout_bt_return_to_merchant);
		bindErrorViews(rootView);
		bindAlertViews(rootView);
		bindTermsAndPrivacyLinks(rootView);

		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		VisaActivity.getInstance().showNavLeftActionIcon(false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public final String getScreenName() {
		return canonicalName;
	}

	@Override
	public final void navigateBack() {
		VisaActivity.getInstance().confirmExit(visaFlow);
	}
}
