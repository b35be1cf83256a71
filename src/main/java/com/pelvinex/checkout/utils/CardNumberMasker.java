package com.pelvinex.checkout.utils;

/**
 * Shows a stored card's number with all but its last four characters hidden, grouped the way the
 * brand prints it: 4-6-5 for Amex, fours for the others.
 */
public final class CardNumberMasker {

    public static final char MASK_CHAR = '\u2022';

    private static final int[] AMEX_GROUPS = {4, 6, 5};
    private static final int[] DEFAULT_GROUPS = {4, 4, 4, 4};

    private CardNumberMasker() {
    }

    public static String mask(String cardNumber, boolean amex) {
        String number = cardNumber.replace(" ", "");
        StringBuilder masked = new StringBuilder();
        int[] groups = amex ? AMEX_GROUPS : DEFAULT_GROUPS;
        int group = 0;
        int inGroup = 0;
        for (int i = 0; i < number.length(); i++) {
            if (group < groups.length - 1 && inGroup == groups[group]) {
                masked.append(' ');
                group++;
                inGroup = 0;
            }
            masked.append(i < number.length() - 4 ? MASK_CHAR : number.charAt(i));
            inGroup++;
        }
        return masked.toString();
    }
}
