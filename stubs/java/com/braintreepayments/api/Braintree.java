// Stand-in for Braintree 1.x (billing): setup connects whenever a client token is given, but tokenizing never pays by
// itself: it answers failure (unpaid) unless a test's own call to setTestPaymentResult(true) says the payment goes
// through, and then it returns a fresh nonce (a card's names its last four digits and network for the venue server). Answers arrive on the main looper.
package com.braintreepayments.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.CardBuilder;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Braintree {
    public interface PaymentMethodNonceListener {
        void onPaymentMethodNonce(String paymentMethodNonce);
    }

    public interface ErrorListener {
        void onUnrecoverableError(Throwable throwable);
        void onRecoverableError(ErrorWithResponse error);
    }

    public interface BraintreeSetupFinishedListener {
        void onBraintreeSetupFinished(boolean setupSuccessful, Braintree braintree, String errorMessage, Exception exception);
    }

    private static volatile boolean s_TestPaid = false;

    private final String m_ClientToken;
    private final Handler m_Main = new Handler(Looper.getMainLooper());
    private final List<PaymentMethodNonceListener> m_NonceListeners = new ArrayList<>();
    private final List<ErrorListener> m_ErrorListeners = new ArrayList<>();

    /** For tests only: true makes the next payments go through (each gets a nonce); false (the default) leaves them unpaid. */
    public static void setTestPaymentResult(boolean paid) {
        s_TestPaid = paid;
    }

    private Braintree(String clientToken) {
        m_ClientToken = clientToken;
    }

    public static Braintree getInstance(Context context, String clientToken) {
        return new Braintree(clientToken);
    }

    public static void setup(Activity activity, final String clientToken, final BraintreeSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (clientToken != null && clientToken.length() > 0) {
                    listener.onBraintreeSetupFinished(true, new Braintree(clientToken), null, null);
                } else {
                    listener.onBraintreeSetupFinished(false, null, "No client token", new IllegalArgumentException("No client token"));
                }
            }
        });
    }

    public void addListener(PaymentMethodNonceListener listener) {
        m_NonceListeners.add(listener);
    }

    public void addListener(ErrorListener listener) {
        m_ErrorListeners.add(listener);
    }

    /** A paid card's nonce names it as the gateway's vault would: "tokencc_<last four>_<first digit>_<id>". */
    public void tokenize(CardBuilder card) {
        String number = "";
        try {
            number = new org.json.JSONObject(card.toJsonString()).optString("number", "");
        } catch (org.json.JSONException e) {
            // no number: the nonce names no card
        }
        answer(number.length() >= 4 ? "tokencc_" + number.substring(number.length() - 4) + "_" + number.charAt(0) + "_" : "");
    }

    public PaymentMethodTokenizationParameters getAndroidPayTokenizationParameters() {
        Bundle parameters = new Bundle();
        parameters.putString("gateway", "braintree");
        parameters.putString("braintree:clientKey", m_ClientToken);
        return new PaymentMethodTokenizationParameters(parameters);
    }

    public void getNonceFromAndroidPayFullWalletResponse(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            answer("");
        } else {
            fail("Wallet result " + resultCode);
        }
    }

    private void answer(String prefix) {
        if (s_TestPaid) {
            final String nonce = prefix + UUID.randomUUID().toString().replace("-", "");
            m_Main.post(new Runnable() {
                @Override
                public void run() {
                    for (PaymentMethodNonceListener l : new ArrayList<>(m_NonceListeners)) l.onPaymentMethodNonce(nonce);
                }
            });
        } else {
            fail("Payment declined (billing stand-in: unpaid)");
        }
    }

    /** A failure goes to the error listeners when there are any, otherwise as a null nonce. */
    private void fail(final String message) {
        m_Main.post(new Runnable() {
            @Override
            public void run() {
                if (!m_ErrorListeners.isEmpty()) {
                    for (ErrorListener l : new ArrayList<>(m_ErrorListeners)) l.onRecoverableError(new ErrorWithResponse(message));
                } else {
                    for (PaymentMethodNonceListener l : new ArrayList<>(m_NonceListeners)) l.onPaymentMethodNonce(null);
                }
            }
        });
    }
}
