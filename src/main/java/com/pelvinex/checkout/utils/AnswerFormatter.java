package com.pelvinex.checkout.utils;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.CardBrand;

import java.util.Calendar;

/**
 * Checks and tidies what the user types into the checkout's forms: card fields, phone numbers and
 * challenge answers.
 */
public final class AnswerFormatter {

    public enum ValidationResult {
        VALID, MISSING, INVALID, INVALID_FORMAT, INVALID_EXPIRATION_MONTH, INVALID_EXPIRATION_YEAR,
        EXPIRED, INVALID_CVV, INVALID_CVV_LENGTH, INVALID_NICKNAME
    }

    // Cards are not issued for longer than this many years ahead.
    private static final int MAX_YEARS_AHEAD = 20;
    private static final int MAX_NICKNAME_LENGTH = 25;

    private AnswerFormatter() {
    }

    /**
     * A typed-in challenge answer, trimmed and with each run of spaces made one.
     */
    public static String formatAnswer(String answer) {
        return answer == null ? null : answer.trim().replaceAll("\\s+", " ");
    }

    /**
     * A required field: MISSING when blank, otherwise VALID.
     */
    public static ValidationResult validate(String value) {
        return TextUtils.isEmpty(CheckoutTextUtils.trimOrEmpty(value)) ? ValidationResult.MISSING : ValidationResult.VALID;
    }

    /**
     * The number must be all digits, of the brand's length, and pass the Luhn check.
     */
    public static ValidationResult validateCardNumber(String number, CardBrand brand) {
        if (TextUtils.isEmpty(number)) {
            return ValidationResult.MISSING;
        }
        if (!number.matches("[0-9]+")) {
            return ValidationResult.INVALID_FORMAT;
        }
        if (brand == null || brand == CardBrand.INVALID || number.length() != brand.getNumberLength() || !passesLuhn(number)) {
            return ValidationResult.INVALID;
        }
        return ValidationResult.VALID;
    }

    private static boolean passesLuhn(String number) {
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * Takes MM/YY; a card is good through the last day of its month.
     */
    public static ValidationResult validateExpiration(String expiration) {
        if (TextUtils.isEmpty(expiration)) {
            return ValidationResult.MISSING;
        }
        String[] parts = CheckoutTextUtils.splitExpiration(expiration);
        if (parts == null || parts.length != 2 || !parts[0].matches("[0-9]{2}") || !parts[1].matches("[0-9]{4}")) {
            return ValidationResult.INVALID_FORMAT;
        }
        int month = Integer.parseInt(parts[0]);
        int year = Integer.parseInt(parts[1]);
        if (month < 1 || month > 12) {
            return ValidationResult.INVALID_EXPIRATION_MONTH;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        if (year > thisYear + MAX_YEARS_AHEAD) {
            return ValidationResult.INVALID_EXPIRATION_YEAR;
        }
        if (year < thisYear || (year == thisYear && month < now.get(Calendar.MONTH) + 1)) {
            return ValidationResult.EXPIRED;
        }
        return ValidationResult.VALID;
    }

    /**
     * Amex codes have four digits, the others three.
     */
    public static ValidationResult validateCvv(String cvv, CardBrand brand) {
        if (TextUtils.isEmpty(cvv)) {
            return ValidationResult.MISSING;
        }
        if (!cvv.matches("[0-9]+")) {
            return ValidationResult.INVALID_FORMAT;
        }
        if (brand == null || brand == CardBrand.INVALID) {
            return ValidationResult.INVALID_CVV;
        }
        if (cvv.length() != brand.getCvvLength()) {
            return ValidationResult.INVALID_CVV_LENGTH;
        }
        return ValidationResult.VALID;
    }

    /**
     * A nickname may be left out; one given holds letters, digits, spaces and simple punctuation.
     */
    public static ValidationResult validateNickname(String nickname) {
        if (TextUtils.isEmpty(nickname)) {
            return ValidationResult.MISSING;
        }
        if (nickname.length() > MAX_NICKNAME_LENGTH) {
            return ValidationResult.INVALID_NICKNAME;
        }
        if (!nickname.matches("[\\p{L}\\p{N} .,'&-]+")) {
            return ValidationResult.INVALID_FORMAT;
        }
        return ValidationResult.VALID;
    }

    /**
     * A phone number of the country, with or without its dialing code: ten digits for North
     * America and for Australia (where nine are enough without the leading 0), seven to twelve
     * elsewhere.
     */
    public static ValidationResult validatePhone(String phone, Country country) {
        if (TextUtils.isEmpty(phone)) {
            return ValidationResult.MISSING;
        }
        if (!phone.matches("[0-9 ()+.-]+")) {
            return ValidationResult.INVALID_FORMAT;
        }
        String digits = phone.replaceAll("[^0-9]", "");
        if (phone.trim().startsWith("+") && digits.startsWith(country.dialingCode)) {
            digits = digits.substring(country.dialingCode.length());
        }
        boolean valid;
        if (country == Country.UNITED_STATES || country == Country.CANADA) {
            valid = digits.length() == 10 || (digits.length() == 11 && digits.startsWith("1"));
        } else if (country == Country.AUSTRALIA) {
            valid = digits.startsWith("0") ? digits.length() == 10 : digits.length() == 9;
        } else {
            valid = digits.length() >= 7 && digits.length() <= 12;
        }
        return valid ? ValidationResult.VALID : ValidationResult.INVALID;
    }

    /**
     * The phone number printed the way its country writes it, or "" when it is not a valid one.
     * A CPF marks a Brazilian user; otherwise the country is the one of the user's locale.
     */
    public static String format(Context context, String phone, String cpf) {
        VisaLocale locale = AuthenticatedUserFlowData.getInstance().getVisaLocale();
        Country country = !TextUtils.isEmpty(cpf) ? Country.BRAZIL
                : (locale != null ? locale.getCountry() : VisaLocale.getDefault().getCountry());
        if (validatePhone(phone, country) != ValidationResult.VALID) {
            return "";
        }
        String printed = PhoneNumberUtils.formatNumber(phone, country.getCode());
        return printed != null ? printed : PhoneNumberUtils.stripSeparators(phone);
    }
}
