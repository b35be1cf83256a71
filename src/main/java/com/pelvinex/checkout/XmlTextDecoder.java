/*
 * Rebuilds markup text from an Android XML resource parser's event stream. The literal pieces,
 * such as tag openers, separators and closers, and the attribute filters are produced at run time
 * by decodeString from the shared encoded table. parseXml drives the walk, and isPlaceholderValue
 * decides which attributes are dropped. The static block fills the suffix table that the filter
 * scans, so it must finish before any parse starts.
 */
package com.pelvinex.checkout;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.util.Set;
import java.util.TreeMap;

public final class XmlTextDecoder {
    /**
     * Delta table that decodeString reads from its index argument plus four onward, one byte for
     * each character after the first.
     */
    private static final byte[] encoded = new byte[]{96, 34, -37, -61, 24, 27, 37, -51, 19, 51, 19, 17, 16, 20, 9};
    private static int mask = 131;
    /**
     * Suffix table that isPlaceholderValue scans in order; only the first suffix a value ends with
     * is ever tested.
     */
    private static final String[] strings;

    static {
        String[] values = new String[8];
        values[0] = decodeString(mask & 5, encoded[14] - 1, 80);
        values[1] = decodeString(0, 6, 68);
        values[2] = decodeString(mask & 5, mask & 5, mask & 5 | 0x52);
        values[3] = decodeString(mask & 5, encoded[14], 80);
        values[4] = decodeString(mask & 5, (mask & 5) + 3, 73);
        values[5] = decodeString(mask & 5, (mask & 5) - 1, (mask & 5) - 1 | 0x4d);
        values[6] = decodeString(mask & 14, mask & 14, (mask & 14) + 3);
        values[7] = decodeString(mask & 5, (mask & 5) + 2, (mask & 5) + 4);
        strings = values;
    }

    public static String parseXml(XmlResourceParser parser) throws Exception {
        StringBuilder builder = new StringBuilder();
        int event = parser.next();
        int previousEvent = 0;

        String lastTagName;
        // 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG, 4 = TEXT
        for (lastTagName = null; event != 1; event = parser.next()) {
            if (event == 2) {
                builder.append(decodeString(mask & 14, mask & 14 | 9, encoded[5] + 1)).append(parser.getName());
                lastTagName = parser.getName();
                // A TreeMap writes attributes sorted by name; because indices run from last to
                // first, a duplicated name keeps the value at the lowest index.
                TreeMap attributes = new TreeMap();

                String value;
                for (int index = parser.getAttributeCount() - 1; index >= 0; --index) {
                    value = parser.getAttributeValue(index);
                    // Empty values and placeholder values are left out of the output entirely,
                    // name included.
                    if (!TextUtils.isEmpty(value) && !isPlaceholderValue(value)) {
                        String name = parser.getAttributeName(index);
                        attributes.put(name, value);
                    }
                }

                for (String name : (Set<String>) attributes.keySet()) {
                    builder.append(decodeString(mask & 14, (mask & 14) - 1, (mask & 14) - 2)).append(name);
                    builder.append(decodeString(mask & 5, (mask & 5) + 4, (mask & 5) + 4 | 0x18)).append((String) attributes.get(name));
                    builder.append(decodeString(mask & 14, (mask & 14) - 2, mask & 14));
                }

                builder.append(decodeString(mask & 14, mask & 14 | 9, 30));
            } else if (event == 3) {
                // An end tag that directly follows its own start tag with no text in between marks
                // an empty element: the last character written by the start tag's closer is
                // removed and a different closing piece goes in its place.
                if (parser.getName().equals(lastTagName) && previousEvent != 4) {
                    builder.setLength(builder.length() - 1);
                    builder.append(decodeString(mask & 5, encoded[14] + 1, 15));
                } else {
                    builder.append(decodeString(mask & 5, (mask & 5) + 1, encoded[5] + 1)).append(parser.getName());
                    builder.append(decodeString(mask & 14, mask & 14 | 9, 30));
                }
            } else if (event == 4) {
                builder.append(parser.getText());
            }

            // Recorded for every event, so any event other than TEXT between a start tag and its
            // end tag counts as no text.
            previousEvent = event;
        }

        return builder.toString();
    }

    /**
     * True on either decoded prefix, or on a listed suffix whose remainder parses negative. A
     * non-numeric remainder does not count as a placeholder.
     */
    private static boolean isPlaceholderValue(String value) {
        boolean placeholder;
        label40: {
            boolean hasFirstPrefix = value.startsWith(decodeString(mask & 14, mask & 14, mask >>> 2), 0);
            boolean result = true;
            if (!hasFirstPrefix && !value.startsWith(decodeString(mask & 14, mask & 14 | 9, mask & 14 | 9 | 0x14), 0)) {
                String[] suffixes = strings;
                int count = suffixes.length;
                int index = 0;

                while (true) {
                    placeholder = false;
                    if (index >= count) {
                        break label40;
                    }

                    String suffix = suffixes[index];
                    if (value.endsWith(suffix)) {
                        try {
                            // replaceAll treats the suffix as a regular expression and removes
                            // every match, not just the trailing one; only a remainder that parses
                            // below zero counts as a placeholder, so zero or a positive number
                            // gives false.
                            if (!(Float.parseFloat(value.replaceAll(suffix, "")) < 0.0F)) {
                                result = false;
                            }
                        } catch (NumberFormatException e) {
                            result = false;
                        }

                        placeholder = result;
                        return placeholder;
                    }

                    ++index;
                }
            }

            placeholder = true;
        }

        return placeholder;
    }

    /**
     * Builds 3 - lengthOffset characters: the first is value + 32, and each later one is the
     * previous plus 24 minus encoded[index + 4], with index advancing after each step. For
     * example, lengthOffset 0 gives three characters and consumes two table bytes. lengthOffset
     * must stay below 3, since a zero-length array fails on its first write. Each byte becomes a
     * char from 0 to 255, and the result is interned.
     */
    private static String decodeString(int lengthOffset, int index, int value) {
        byte[] data = encoded;
        index += 4;
        value += 32;
        int length = 3 - lengthOffset;
        byte[] chars = new byte[length];
        int last = length - 1;
        int pos = 0;

        while (true) {
            chars[pos] = (byte) value;
            if (pos == last) {
                return (new String(chars, 0)).intern();
            }

            ++pos;
            value = value + 24 + -data[index];
            ++index;
        }
    }
}
