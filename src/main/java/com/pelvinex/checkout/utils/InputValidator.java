package com.pelvinex.checkout.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.pelvinex.checkout.R;

import java.util.ArrayList;

/**
 * Checks the user ids, phone numbers and passwords typed into the checkout's forms.
 */
public final class InputValidator {

    public enum EmailStatus {
        EMPTY, INVALID, VALID
    }

    private InputValidator() {
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** A phone number counts its digits alone and has 6 to 15 of them. */
    public static final int PHONE_MIN_DIGITS = 6;
    private static final int PHONE_MAX_DIGITS = 15;

    public static int countDigits(String text) {
        return text == null ? 0 : text.replaceAll("\\D", "").length();
    }

    public static boolean isValidPhoneLength(String phone) {
        int digits = countDigits(phone);
        return digits >= PHONE_MIN_DIGITS && digits <= PHONE_MAX_DIGITS;
    }

    public static EmailStatus checkEmail(String email) {
        if (TextUtils.isEmpty(CheckoutTextUtils.trimOrEmpty(email))) {
            return EmailStatus.EMPTY;
        }
        return isValidEmail(email) ? EmailStatus.VALID : EmailStatus.INVALID;
    }

    /**
     * The messages for each rule the new password breaks; empty when it is good. A password has
     * 6 to 32 letters, digits or !#$%&*?@, is not one character repeated, has no character three
     * times in a row, and shares no five characters in a row with the user id.
     */
    public static ArrayList<String> checkPassword(Context context, String password, String userId) {
        ArrayList<String> errors = new ArrayList<>();
        String value = password == null ? "" : password;
        if (!CheckoutTextUtils.isMinimumLength(value) || !CheckoutTextUtils.isWithinMaxLength(value)
                || CheckoutTextUtils.hasOnlyAllowedChars(value) || CheckoutTextUtils.isRepeatedChars(value)
                || CheckoutTextUtils.hasRepeatedTriple(value)) {
            errors.add(context.getString(R.string.com_pelvinex_checkout_error_invalid_password));
        }
        if (CheckoutTextUtils.containsFiveCharOverlap(value, userId)) {
            errors.add(context.getString(R.string.com_pelvinex_checkout_error_password_conflict));
        }
        return errors;
    }
}
