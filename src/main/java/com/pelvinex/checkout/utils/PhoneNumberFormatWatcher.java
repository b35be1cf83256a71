/*
 * Reformats phone-number text as the user types, but only for the United States, Canada and
 * Australia. beforeTextChanged notes when a single '-' is being deleted, and afterTextChanged then
 * skips formatting once so the dash is not put straight back. For Australia the digits are
 * regrouped with table-built separators chosen by prefix. The United States and Canada are passed
 * to formatNanpNumber. A static flag stops the watcher from re-entering while it rewrites the
 * Editable.
 */
package com.pelvinex.checkout.utils;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;

public final class PhoneNumberFormatWatcher extends PhoneNumberFormattingTextWatcher {

  /**
   * Shared by all instances. It stays true while the Editable is being rewritten, so the nested
   * afterTextChanged calls that the rewrite fires return at once.
   */
  private static volatile boolean formatting;
  private final String tag = getClass().getSimpleName();
  private Country formatType;
  private boolean backspacing = false;
  private boolean applicable = false;

  public PhoneNumberFormatWatcher(Country formatType) {
    this.formatType = formatType;

    // For any other country the watcher does nothing beyond the behaviour of its superclass.
    applicable = Country.UNITED_STATES.equals(formatType)
            || Country.AUSTRALIA.equals(formatType)
            || Country.CANADA.equals(formatType);

  }

  /**
   * Sets current form type
   *
   * @param formatType the format type to apply.
   */
  public final void setFormatType(final Country formatType) {
    // Recomputes applicable exactly as the constructor does. Text that is already entered is not
    // reformatted until the next edit.
    this.formatType = formatType;
    applicable = Country.UNITED_STATES.equals(formatType)
            || Country.AUSTRALIA.equals(formatType)
            || Country.CANADA.equals(formatType);
  }

  @Override
  public final void beforeTextChanged(final CharSequence s, final int start,
                                final int count, final int after) {

    super.beforeTextChanged(s, start, count, after);
    if (applicable) {
      backspacing = false;
      // count 1 with after 0 means one character is being removed, and charAt(start) is that
      // character.
      if (count == 1 && after == 0 && s.charAt(start) == '-') {
        backspacing = true;
      }
    }

  }

  @Override
  public final synchronized void afterTextChanged(final Editable s) {

    if (applicable) {
      // Skip while already formatting or right after a '-' was deleted.
      if (!formatting && !backspacing) {
        formatting = true;
        if (Country.AUSTRALIA.equals(formatType)) {
          try {
            // Separators are stripped, so length counts only dialable characters.
            String number = PhoneNumberUtils.stripSeparators(s.toString());
            int length = number.length();

            // Numbers of 4 or fewer, or more than 10, characters are left as typed.
            if (length > 4 && length <= 10) {
              final String groupSeparator = decode(lookupBytes[4], lookupBytes[5], -lookupBytes[9]);
              StringBuilder stringBuilder =
                      new StringBuilder();

              if (number.startsWith(decode(
                      lookupBytes[8], -lookupBytes[6], -lookupBytes[9])) ||
                      number.startsWith(decode(lookupBytes[8] + 1, lookupBytes[7] - 1,
                              lookupBytes[5])) ||
                      number.startsWith(decode(lookupBytes[8] + 1, lookupBytes[7] - 1,
                              lookupBytes[7] - 1 | 6))) {
                // For these three prefixes, 10 digits become groups of 4, 3 and 3, and 6 digits
                // become 4 and 2.
                if (length > 7) {
                  stringBuilder
                          .append(number.substring(0, 4))
                          .append(groupSeparator)
                          .append(number.substring(4, 7))
                          .append(groupSeparator)
                          .append(number.substring(7, number.length()));
                } else if (length > 4) {
                  stringBuilder
                          .append(number.substring(0, 4))
                          .append(groupSeparator)
                          .append(number.substring(4, number.length()));
                }
              } else if (number.startsWith(decode(
                      lookupBytes[8], lookupBytes[5], -lookupBytes[9]))) {
                // For this prefix, table-built text goes before and after the first two digits.
                // For example, 10 digits give 2, then 4, a separator, then 4, and 5 digits give 2
                // and then 3.
                if (length > 6) {
                  stringBuilder.append(decode(
                            lookupBytes[7] - 1, lookupBytes[5], -lookupBytes[9]))
                          .append(number.substring(0, 2))
                          .append(decode(lookupBytes[7], -lookupBytes[6],
                                  -lookupBytes[6] - 2))
                          .append(number.substring(2, 6))
                          .append(groupSeparator)
                          .append(number.substring(6, number.length()));
                } else if (length > 2) {
                  stringBuilder.append(decode(
                            lookupBytes[7] - 1, lookupBytes[5], -lookupBytes[9]))
                          .append(number.substring(0, 2))
                          .append(decode(lookupBytes[7], -lookupBytes[6],
                                  -lookupBytes[6] - 2))
                          .append(number.substring(2, number.length()));
                }
              } else {
                // length is already above 4, so substring(0, 4) cannot go out of range.
                stringBuilder
                        .append(number.substring(0, 4))
                        .append(groupSeparator)
                        .append(number.substring(4, number.length()));
              }
              formatting = true;
              // clear and insert each trigger the watcher again. Those nested calls are skipped
              // because formatting is true.
              s.clear();
              s.insert(0, stringBuilder.toString());
            }
          } catch (Exception e) {
            // Any exception ends this Australian pass without further changes.
            e.getMessage();
          }
        } else if (Country.UNITED_STATES.equals(formatType)
                || Country.CANADA.equals(formatType)) {
          PhoneNumberUtils.formatNanpNumber(s);
        }
        // Cleared after either country branch, so the next edit is formatted.
        formatting = false;
      }
      if (backspacing) {
        // Reset so that only the edit right after deleting the '-' is skipped.
        backspacing = false;
      }
    }
  }

  // Rebuilds a string from the lookup table.
  private static String decode(int first, int lengthArg, int offsetArg) {
    // Output length is 4 - lengthArg, and the first byte is first + 40. Each later byte is the
    // previous one plus table[index] minus 1, reading from 11 - offsetArg upward.
    int size = 4 - lengthArg;
    byte[] table = lookupBytes;
    byte[] out = new byte[size];
    int last = size - 1;
    int value = first + 40;
    int index = 11 - offsetArg;
    int pos = 0;
    while (true) {
      out[pos] = (byte) value;
      if (pos == last) {
        return new String(out, 0).intern();
      }
      pos++;
      int next = value + table[index];
      index++;
      value = next - 1;
    }
  }

  private static final byte[] lookupBytes = new byte[] { 125, 65, 70, -84, 5, 3, -2, 1, 8, -7, 1, -8 };
}
