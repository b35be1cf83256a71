/*
 * Builds a one-line description from a venue text and an event text, joining them with " @ " when
 * both are present and otherwise using whichever one is non-empty.
 */
package com.cynetor.vntickets.utils;

import com.cynetor.vncore.utils.Utils.Str;

public class Utils {

    public static class Common {

        public static String getEventDescription(String venueNameText, String eventNamText) {
            String descStr = null;
            // When both lengths are zero, none of the branches match and null is returned rather
            // than an empty string.
            if (Str.lenght(venueNameText) > 0 && Str.lenght(eventNamText) > 0) {
                descStr = String.format("%s @ %s", venueNameText, eventNamText);
            } else if (Str.lenght(venueNameText) == 0 && Str.lenght(eventNamText) > 0) {
                descStr = eventNamText;
            } else if (Str.lenght(venueNameText) > 0 && Str.lenght(eventNamText) == 0) {
                descStr = venueNameText;
            }
            return descStr;
        }
    }

}
