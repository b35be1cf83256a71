package com.zenritor.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenritor.android.integration.zxing.integrator.IntentIntegrator;
import com.zenritor.android.web.ExpAppJSBridge;

import java.util.ArrayList;

/**
 * The web view of the experience pages: links stay inside it, and setupJavascriptBridge exposes
 * ExpAppJSBridge to the page's JavaScript. It must be created with its Activity as context (the
 * bridge starts the scan from it).
 */
public class ExperienceWebView extends WebView {

    private ExpAppJSBridge jsBridge;

    @SuppressLint("SetJavaScriptEnabled")
    public ExperienceWebView(Context context) {
        super(context);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void setupJavascriptBridge() {
        if (jsBridge == null) {
            jsBridge = new ExpAppJSBridge(this);
            addJavascriptInterface(jsBridge, ExpAppJSBridge.BRIDGE_NAME);
        }
    }

    /**
     * Hands the codes of a finished scan to the page. A cancelled scan, or another request's
     * result, sends nothing.
     */
    public void handleBarcodeActivityResult(int requestCode, int resultCode, Intent intent) {
        ArrayList<String> barcodes = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (barcodes != null && jsBridge != null) {
            jsBridge.sendBarcodesScanned(barcodes);
        }
    }
}
