/*
 * Holds one validation failure as an immutable triple of field name, offending value and detail
 * message, and renders it as text. toString joins decoded separator strings with the three parts,
 * adding the detail section only when detail is non-null. A null value is appended as the text
 * null, because that is how StringBuilder.append treats a null String.
 */
package com.pelvinex.checkout.validation2;

public final class ValidationError {
    private final String fieldName;
    private final String value;
    private final String detail;

    public ValidationError(final String fieldName, final String value, final String detail) {
        this.fieldName = fieldName;
        this.value = value;
        this.detail = detail;
    }

    @Override
    public final String toString() {
        final int valueLength = encodedStrings[31] - 1;
        StringBuilder str = new StringBuilder();
        str.append(decode(seed >>> 2, encodedStrings[23], encodedStrings[23] - 3).intern()).append(this.fieldName)
                .append(decode(encodedStrings[11], 20, encodedStrings[3] - 1).intern()).append(this.value)
                .append(decode(encodedStrings[11], valueLength, valueLength | 0xd).intern());
        if (this.detail != null) {
            final int detailStart = encodedStrings[31] - 1;
            str.append(decode(detailStart, detailStart | 0x17, encodedStrings[31] - 1).intern()).append(this.detail);
        }

        return str.toString();
    }

    private static final byte[] encodedStrings = {41, 51, 72, 14, -8, 71, -8, 17, -84, 72, 4, 7, -22, 10, -4, -6,
            -69, 85, -22, 10, 8, -17, -70, 6, 34, -5, 6, -9, -69, 6, 64, 1, -1, 11, 2, -15, 4, 4, -8, -72, 83, -6,
            -80, 66, 14, -10, 10, -16, 12, -10, -9, -40, -27};
    private static int seed = 153;

    /**
     * Builds length+1 characters. The first is start+32, and each next one adds buffer[location]+1
     * to the previous, reading from index 30 - offset*2 onward.
     */
    private static String decode(final int start, final int length, final int offset) {
        final byte[] buffer = encodedStrings;
        int hash = start + 32;
        int location = 30 - offset * 2;
        int i = -1;
        final int size = length + 1;
        final byte[] one = new byte[size];
        final int lastValue = size - 1;
        while (true) {
            i++;
            one[i] = (byte) hash;
            if (i == lastValue) {
                return new String(one, 0);
            }
            final byte step = buffer[location];
            location++;
            hash = hash + step + 1;
        }
    }
}
