/*
 * Holds the intent-extra keys used by the web view activities, plus the accepted values for the
 * ticket-system and payment-processor extras. ExperienceWebViewActivity turns each SSO_* extra
 * that is present into a request header. The JavaScript bridge sets URL_TO_LOAD and ACTIVITY_TITLE
 * when it opens a page.
 */
package com.zenritor.android.activities;

public class ExpActivityConfig {
    public static final String URL_TO_LOAD = "URL_TO_LOAD";
    public static final String ACTIVITY_TITLE = "ACTIVITY_TITLE";
    public static final String SSO_ORDER_ID = "SSO_ORDER_ID";
    public static final String SSO_EVENT_ID = "SSO_EVENT_ID";
    public static final String SSO_FAN_ID = "SSO_FAN_ID";
    public static final String SSO_TICKET_SYSTEM = "SSO_TICKET_SYSTEM";
    public static final String SSO_EXTERNAL_PAYMENT_PROCESSOR = "SSO_EXTERNAL_PAYMENT_PROCESSOR";
    public static final String SSO_EXTERNAL_PAYMENT_USER_ID = "SSO_EXTERNAL_PAYMENT_USER_ID";

    public static class TicketSystem {
        public static final String TICKETMASTER = "TICKETMASTER";
        public static final String TICKETS_DOTCOM = "TICKETS_DOTCOM";
        public static final String OUTBOX = "OUTBOX";
        public static final String TICKETMASTER_TAP = "TICKETMASTER_TAP";
        public static final String PACIOLAN = "PACIOLAN";
    }

    /**
     * Processors are identified by digit strings rather than names, and the value is sent
     * unchanged as the payment-processor header.
     */
    public static class PaymentProcessor {
        public static final String STRIPE = "0";
        public static final String BRAINTREE = "1";
    }
}
