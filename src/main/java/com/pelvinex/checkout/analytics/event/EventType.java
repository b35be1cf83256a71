package com.pelvinex.checkout.analytics.event;

import java.util.Locale;

/**
 * A kind of analytics event. Enums implement it; the name reported is the constant's name in lower
 * case words, so PAY reports "pay" and CONTINUE_CLICKED "continue clicked".
 */
public interface EventType {

    String name();

    default String getName() {
        return name().toLowerCase(Locale.US).replace('_', ' ');
    }
}
