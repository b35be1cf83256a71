/*
 * Shows a tray of choices as an AlertDialog item list for one saved payment instrument or one
 * shipping address, offering Edit, Delete and Cancel. The constructor that runs fixes which item
 * is held, and onCreateDialog lists localized labels for it. The click handler routes by matching
 * the tapped label. Edit posts an edit event on EventBusHolder, or publishes a SignInModalEvent
 * through ChallengeDataStore under OAUTH_LOGIN_WITH_FP. Delete logs through LogReporter and asks
 * VisaActivity to show a confirmation whose listeners read this tray's address, paymentInstrument
 * and context fields.
 */
package com.pelvinex.checkout.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Window;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.event.SignInModalEvent;
import com.pelvinex.checkout.event.address.EditShippingAddressEvent;
import com.pelvinex.checkout.event.paymentinstrument.EditPaymentInstrumentEvent;
import com.pelvinex.checkout.fragment.AnalyticsSubject;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.IntentData;
import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;
import com.pelvinex.checkout.session.ChallengeDataStore;
import com.pelvinex.checkout.session.LogReporter;
import com.pelvinex.checkout.utils.AnalyticsBuilder;
import com.pelvinex.checkout.utils.DialogFactory;
import com.pelvinex.checkout.utils.DialogUtils;

import java.util.ArrayList;

@Instrumented
public class PaymentTrayDialog extends DialogFragment implements TraceFieldInterface {
    /**
     * Table read by decodeString. After the starting position, each entry plus one is added to the
     * running value to give the next byte.
     */
    private static final byte[] ENCODED_STRINGS = {109, 34, 113, -80, -1, 50, 17, 6, -8, -3, 16, -16, -2, -69, 64, 2,
            -1, 13, -14, 13, -1, -84, 72, 9, -58, -27, 20, 19, -8, -12, 4, -4, -2, -69, 86, -15, 10, -13, -73, 64, 2,
            -1, 13, -14, 13, -1, -58, -27, 20, 19, -8, -12, 4, -4, -2, -69, 86, -15, 10, -13, -73, 79, -16, 23, -13,
            -9, 8, 5, -85, 72, 4, 4, 0, -3, 2, -9, -9, 8, 5, -85, 72, -6, -43, -27};
    /**
     * Table read by the inline loop in the item click handler. That loop adds each entry minus two
     * rather than plus one.
     */
    private static final byte[] CLICK_ENCODED_STRING = {22, 61, 120, 47, 2, 53, 20, 9, -5, 0, 19, -13, 1, -66, 67,
            4, 19, -9, 8, 1, -76, 75, 12, -55, -24};

    private static final String TAG = PaymentTrayDialog.class.getSimpleName();
    private final String intentId;
    private AuthenticatedUserFlowData flowData;
    private IntentData intentData;
    /**
     * Chooses which Edit and Delete pair onCreateDialog offers. Only the address constructor sets
     * it to false. After the no-argument constructor it stays true, but that branch adds nothing
     * because paymentInstrument is null.
     */
    private boolean isPaymentTray = true;
    /**
     * Package-visible so the delete listeners can read the held item. At most one of address and
     * paymentInstrument is non-null, depending on which constructor ran.
     */
    final Address address;
    final PaymentInstrument paymentInstrument;

    /**
     * Set to the VisaActivity by both item constructors. onCreateDialog falls back to
     * getActivity() when it is null. AddressDeleteListener forwards this value in its delete
     * event.
     */
    Context context = null;

    /**
     * Used by the framework when it recreates the fragment. No instrument or address is kept, so
     * the tray offers only Cancel.
     */
    public PaymentTrayDialog() {
        this.intentId = null;
        this.address = null;
        this.paymentInstrument = null;
    }

    /**
     * Reads the intent id from the singleton's intent data, so an intent create response must
     * already be stored. paymentInstrument must be non-null, since getId() is called on it below.
     */
    public PaymentTrayDialog(final PaymentInstrument paymentInstrument, final VisaActivity visaActivity) {

        this.flowData = AuthenticatedUserFlowData.getInstance();
        this.intentData = flowData.getIntentData();
        this.intentId = this.intentData.getIntentCreateResponse().getIntentId();
        this.paymentInstrument = paymentInstrument;
        this.address = null;
        this.context = visaActivity;
        byte seed = ENCODED_STRINGS[72];
        decodeString(seed, seed, seed).intern();
        this.paymentInstrument.getId();
    }

    /**
     * Uses the passed flow data rather than the singleton, though the intent create response must
     * still be present. address may be null, in which case the tray offers only Cancel.
     */
    public PaymentTrayDialog(final AuthenticatedUserFlowData bundle, final Address address, VisaActivity visaActivity) {

        this.flowData = bundle;
        this.intentData = flowData.getIntentData();
        this.intentId = this.intentData.getIntentCreateResponse().getIntentId();
        this.isPaymentTray = false;
        this.address = address;
        this.paymentInstrument = null;
        this.context = visaActivity;
        new StringBuilder().append(decodeString(-ENCODED_STRINGS[4], ENCODED_STRINGS[72], -ENCODED_STRINGS[4])
                .intern()).append(this.address);
        if (this.address != null) {
            byte offsetSeed = ENCODED_STRINGS[15];
            int seed = -ENCODED_STRINGS[4];
            decodeString(offsetSeed, seed, seed).intern();
            this.address.getId();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle instance) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // The fallback must happen before the resource lookups below, which all go through
        // context.
        if (context == null) {
            context = getActivity();
        }

        // Item labels in display order. The click handler maps the tapped index back to its label
        // and then decides by comparing text, not position.
        final ArrayList<String> list = new ArrayList<String>();

        if (isPaymentTray) {
            if (paymentInstrument != null) {
                list.add(context.getResources().getString(R.string.com_pelvinex_checkout_payment_tray_edit_card));
                list.add(context.getResources().getString(R.string.com_pelvinex_checkout_payment_tray_delete_card));
            }
        } else {
            if (address != null) {
                list.add(context.getResources().getString(R.string.com_pelvinex_checkout_address_tray_edit_card));
                list.add(context.getResources().getString(R.string.com_pelvinex_checkout_address_tray_delete_card));
            }
        }
        // Cancel is always added last. The list holds one entry when no item is held and three
        // otherwise, e.g. Edit card, Delete card, Cancel.
        list.add(context.getResources().getString(R.string.com_pelvinex_checkout_dialog_cancel));
        builder.setItems(list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, final int button) {
                // The index given by the builder is the position in this same list, which the
                // closure captures.
                String selectedItem = list.get(button);
                // Builds a string from the encoded table; the result is not used.
                int length = 22 - CLICK_ENCODED_STRING[9] * 4;
                int position = -CLICK_ENCODED_STRING[12] + 4;
                int value = 32 - CLICK_ENCODED_STRING[9] * 4;
                byte[] decoded = new byte[length];
                int count = 0;
                // Each pass stores the running value, advances the position and stops once length
                // bytes are written. The step read after the last store is never applied.
                while (true) {
                    decoded[count++] = (byte) value;
                    position++;
                    if (count == length) {
                        break;
                    }
                    value = CLICK_ENCODED_STRING[position] + value - 2;
                }
                new String(decoded, 0).intern();
                // Editing a card needs an instrument with an id. Under OAUTH_LOGIN_WITH_FP a
                // SignInModalEvent built with 1 is published in place of the edit event. This
                // check stands apart from the chain below, so the chain still runs afterwards.
                if (selectedItem.equalsIgnoreCase(context.getResources()
                        .getString(R.string.com_pelvinex_checkout_payment_tray_edit_card))
                        && paymentInstrument != null && paymentInstrument.getId() != null) {
                    AnalyticsTracker.track();
                    AnalyticsEvent analyticsEvent = AnalyticsEvent.EDIT_PAYMENT;
                    if (AuthenticatedUserFlowData.getInstance().getAuthType() == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_FP) {
                        final SignInModalEvent event = new SignInModalEvent(1);
                        event.setSelectedPaymentInstrument(paymentInstrument);
                        ChallengeDataStore.getInstance().publish(event);
                    } else {

                        EventBusHolder.INSTANCE.post(new EditPaymentInstrumentEvent(paymentInstrument.getId()));
                    }
                }

                // Logs that the confirm dialog is being shown, then asks VisaActivity for the card
                // delete confirmation with PaymentDeleteListener as its handler. The message
                // embeds the instrument's last four digits.
                if (selectedItem.equalsIgnoreCase(context.getResources()
                        .getString(R.string.com_pelvinex_checkout_payment_tray_delete_card))) {
                    AnalyticsTracker.track();
                    AnalyticsEvent analyticsEvent = AnalyticsEvent.DELETE_PAYMENT;
                    LogReporter.getInstance();
                    LogReporter.sendLog(AnalyticsBuilder.build(new AnalyticsBuilder.AnalyticsBuilderStep()
                            .with(AnalyticsBuilder.AnalyticsScreen.TRAY)
                            .with(AnalyticsBuilder.AnalyticsAction.SHOW)
                            .with(AnalyticsBuilder.AnalyticsField.CONFIRM_DIALOG)
                            .with(AnalyticsSubject.DELETE_PAYMENT)));
                    VisaActivity.getInstance().showAlertDialog(context,
                            DialogFactory.DIALOG_CONFIRM_DELETE_CARD,
                            new PaymentDeleteListener(PaymentTrayDialog.this), null,
                            context.getResources().getString(R.string.com_pelvinex_checkout_pi_confirm_delete,
                                    paymentInstrument.getLastFourDigits()));
                } else if (selectedItem.equalsIgnoreCase(context.getResources()
                        .getString(R.string.com_pelvinex_checkout_address_tray_delete_card))) {
                    AnalyticsTracker.track();
                    AnalyticsEvent analyticsEvent = AnalyticsEvent.DELETE_ADDRESS;
                    LogReporter.getInstance();
                    LogReporter.sendLog(AnalyticsBuilder.build(new AnalyticsBuilder.AnalyticsBuilderStep()
                            .with(AnalyticsBuilder.AnalyticsScreen.TRAY)
                            .with(AnalyticsBuilder.AnalyticsAction.SHOW)
                            .with(AnalyticsBuilder.AnalyticsField.CONFIRM_DIALOG)
                            .with(AnalyticsSubject.DELETE_ADDRESS)));
                    // Both listeners hold this tray, so they can read its address and context when
                    // the confirmation is answered.
                    VisaActivity.getInstance().showAlertDialog(context, DialogFactory.DIALOG_CONFIRM_DELETE_ADDRESS,
                            new AddressDeleteListener(PaymentTrayDialog.this), new DismissListener(PaymentTrayDialog.this));
                } else if (selectedItem.equalsIgnoreCase(context.getResources()
                        .getString(R.string.com_pelvinex_checkout_address_tray_edit_card))) {
                    // Editing an address needs an address with an id. Under OAUTH_LOGIN_WITH_FP a
                    // SignInModalEvent built with 4 is published in place of
                    // EditShippingAddressEvent.
                    if (address != null && address.getId() != null) {
                        AnalyticsTracker.track();
                        AnalyticsEvent analyticsEvent = AnalyticsEvent.EDIT_ADDRESS;
                        if (AuthenticatedUserFlowData.getInstance().getAuthType() == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_FP) {
                            final SignInModalEvent event = new SignInModalEvent(4);
                            event.setSelectedAddress(address);
                            ChallengeDataStore.getInstance().publish(event);
                        } else {
                            EventBusHolder.INSTANCE.post(new EditShippingAddressEvent(address));
                        }
                    }
                } else {
                    // Reached for Cancel and also for Edit card, because the edit-card check sits
                    // outside this chain. Tapping Edit card therefore posts or publishes the edit
                    // first and then dismisses the tray.
                    dialog.dismiss();
                }
            }
        });

        AlertDialog dialog = builder.create();
        // The dialog must not show a title bar, and a tap outside cancels it.
        // DialogUtils.prepareDialog gets the final say before the dialog is returned.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return DialogUtils.prepareDialog(dialog);
    }

    // Builds a string from the encoded table.
    private static String decodeString(int offsetSeed, int valueSeed, int lengthSeed) {
        // Writes 37 - lengthSeed*14 bytes, starting from 76 - valueSeed*44 at position 47 -
        // offsetSeed*22. The position is advanced before each read, so the first step comes from
        // the entry after the start. With all seeds 1 there are 23 bytes, the first is 32 and the
        // first step is read at index 26. String(byte[], int) uses 0 as the high byte of each
        // char.
        int length = 37 - lengthSeed * 14;
        byte[] table = ENCODED_STRINGS;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int position = 47 - offsetSeed * 22;
        int value = 76 - valueSeed * 44;
        int count = 0;
        while (true) {
            decoded[count] = (byte) value;
            position++;
            if (count == last) {
                return new String(decoded, 0);
            }
            byte step = table[position];
            count++;
            value = value + step + 1;
        }
    }

    @Override
    public void onStart() {
        // Reports the start to the New Relic ApplicationStateMonitor after the fragment has
        // started. This pairs with activityStopped in onStop.
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        // Reports the stop after the fragment has stopped, matching the activityStarted call made
        // in onStart.
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
