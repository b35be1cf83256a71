/*
 * Collects ValidationError objects in the order they are added and reports whether any exist.
 * getErrors returns the live list itself, not a copy, so anything a caller adds or removes there
 * changes hasErrors and toString. toString writes a decoded header with the error count, then each
 * error on its own line after a decoded prefix.
 */
package com.pelvinex.checkout.validation2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Validation errors for payment validator
 */
public final class ValidationErrors {
    private final ArrayList errors = new ArrayList();

    public ValidationErrors() {
    }

    /**
     * @return ArrayList All errors
     */
    public final ArrayList getErrors() {
        return this.errors;
    }

    /**
     * @param error the error to add
     */
    public final void addError(final ValidationError error) {
        this.errors.add(error);
    }

    public final boolean hasErrors() {
        return !this.errors.isEmpty();
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        final int countStart = encodedStrings[26] - 1;
        sb.append(decode(encodedStrings[26], encodedStrings[26] | 0x1a, encodedStrings[26] - 1).intern())
                .append(this.errors.size())
                .append(decode(countStart, countStart | 0x13, encodedStrings[7]).intern());
        for (final Iterator iterator = this.errors.iterator(); iterator.hasNext(); ) {
            final ValidationError error = (ValidationError) iterator.next();
            final int prefixStart = encodedStrings[26] - 1;
            sb.append(decode(prefixStart, prefixStart, prefixStart | 0x15).intern()).append(error.toString())
                    .append('\n');
        }

        // trim drops the newline after the last error, along with any leading or trailing
        // whitespace from the decoded parts. With no errors, only the count line remains.
        return sb.toString().trim();
    }

    private static final byte[] encodedStrings = {80, -66, 49, -104, 9, 95, -12, 20, 6, 4, 6, 28, -2, 15, 8, -69,
            79, 4, 17, 12, 18, 6, -4, 23, -96, 32, 1, -60, 57, 26, 33, -3, 1, 18, 15, -75, 53, 38, 2, 25, -8, 26, 16,
            -80, 77, 10, 24, -6, 7, 26, -6, 8, -59};

    /**
     * Produces length+2 characters. The first is start*54+32 truncated to a byte, and each next
     * one adds buffer[location] - 9 to the previous, reading from index 25 - offset onward.
     */
    private static String decode(final int start, final int length, final int offset) {
        final byte[] buffer = encodedStrings;
        final byte[] one = new byte[length + 2];
        final int lastValue = one.length - 1;
        int hash = start * 54 + 32;
        int location = 25 - offset;
        for (int i = 0; ; i++) {
            one[i] = (byte) hash;
            if (i == lastValue) {
                return new String(one, 0);
            }
            hash = hash + buffer[location] - 9;
            location++;
        }
    }
}
