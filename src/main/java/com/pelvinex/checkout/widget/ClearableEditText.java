/*
 * An EditText that shows a clear icon at its right edge only while the text is flagged as
 * pre-populated. Tapping the icon empties the field, drops the flag and calls the registered
 * ClearListener. Each constructor calls init, which picks the icon and installs this object as the
 * view's own touch and focus listener. The overridden setters keep the caller's listeners
 * separately, and onTouch and onFocusChange forward to them. Each change of the flag is followed
 * by updateClearIcon, so the icon follows the flag.
 */
package com.pelvinex.checkout.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

public class ClearableEditText extends EditText implements View.OnFocusChangeListener, View.OnTouchListener {
	private Drawable clearIcon;
	private View.OnTouchListener externalTouchListener;
	private View.OnFocusChangeListener externalFocusListener;
	/**
	 * Decides whether the icon is shown and whether touches on it are handled; it starts false, so
	 * a new field shows no icon.
	 */
	private boolean prePopulated = false;
	private ClearListener clearListener;
	private Context hostContext;

	public interface ClearListener {
		void onClear();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		hostContext = context;
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		hostContext = context;
		init();
	}

	/**
	 * With no XML attributes there is no right drawable, so init always takes the icon from
	 * getClearIconResId.
	 */
	public ClearableEditText(Context context, String hint) {
		super(context);
		hostContext = context;
		setTextSize(14); // Default size
		setHint(CheckoutTextUtils.toBoldText(hint));
		setTextColor(Color.BLACK);
		setHintTextColor(hostContext.getResources().getColor(R.color.com_pelvinex_checkout_et_hint_color));
		setBackgroundResource(R.drawable.com_pelvinex_checkout_edittext_drawable);
		setLongClickable(false);
		init();
	}

	public void setListener(ClearListener listener) {
		clearListener = listener;
	}

	/**
	 * The text is set before the flag, then the cursor goes after the last character; passing true
	 * shows the clear icon.
	 */
	public void setPrePopulatedText(boolean isPrePopulatedTextData, String data) {
		setText(data);
		setPrePopulatedFlag(isPrePopulatedTextData);
		setSelection(getText().toString().length());
	}

	public final boolean isPrePopulated() {
		return prePopulated;
	}

	public void setPrePopulatedFlag(boolean value) {
		prePopulated = value;
		updateClearIcon();
	}

	/**
	 * Keeps the caller's listener rather than replacing this object, which init registered through
	 * super; onTouch forwards to it only when the icon is not hit.
	 */
	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		externalTouchListener = l;
	}

	@Override
	public void setOnFocusChangeListener(View.OnFocusChangeListener f) {
		externalFocusListener = f;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// is the VISIBLE clear button pressed
		boolean result = false;
		// The hit area is the icon's width inside the right padding: a width of 300, padding of 10
		// and a 40px icon make any x above 250 a hit.
		boolean isClearButtonTouched = ((getCompoundDrawables()[2] != null) && (event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())));
		if (isClearButtonTouched && prePopulated) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				prePopulated = false;
				setText("");
				updateClearIcon();
				requestFocus();
				if (clearListener != null) {
					clearListener.onClear();
				}
			}
			// Every event in that area is consumed, not only ACTION_UP, so the external listener
			// never receives it.
			result = true;
		} else if (externalTouchListener != null) {
			result = externalTouchListener.onTouch(v, event);
		}

		return result;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (externalFocusListener != null) {
			externalFocusListener.onFocusChange(v, hasFocus);
		}
	}

	private void init() {
		// A right drawable from XML attributes, if there is one, becomes the icon.
		clearIcon = getCompoundDrawables()[2];

		if (clearIcon == null) {
			clearIcon = getResources().getDrawable(getClearIconResId());
		}
		// setCompoundDrawables draws with the drawable's current bounds, so they are set to its
		// intrinsic size here.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		updateClearIcon();
		super.setOnTouchListener(this);
		super.setOnFocusChangeListener(this);
	}

	private int getClearIconResId() {
		Resources res = hostContext.getResources();
		byte nameSeed = encodedBytes[39];
		String resourceName = decodeString(nameSeed, nameSeed | 0x22, encodedBytes[15]).intern();
		int typeSeed = iconSeed & 0x5d;
		String resourceType = decodeString(typeSeed, typeSeed - 2, encodedBytes[39]).intern();
		// getIdentifier returns 0 when the host package has no resource with that name and type,
		// which selects a platform drawable.
		int resId = res.getIdentifier(resourceName, resourceType, hostContext.getPackageName());
		if (resId == 0) {
			resId = android.R.drawable.presence_offline; // default image is place holder image
		}
		return resId;
	}

	private void updateClearIcon() {
		byte lengthSeed = encodedBytes[68];
		byte offsetSeed = encodedBytes[39];
		decodeString(lengthSeed, offsetSeed, offsetSeed | 0x21).intern();
		Drawable rightIcon = prePopulated ? clearIcon : null;
		// Only the right slot changes; the other three drawables are read back and passed
		// unchanged.
		if (isPrePopulated()) {
			setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], rightIcon, getCompoundDrawables()[3]);
		} else {
			setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
		}
	}

	private static int iconSeed = 0x000000bf;
	private static final byte[] encodedBytes = {83, 38, -105, -115, 52, -1, 2, -11, 11, 8,
			-82, 82, 4, -11, 13, 1, 3, 7, -7, -9, 21, -13, 1, -66, 72, 8, -9, 8, -69, 15, -11, 16, -15,
			24, -20, 3, 12, -5, 14, 0, -12, 25, -11, 12, -16, 0, 6, 7, -1, 0, 10, 6, 8, 1, -19,
			6, 11, -5, -2, 19, -17, 12, -4, 14, 1, -13, 22, -12, 9, -5, 0, 19, -3, 5};

	// Decodes an obfuscated string from encodedBytes.
	private static String decodeString(int lengthSeed, int offset, int valueSeed) {
		// Makes 37 - lengthSeed bytes: the first is 100 - valueSeed, and each next one adds
		// src[pos] - 2 to the previous, reading src from offset + 4. The hibyte constructor gives
		// each char a zero high byte.
		int length = 37 - lengthSeed;
		byte[] src = encodedBytes;
		byte[] result = new byte[length];
		int last = length - 1;
		int value = 100 - valueSeed;
		int pos = offset + 4;
		int index = 0;
		while (true) {
			result[index] = (byte) value;
			int next = index + 1;
			if (index == last) {
				return new String(result, 0);
			}
			byte delta = src[pos];
			pos++;
			value = delta + value - 2;
			index = next;
		}
	}
}
