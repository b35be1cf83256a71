package com.pelvinex.checkout.utils;

import android.text.Editable;
import android.widget.EditText;

/**
 * Keeps a card field in its printed form while the user types: card numbers in groups of four,
 * expiry dates as MM/YY, security codes as digits only. The digits typed are kept as the raw
 * value. A masked number, set after setRawValue, is left as it is.
 */
public class FormattingTextWatcher extends SimpleTextWatcher {

    public enum FormatStyle {
        CARD_NUMBER, EXPIRATION_DATE, SECURITY_CODE
    }

    /**
     * Told after every change, once the raw value is up to date.
     */
    public interface FormattingListener {
        void onInputChanged();
    }

    private final EditText field;
    private final FormatStyle style;
    private final int maxDigits;
    private String rawValue = "";
    private FormattingListener listener;
    private boolean formatting;

    /**
     * @param maxLength the longest printed form: 19 holds 16 card digits in groups of four
     */
    public FormattingTextWatcher(EditText field, FormatStyle style, int maxLength) {
        this.field = field;
        this.style = style;
        switch (style) {
            case CARD_NUMBER:
                maxDigits = maxLength - maxLength / 5;
                break;
            case EXPIRATION_DATE:
                maxDigits = maxLength - 1;
                break;
            default:
                maxDigits = maxLength;
                break;
        }
    }

    public void setFormattingListener(FormattingListener listener) {
        this.listener = listener;
    }

    public String getRawValue() {
        return rawValue;
    }

    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String text = s.toString();
        if (text.indexOf(CardNumberMasker.MASK_CHAR) < 0) {
            String digits = text.replaceAll("[^0-9]", "");
            rawValue = digits.length() > maxDigits ? digits.substring(0, maxDigits) : digits;
            String printed = format(rawValue);
            if (!printed.equals(text)) {
                formatting = true;
                s.replace(0, s.length(), printed);
                formatting = false;
                field.setSelection(s.length());
            }
        }
        if (listener != null) {
            listener.onInputChanged();
        }
    }

    private String format(String digits) {
        StringBuilder printed = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (style == FormatStyle.CARD_NUMBER && i > 0 && i % 4 == 0) {
                printed.append(' ');
            } else if (style == FormatStyle.EXPIRATION_DATE && i == 2) {
                printed.append('/');
            }
            printed.append(digits.charAt(i));
        }
        return printed.toString();
    }
}
