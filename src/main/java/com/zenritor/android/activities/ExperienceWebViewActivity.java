/*
 * Adds a JavaScript bridge and single-sign-on request headers to the basic web view activity.
 * onCreate runs the base setup, then calls setupJavascriptBridge on webView. addSsoHeaders copies
 * each SSO intent extra into an X-EXP header and skips extras that are absent. onActivityResult
 * hands barcode scanner results back to the web view.
 */
package com.zenritor.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zenritor.android.integration.zxing.integrator.IntentIntegrator;

import java.util.HashMap;

public class ExperienceWebViewActivity extends BasicWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView.setupJavascriptBridge();
    }

    @Override
    protected void addSsoHeaders(HashMap<String, String> extraHeaders) {
        addSsoHeader(extraHeaders, ExpActivityConfig.SSO_ORDER_ID, "X-EXP-EXTERNAL-ORDER-ID");
        addSsoHeader(extraHeaders, ExpActivityConfig.SSO_EVENT_ID, "X-EXP-EXTERNAL-EVENT-ID");
        addSsoHeader(extraHeaders, ExpActivityConfig.SSO_FAN_ID, "X-EXP-EXTERNAL-FAN-ID");
        addSsoHeader(extraHeaders, ExpActivityConfig.SSO_TICKET_SYSTEM, "X-EXP-EXTERNAL-TICKET-SYSTEM");
        addSsoHeader(extraHeaders, ExpActivityConfig.SSO_EXTERNAL_PAYMENT_PROCESSOR, "X-EXP-PAYMENT-PROCESSOR-ID");
        addSsoHeader(extraHeaders, ExpActivityConfig.SSO_EXTERNAL_PAYMENT_USER_ID, "X-EXP-PAYMENT-PROCESSOR-USER-ID");
    }

    /**
     * key names the intent extra and value names the header. For example, with the SSO_FAN_ID
     * extra set to 42, the map gains X-EXP-EXTERNAL-FAN-ID mapped to 42.
     */
    private void addSsoHeader(HashMap<String, String> requestHeaders, String key, String value) {
        String ssoHeaderValue = getIntentExtra(key, null);
        if (ssoHeaderValue != null) {
            requestHeaders.put(value, ssoHeaderValue);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 and the integrator's request code reach the same handler. Any other code
        // is dropped and not passed to the superclass.
        if (requestCode == 0) {
            webView.handleBarcodeActivityResult(requestCode, resultCode, intent);
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            webView.handleBarcodeActivityResult(requestCode, resultCode, intent);
        }
    }
}
