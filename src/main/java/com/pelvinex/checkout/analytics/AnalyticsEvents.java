/*
 * Groups the card form's event kinds as enums under the analytics type interfaces, so each reports
 * its lower-case name, for example ADD_PAYMENT_DONE as "add payment done".
 */
package com.pelvinex.checkout.analytics;

import com.pelvinex.checkout.analytics.event.ActionType;
import com.pelvinex.checkout.analytics.event.ToggleType;
import com.pelvinex.checkout.analytics.event.ViewEventType;

/**
 * Event kinds of the card form.
 */
public final class AnalyticsEvents {

    private AnalyticsEvents() {
    }

    public enum FieldEvent implements ViewEventType {
        EXPIRATION_DATE, NICKNAME, SECURITY_CODE
    }

    public enum ToggleEvent implements ToggleType {
        PREFERRED_CARD
    }

    public enum ActionEvent implements ActionType {
        ADD_PAYMENT_DONE, EDIT_PAYMENT_DONE
    }
}
