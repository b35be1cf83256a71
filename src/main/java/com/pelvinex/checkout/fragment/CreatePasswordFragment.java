/*
 * Collects a new password, validates it against the value passed in the fragment arguments, and
 * sends both values to PasswordResetManager once every tracked field is valid. The button,
 * PasswordEditorActionListener and the focus listener all lead into validatePassword, which writes
 * its result into the shared fieldValidity map that areAllFieldsValid reads. PasswordTextWatcher
 * and PasswordVisibilityListener act directly on passwordField. The fragment is registered on the
 * default EventBus only between onResume and onPause, so CreatePasswordServerErrorEvent is only
 * shown while it is resumed.
 */
package com.pelvinex.checkout.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.event.createNewPassword.CreatePasswordServerErrorEvent;
import com.pelvinex.checkout.session.PasswordResetManager;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.InputValidator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class CreatePasswordFragment extends BaseCheckoutFragment {
	static final String simpleName = CreatePasswordFragment.class.getSimpleName();
	private static String canonicalName = CreatePasswordFragment.class.getCanonicalName();
	private ViewGroup rootView;
	private Button createButton;
	EditText passwordField;
	/**
	 * Latest text of passwordField, refreshed by the focus listener and by validatePassword before
	 * each check.
	 */
	String passwordValue;
	CheckBox showPasswordCheck;
	TextView hintText;
	/**
	 * Read from the arguments in onCreate; it is given to InputValidator.checkPassword with the
	 * typed text and is the first argument of resetPassword.
	 */
	private String password;

	private static final byte[] lookupBytes = {1, 8, -96, -36, 48, -19, 4, -15, -38, 39, -16, -4, -39, 36, -8, -11, 3, -11, -6, -7, -19, 8, -46, 22, 44, -6, -48, 42, -18, -9, 14, -20, -20, 14, -9, 13,};

	// Rebuilds an obfuscated string from the lookup table.
	private static String decodeString(int firstIndex, int firstOffset, int firstSecondlyFactor) {
		// Builds firstIndex + 6 bytes: the first is 62 + 55 * firstSecondlyFactor, and each later
		// byte adds lookupBytes[j] + 5, with j starting at 24 - 5 * firstOffset and rising by one;
		// storing to byte wraps the value, and new String(bytes, 0) turns each byte into a char in
		// 0..255.
		int count = firstIndex + 6;
		byte[] chars = new byte[count];
		byte[] lookup = lookupBytes;
		int b = 62 + firstSecondlyFactor * 55;
		for (int k = 0, j = 24 - firstOffset * 5; true; j++) {
			chars[k] = (byte) b;
			if (k == count - 1) {
				return new String(chars, 0);
			}
			b += lookup[j] + 5;
			k++;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// getArguments() must not be null here, or this line throws a NullPointerException; a
		// missing key leaves password null.
		password = getArguments().getString(decodeString(lookupBytes[0] - 1, lookupBytes[0], lookupBytes[0]).intern());
		// The flow type is later passed to confirmExit and to the analytics events sent by
		// PasswordTextWatcher.
		visaFlow = VisaFlowType.CREATE_PASSWORD;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		decodeString(-lookupBytes[19], lookupBytes[0] - 1, lookupBytes[0] - 1).intern();

		rootView = (ViewGroup) inflater.inflate(
				R.layout.com_pelvinex_checkout_create_new_password, null);
		// Clears any loader that an earlier screen left visible.
		VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
		passwordField = (EditText) rootView
				.findViewById(R.id.com_pelvinex_checkout_et_create_password);
		hintText = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_create_password_hint);
		showPasswordCheck = (CheckBox) rootView
				.findViewById(R.id.com_pelvinex_checkout_cb_show_password);
		createButton = (Button) rootView.findViewById(R.id.com_pelvinex_checkout_bt_create_password);

		bindErrorViews(rootView);
		bindAlertViews(rootView);
		bindTermsAndPrivacyLinks(rootView);

		hideServerError();
		hideServerAlert();
		// The field starts as valid, so an untouched field does not block areAllFieldsValid until
		// a validation has run.
		fieldValidity.put(passwordField.getId(), true);

		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreatePasswordClicked();
			}
		});
		// These listeners keep this fragment and read passwordField directly, so they are attached
		// only after the view lookups above.
		showPasswordCheck.setOnCheckedChangeListener(new PasswordVisibilityListener(this));
		passwordField.setOnEditorActionListener(new PasswordEditorActionListener(this));
		passwordField.setOnFocusChangeListener(new FocusListener() {
			@Override
			public void onFieldFocusChanged(View v, boolean hasFocus) {

				passwordValue = CheckoutTextUtils.getText(passwordField, false);
				// On focus gain, validation runs only if text is already present, so entering an
				// empty field shows no error. On focus loss it always runs, so leaving the field
				// blank marks it invalid.
				if (hasFocus) {
					boolean isEmpty = TextUtils.isEmpty(passwordValue);
					if (!isEmpty) {
						validatePassword();
					}
				} else {
					validatePassword();
				}
				applyHintLabel(passwordField,
						hintText,
						R.string.com_pelvinex_checkout_tv_createAccount_create_password,
						R.string.com_pelvinex_checkout_sign_up_hidden_password_hint, hasFocus);
			}
		});

		passwordField.addTextChangedListener(new PasswordTextWatcher(this));
		// No back icon is shown here, and navigateBack asks to confirm exit instead.
		VisaActivity.getInstance().showNavLeftActionIcon(false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(
				getString(R.string.com_pelvinex_checkout_acc_forgotPassword_title_collect_username));
		getActivity().getWindow().getDecorView()
				.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		// Registering the same subscriber twice makes greenrobot EventBus throw, so the check
		// keeps repeated onResume calls harmless.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		passwordField.requestFocus();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	public final void onCreatePasswordClicked() {
		byte prev = lookupBytes[6];
		decodeString(10, prev, prev - 4).intern();
		// The loader is shown before validation. It is hidden again only on the invalid branch; on
		// the valid branch it stays visible while the reset request runs.
		VisaActivity.getInstance().setProgressBarLoaderVisibility(true);

		hideServerError();
		hideServerAlert();

		passwordValue = CheckoutTextUtils.trimOrEmpty(passwordField.getText().toString());
		validatePassword();

		// fieldValidity holds only the password entry on this screen, so this follows the
		// validatePassword result just computed.
		if (areAllFieldsValid()) {

			PasswordResetManager.getInstance().resetPassword(getActivity(), password, passwordValue);

		} else {
			VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
		}

	}

	/**
	 * Joins every message from InputValidator.checkPassword into one error string and sets it on
	 * the field. The password counts as valid exactly when that list is empty, and the result is
	 * stored under the field's id so areAllFieldsValid sees it.
	 */
	final boolean validatePassword() {
		boolean isPasswordValid;
		passwordValue = CheckoutTextUtils.getText(passwordField, false);
		ArrayList validationResults = InputValidator.checkPassword(getActivity(), passwordValue, password);
		String errorMesage = CheckoutTextUtils.joinWithSeparator(validationResults);
		CheckoutTextUtils.setFieldError(passwordField, errorMesage);

		isPasswordValid = validationResults.isEmpty();
		fieldValidity.put(passwordField.getId(), isPasswordValid);
		return isPasswordValid;
	}

	@Override
	public final String getScreenName() {
		return canonicalName;
	}

	@Override
	public final void navigateBack() {
		// Back navigation asks for exit confirmation for this flow instead of popping the
		// fragment.
		VisaActivity.getInstance().confirmExit(visaFlow);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(CreatePasswordServerErrorEvent event) {
		showServerError(getActivity().getResources().getString(event.getResourceId()));
	}

}
