package com.pelvinex.checkout.flow;

import com.pelvinex.checkout.analytics.event.ActionType;
import com.pelvinex.checkout.analytics.event.CardEventType;
import com.pelvinex.checkout.analytics.event.FeatureType;
import com.pelvinex.checkout.analytics.event.GenericEventType;
import com.pelvinex.checkout.analytics.event.TextEventType;
import com.pelvinex.checkout.analytics.event.ToggleType;
import com.pelvinex.checkout.analytics.event.ViewEventType;
import com.pelvinex.checkout.fragment.AnalyticsSubject;
import com.pelvinex.checkout.fragment.VisaFlow;
import com.pelvinex.checkout.fragment.VisaFlowType;

/**
 * The analytics event kinds of the checkout flows, one enum per kind of hit.
 */
public final class FlowStates {

    private FlowStates() {
    }

    /**
     * Service steps that succeed or fail; a failure's code is reported under the step's flow.
     */
    public enum ChallengeStates implements FeatureType {
        SIGN_UP(VisaFlowType.SIGN_UP),
        STEP_UP(VisaFlowType.INITIAL),
        CREATE_PASSWORD(VisaFlowType.CREATE_PASSWORD),
        ADD_PAYMENT_INSTRUMENT(VisaFlow.ADD_PAYMENT_METHOD),
        UPDATE_PAYMENT_INSTRUMENT(VisaFlow.EDIT_PAYMENT_METHOD),
        DELETE_PAYMENT_INSTRUMENT(VisaFlowType.DELETE_PAYMENT),
        NEW_ADDRESS(VisaFlowType.ADD_ADDRESS),
        SHIPPING_ADDRESS(VisaFlowType.ADD_ADDRESS),
        SHIPPING_ADDRESS_EDIT(VisaFlowType.EDIT_ADDRESS),
        BILLING_ADDRESS(VisaFlowType.ADD_ADDRESS),
        ADDRESS_DELETE(VisaFlowType.DELETE_ADDRESS);

        private final AnalyticsSubject subject;

        ChallengeStates(AnalyticsSubject subject) {
            this.subject = subject;
        }

        public AnalyticsSubject getSubject() {
            return subject;
        }
    }

    /**
     * Links and options tapped on a card.
     */
    public enum FlowEventType implements CardEventType {
        TERMS, PRIVACY, FIRST_OPTION, SECOND_OPTION
    }

    /**
     * Switches.
     */
    public enum SwitchEvent implements ToggleType {
        CONTINUE_TERMS, REMEMBER_ME, SAVE_CARD
    }

    /**
     * Fields changed or opened; a code entered also counts as an action.
     */
    public enum FieldChangeEvent implements ViewEventType, ActionType {
        ADDRESS_LINE1, ADDRESS_LINE2, ADDRESS_SEARCH, CARD, CODE_ENTERED, CPF_CHANGED, EXPIRY,
        LAST_NAME, PASSWORD_CHANGED, PHONE_CHANGED, POSTAL, STATE, USERNAME_CHANGED
    }

    /**
     * Buttons pressed.
     */
    public enum ButtonEvent implements ActionType {
        PAYMENT_BUTTON, SIGN_IN, SUBMIT, CONTINUE_CLICKED, FORGOT_PWD_SUBMIT, FORGOT_PWD_RESEND_CODE,
        ADDRESS_SUGGESTION_SELECTED
    }

    /**
     * Values picked, reported with their text.
     */
    public enum PickedValueEvent implements TextEventType {
        SELECTED_LOCALE, CARD_BRAND
    }

    /**
     * Saves of the address form.
     */
    public enum ActionEvent implements ActionType {
        SAVE, SIGNUP_SAVE
    }

    /**
     * Sign-in fields edited.
     */
    public enum FieldEvent implements ViewEventType {
        USER_ID_EDITED, PASSWORD_EDITED
    }

    /**
     * Hits sent outside any screen, when the SDK starts and when checkout is launched.
     */
    public enum LifecycleEvent implements GenericEventType {
        SDK_STARTED, SDK_STARTED_IN_DEBUG_APP, LAUNCHED_ON_PHONE, LAUNCHED_ON_TABLET
    }
}
