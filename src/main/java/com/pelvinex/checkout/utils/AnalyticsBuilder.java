/*
 * Turns a filled AnalyticsBuilderStep into a string map that holds one log record. Callers chain
 * the with(...) overloads on a step, and the argument's type picks the slot that is set. They then
 * pass the step to build, which writes one key for each slot that is not null. Enum slots are
 * written by name(), the flow by its getName(), and the detail as given.
 */
package com.pelvinex.checkout.utils;

import android.support.v4.util.ArrayMap;

import com.pelvinex.checkout.fragment.AnalyticsSubject;

/**
 * Builds the entries of one log record sent through LogReporter: which field, on which screen,
 * what was done, in which flow and context, and an optional detail.
 */
public final class AnalyticsBuilder {

    public enum AnalyticsField {
        SCREEN_NAME, PAYMENT, PAYMENT_INSTRUMENT, ADDRESS_TYPE, BUTTON_DRAWABLE, SIGN_IN, TERMS,
        CONTINUE, DONE_BUTTON, SAVE_BUTTON, CONFIRM_DIALOG
    }

    public enum AnalyticsScreen {
        DEFAULT, CHECKOUT, PAYMENT_BUTTON, SIGN_IN, CREATE_ACCOUNT, STEP_UP, ADD_CARD, PAYMENT_METHOD,
        ADD_ADDRESS, REVIEW, REVIEW_PAY, TRAY
    }

    public enum AnalyticsAction {
        VIEW, START, CLICK, TAP, SUBMIT, SHOW, GENERATED, CACHED
    }

    public enum AnalyticsContext {
        CARD, ADDRESS
    }

    private AnalyticsBuilder() {
    }

    /**
     * One entry per part that was set; the parts left unset are not sent.
     */
    public static ArrayMap<String, String> build(AnalyticsBuilderStep step) {
        // A new map is made on every call, and the step is only read, so one step can be built
        // again after more with calls.
        ArrayMap<String, String> record = new ArrayMap<>();
        put(record, "field", step.field);
        put(record, "screen", step.screen);
        put(record, "action", step.action);
        // The flow is written by its getName() rather than through put, which would only write an
        // enum's name().
        if (step.flow != null) {
            record.put("flow", step.flow.getName());
        }
        put(record, "context", step.context);
        if (step.detail != null) {
            record.put("detail", step.detail);
        }
        return record;
    }

    /**
     * Null values are skipped here, so a slot set back to null drops its key from the records
     * built after that.
     */
    private static void put(ArrayMap<String, String> record, String key, Enum<?> value) {
        if (value != null) {
            record.put(key, value.name());
        }
    }

    /**
     * Each with call overwrites its one slot, so calling it twice for the same type keeps the last
     * value. A bare null literal is ambiguous between the overloads and does not compile; cast it
     * to the slot's type.
     */
    public static final class AnalyticsBuilderStep {
        private AnalyticsField field;
        private AnalyticsScreen screen;
        private AnalyticsAction action;
        private AnalyticsSubject flow;
        private AnalyticsContext context;
        private String detail;

        public AnalyticsBuilderStep with(AnalyticsField field) {
            this.field = field;
            return this;
        }

        public AnalyticsBuilderStep with(AnalyticsScreen screen) {
            this.screen = screen;
            return this;
        }

        public AnalyticsBuilderStep with(AnalyticsAction action) {
            this.action = action;
            return this;
        }

        public AnalyticsBuilderStep with(AnalyticsSubject flow) {
            this.flow = flow;
            return this;
        }

        public AnalyticsBuilderStep with(AnalyticsContext context) {
            this.context = context;
            return this;
        }

        public AnalyticsBuilderStep with(String detail) {
            this.detail = detail;
            return this;
        }
    }
}
