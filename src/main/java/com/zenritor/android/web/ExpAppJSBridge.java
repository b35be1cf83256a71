/*
 * Exposes native features to page JavaScript under the name ExpAppBridge; each
 * @JavascriptInterface method delegates to a module built from the web view's context or starts an
 * activity. Results return either directly, as getLocation's JSON string, or asynchronously.
 * scanBarcodes launches the scanner, and once the hosting activity receives the result,
 * sendBarcodesScanned calls ExpAppBridge.barcodesScanned in the page through a javascript: URL.
 */
package com.zenritor.android.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.webkit.JavascriptInterface;

import com.zenritor.android.activities.BasicWebViewActivity;
import com.zenritor.android.activities.ExpActivityConfig;
import com.zenritor.android.integration.zxing.config.ZXingLibConfig;
import com.zenritor.android.integration.zxing.integrator.IntentIntegrator;
import com.zenritor.android.modules.EmailModule;
import com.zenritor.android.modules.LocationModule;
import com.zenritor.android.modules.NotificationModule;
import com.zenritor.android.modules.SmsModule;
import com.zenritor.android.views.ExperienceWebView;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpAppJSBridge {

    public static final String BRIDGE_NAME = "ExpAppBridge";

    ExperienceWebView webView;

    SmsModule smsModule;
    EmailModule emailModule;
    NotificationModule notificationModule;
    LocationModule locationModule;

    public ExpAppJSBridge(ExperienceWebView webView) {
        this.webView = webView;

        // The modules are built here from the web view's context, so every bridge method can rely
        // on them being non-null.
        initModules();
    }

    private void initModules() {
        Context context = webView.getContext();
        emailModule = new EmailModule(context);
        locationModule = new LocationModule(context);
        notificationModule = new NotificationModule(context);
        smsModule = new SmsModule(context);
    }

    @JavascriptInterface
    public String getLocation() {
        Location location = locationModule.getLocation();
        // Without a fix the page receives null. Coordinates are concatenated into strings, so a
        // latitude of 51.5 arrives as "51.5", not as a number.
        if (location != null) {
            Map<String, String> obj = new HashMap<String, String>();
            obj.put("latitude", "" + location.getLatitude());
            obj.put("longitude", "" + location.getLongitude());
            return convertJSONObject(new JSONObject(obj));
        }
        return null;
    }

    @JavascriptInterface
    public void addMonitoringRegion(String regionUdid, String major, String minor, String regionDescription) {
    }

    @JavascriptInterface
    public void scanBarcodes() {
        ZXingLibConfig config = new ZXingLibConfig();
        config.useFrontLight = true;
        config.vibrateOnDecoded = true;
        // The web view's context must be an Activity, because the scan result comes back through
        // that activity's onActivityResult.
        Activity activity  = (Activity) webView.getContext();
        IntentIntegrator.initiateScan(activity, config);
    }

    @JavascriptInterface
    public void sendSms(String desc, String content) {
        smsModule.sendMessage(desc, content);
    }

    @JavascriptInterface
    public void sendEmail(String emailAddress, String subject, String body) {
        emailModule.sendEmail(emailAddress, subject, body);
    }

    @JavascriptInterface
    public void sendLocalNotification(String body, String action) {
        notificationModule.sendLocalNotification(body, action);
    }

    @JavascriptInterface
    public boolean isApplePaySupported() {
        // Always reports false, so page code can hide any Apple Pay option.
        return false;
    }

    @JavascriptInterface
    public void presentWebView(String url, String title) {
        // The url and title go to the new activity as the URL_TO_LOAD and ACTIVITY_TITLE extras.
        Intent basicWebView = new Intent(webView.getContext(), BasicWebViewActivity.class);
        basicWebView.putExtra(ExpActivityConfig.URL_TO_LOAD, url);
        basicWebView.putExtra(ExpActivityConfig.ACTIVITY_TITLE, title);
        webView.getContext().startActivity(basicWebView);
    }

    public void sendBarcodesScanned(ArrayList<String> barcodes) {
        // For the barcodes A1 and B2, the script becomes
        // ExpAppBridge.barcodesScanned(["A1","B2"]);
        JSONArray barcodesArray = new JSONArray(barcodes);
        String barcodesJson = convertJSONArray(barcodesArray);
        String js = BRIDGE_NAME + ".barcodesScanned(" + barcodesJson + ");";
        runJS(js);
    }

    private String convertJSONObject(JSONObject j) {
        // j is declared as JSONObject, so the check passes for any non-null value and the New
        // Relic instrumented toString is used.
        return (j instanceof JSONObject) ? JSONObjectInstrumentation.toString(j) : j.toString();
    }

    private String convertJSONArray(JSONArray j) {
        return (j instanceof JSONArray) ? JSONArrayInstrumentation.toString(j) : j.toString();
    }

    private void runJS(String js) {
        // Loading a javascript: URL runs the script in the currently loaded page instead of
        // navigating away.
        webView.loadUrl("javascript:" + js);
    }
}
