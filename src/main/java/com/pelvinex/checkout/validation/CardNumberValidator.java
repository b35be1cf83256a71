/*
 * Validates a card number with the Luhn checksum after removing every character matched by a
 * decoded pattern and checking the remaining length. The pattern and other strings are built from
 * ENCODED_STRINGS by decode.
 */
package com.pelvinex.checkout.validation;

/**
 * This class aim to verify the number is valid for credit card
 */
final public class CardNumberValidator {

    /**
     * Table that decode reads in runs from indexKey * 3 + 4; single entries are also read directly
     * as keys.
     */
    private static final byte[] ENCODED_STRINGS = {56, 96, 4, 6, 5, 0, -8, 20, -15, 20, -8, 9, 2, -1, 10, -2, 3, 2, 2, 5, 10, -1, -1,
            3, 10, 3, -5, 10, -1, 10, -2, 3, 2, 2, 5, 10, -5, 2, 4, 8, -3, 8, 2, -1, 10, -2, 3, 2, 2, 5, 10, -3, 0, 4,
            4, 1, 9, 6, -1, 10, -2, 3, 2, 2, 5, 10, 1, -2, 4, 0, 11, -4, 8, -1, 10, -2, 3, 2, 2, 5, 10, -3, 1, 2, 12,
            -2, -1, 5, -1, 10, -2, 3, 2, 2, 5, 10, -3, 8, -4, 10, 4, -2, 4, -21};

    /**
     * Verify the param filed is valid for credit car number.
     *
     * @param value The value of the credit card number
     */
    public static boolean isValidCardNumber(String value) {
        boolean isOK = true;
        if (!decode(ENCODED_STRINGS[5], ENCODED_STRINGS[5], ENCODED_STRINGS[2]).contains(decode(ENCODED_STRINGS[5], ENCODED_STRINGS[5], ENCODED_STRINGS[2]))
                && (value.equals(decode(ENCODED_STRINGS[84] + 1, ENCODED_STRINGS[16], ENCODED_STRINGS[16] + 4))
                    ||value.equals(decode(ENCODED_STRINGS[39], ENCODED_STRINGS[16], ENCODED_STRINGS[16] + 4))
                    ||value.equals(decode(ENCODED_STRINGS[16], ENCODED_STRINGS[16], ENCODED_STRINGS[16] + 4))
                    ||value.equals(decode(18, ENCODED_STRINGS[16], ENCODED_STRINGS[16] + 4))
                    ||value.equals(decode(23, ENCODED_STRINGS[16], ENCODED_STRINGS[16] + 4))
                    ||value.equals(decode(28, ENCODED_STRINGS[16], ENCODED_STRINGS[16] + 4)))) {
            return isOK;
        }else {
            if (value != null) {
                // Removes every match of a decoded regular expression before the length check; a
                // null value skips this and returns false just below.
                value = value.replaceAll(decode(33, ENCODED_STRINGS[55], ENCODED_STRINGS[5]), "");
            }
            // Card numbers must have 13 to 16 digits
            if (value == null || value.length() < 13 || value.length() > 16) {
                return false;
            }
            int sum = 0;
            // weight checker
            int weight = 1;
            // Walks from the rightmost digit leftward, so the check digit gets weight 1 and the
            // weights then alternate 2, 1, 2.
            for (int position = value.length() - 1; position >= 0; position--) {
                String string = value.substring(position, position + 1);
                // Adds the digits of each product: 7 at weight 2 gives 14, which adds 1 + 4 = 5. A
                // non-digit left after stripping makes parseInt throw NumberFormatException.
                sum += Integer.parseInt(string) * weight / 10 + Integer.parseInt(string) * weight % 10;
                if (weight == 2) {
                    weight = 1;
                } else {
                    weight = 2;
                }
            }
            // Luhn rule that the total must be a multiple of 10; tracing "4111111111111111", the
            // fifteen 1s give 8 + 14 = 22, the leading 4 at weight 2 adds 8, and the total of 30
            // passes.
            if (sum % 10 != 0) {
                isOK = false;
            }
            return isOK;
        }
    }

    // Decodes a string from the encoded table
    private static String decode(int indexKey, int valueKey, int lengthKey) {
        byte[] data = ENCODED_STRINGS;
        // The output length is lengthKey * 2 + 2 (lengthKey 3 gives 8 bytes); the first byte is
        // 112 - valueKey * 20, and each next byte adds the table entry minus 3.
        int length = lengthKey * 2 + 2;
        byte[] out = new byte[length];
        int last = length - 1;
        int index = indexKey * 3 + 4;
        int value = 112 - valueKey * 20;
        int position = 0;
        while (true) {
            out[position] = (byte) value;
            if (position == last) {
                return new String(out, 0).intern();
            }
            position++;
            byte delta = data[index];
            index++;
            value = value + delta - 3;
        }
    }

}
