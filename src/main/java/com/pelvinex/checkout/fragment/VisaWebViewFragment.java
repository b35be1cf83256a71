/*
 * Shows a URL in a WebView, either as a plain page or as a 3DS challenge that is opened by POSTing
 * form data. newInstance stores the URL, optional post data and card brand in the arguments and
 * sets the static threeDsEnabled flag. onCreateView, VisaWebViewClient and navigateBack all read
 * that flag. onCreateView picks the layout and card branding, installs the client, posts or loads
 * the URL and sets visaFlow. When the client reaches the callback URL it calls
 * handleThreeDsCallback, which passes the returned payload to IntentController, and onDestroy
 * tears the WebView down.
 */
package com.pelvinex.checkout.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.c.UrlConstants;
import com.pelvinex.checkout.event.reviewandcontinue.ThreeDSFlowFinishedEvent;
import com.pelvinex.checkout.session.IntentController;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.CardBrand;
import com.pelvinex.checkout.utils.CheckoutSettings;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.ConfigStrings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class VisaWebViewFragment extends BaseCheckoutFragment {
    /**
     * Delta table read only by decodeString. Some entries are also used directly as numeric
     * arguments to it.
     */
    static final byte[] encodedStrings = { 33, 6, -45, -25, 16, -12, 6, -5, 4, 7, 19, 27, -16, 3, -18, 14, -13, 84,
        -69, -11, 4, 3, 78, -18, -16, -14, 52, -81, 14, -13, 4, 2, 2, -4, 15, 70, -28, 30, -48,
        -14, 71, -53, 3, -16, 15, 56, -70, -4, 10, 12, 2, 15, 26, -10, -16, -14, 52, -84, 4, 7,
        65, 13, -79, 2, -3, 0, 12, -4, 8, 72, -12, 1, 14, -12, 11, -13, 4, 7, 6, 55, -58, -4, -5,
        16, -8, -5, 71, -54, -18, 5, 3, 18, 52, -20, 1, -83, 6, 80, -1, 10, -12, 22, -1, -21, -48,
        2, 44, -46, 14, 5, -18, 16, 16, -18, 5, -17, 19, 4, -19, 14, 5, -17, 75, -71, 4, 7, -77, 55,
        25, -77, 78, 2, -77, 55, 25, -77, 78, 2, -77, 55, 25, -77, -48, -14, 71, -66, 16, -23, 14,
        -2, 15, -2, 56, -70, 6, -12, 11, -13, 4, 7, 6, 55, -58, -4, -5, 16, -8, -5, 71, -54, -18,
        5, 3, 18, 52, -36, -1, 20, -7, 6, 3, -16, -12, 11, -13, 4, 7, 6, 55, -58, -4, -5, 16, -8, -5,
        71, -50, -1, -16, 12, -5, 2, 65, -36, 15, -8, 11, -15, 6, 13, -7, -2, -7, 6, -12, 11, -13,
        4, 7, 6, 55, -58, -4, -5, 16, -8, -5, 71, -54, -18, 5, 3, 18, 52, -37, 16, -18, 5 };
    /**
     * Used only as an argument-building value in createEmailIntent.
     */
    private static int seed = 144;
    static final String TAG = VisaWebViewFragment.class.getSimpleName();

    /**
     * Static initializers run in textual order, so these keys can be decoded only because
     * encodedStrings is declared above them. Moving the array below these lines would leave it
     * null when they run.
     */
    public static String ARG_URL                 = decodeString(-encodedStrings[115], 112, 87);
    private static String ARG_POST_DATA          = decodeString(encodedStrings[15], 138, encodedStrings[10]);
    private static String ARG_CARD_BRAND         = decodeString(encodedStrings[34], encodedStrings[0] + 1, encodedStrings[10]);
    WebView webView;
    private View rootView;


    /**
     * Shared by every instance and by VisaWebViewClient. Each newInstance call overwrites it, so
     * the most recently built fragment decides the mode for all of them.
     */
    static boolean threeDsEnabled = false;

    // Reads the 3DS result from the callback URL and forwards it, or reports a failure when it is missing.
    static void handleThreeDsCallback(String url) {
        // getQueryParameter returns the decoded value, or null when the parameter is absent.
        // TextUtils.isEmpty treats null and "" alike, and both lead to onThreeDSFailed.
        String payload = Uri.parse(url).getQueryParameter(ConfigStrings.threeDsResponseParam);
        if(!TextUtils.isEmpty(payload)) {
            // The first decoded string is used as a regular expression by replaceAll, and the
            // second is its replacement.
            String cleanedPayload = (payload.replaceAll(decodeString(encodedStrings[11], -encodedStrings[18], encodedStrings[65]), decodeString(encodedStrings[11], 100, encodedStrings[74])));
            decodeString(encodedStrings[71], encodedStrings[68], -encodedStrings[38]);
            VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
            // Shows the loader, then updates the current intent with its id, the selected payment
            // instrument, the selected shipping address and the cleaned payload, all read from the
            // AuthenticatedUserFlowData singleton.
            IntentController.getInstance().updateIntent(VisaActivity.getInstance(), AuthenticatedUserFlowData.getInstance().getIntentData().getIntentCreateResponse().getIntentId(),
                AuthenticatedUserFlowData.getInstance().getCurrentlySelectedPi(),AuthenticatedUserFlowData.getInstance().getCurrentlySelectedShippingAddress(), cleanedPayload);
        }  else {

            AnalyticsTracker.getInstance();
            AnalyticsEvent event = AnalyticsEvent.THREE_DS_RESPONSE_MISSING;

            IntentController.getInstance().onThreeDSFailed();

        }
    }

    public static VisaWebViewFragment newInstance(String url, String postData, String cardBrand) {
        VisaWebViewFragment fragment = new VisaWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);

        // 3DS mode is on only when the post data is non-empty, and the card brand is stored only
        // in that case. Example: newInstance(url, null, "VISA") turns the flag off and drops the
        // brand.
        if(!TextUtils.isEmpty(postData)) {
            threeDsEnabled = true;
            args.putString(ARG_POST_DATA, postData);
            if(!TextUtils.isEmpty(cardBrand)) {
                args.putString(ARG_CARD_BRAND, cardBrand);
            }
        } else {
            threeDsEnabled = false;
        }
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Relies on webView having been assigned in onCreateView.
        getActivity().setTitle(webView.getTitle());
        getActivity().getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    @Override
    public View onCreateView(LayoutInflater iflater, ViewGroup parent, Bundle state) {
        decodeString(encodedStrings[34], 100, encodedStrings[37]);
        // The layout is chosen from the static flag as it stands at view creation time, not from
        // this fragment's own arguments.
        rootView = iflater.inflate(threeDsEnabled ? R.layout.com_pelvinex_checkout_3ds_webview_fragment : R.layout.com_pelvinex_checkout_webview_fragment, parent, false);
        webView = (WebView) rootView.findViewById(R.id.com_pelvinex_checkout_wv_webview_content);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        if(threeDsEnabled) {
            // JavaScript is enabled only in 3DS mode, because the flag is true inside this branch;
            // plain pages keep the WebView default.
            webView.getSettings().setJavaScriptEnabled(threeDsEnabled);
            // Mastercard replaces the logo and message with Mastercard resources. Any other brand,
            // including a missing one, keeps what the 3DS layout defines.
            final CardBrand cardType = CardBrand.getCardType(getArguments().getString(VisaWebViewFragment.ARG_CARD_BRAND));
            if (CardBrand.MASTERCARD.equals(cardType)) {
                // MC
                ImageView securedByMC = (ImageView)rootView.findViewById(R.id.com_pelvinex_checkout_iv_3ds_card_logo);
                securedByMC.setImageResource(R.drawable.com_pelvinex_checkout_threeds_mc_securecode);
                TextView messageView = (TextView)rootView.findViewById(R.id.com_pelvinex_checkout_tv_3ds_text);
                messageView.setText(R.string.com_pelvinex_checkout_tv_3ds_secure_message_mc);
                AnalyticsTracker.getInstance();
                AnalyticsEvent event = AnalyticsEvent.THREE_DS_MASTERCARD_SHOWN;
            }

            else{
                AnalyticsTracker.getInstance();
                AnalyticsEvent event = AnalyticsEvent.THREE_DS_DEFAULT_SHOWN;

            }

        }

        bindErrorViews(rootView);
        VisaActivity.getInstance().showNavLeftActionIcon(true);
        // The activity's left navigation action is routed to this fragment through
        // NavLeftListener.
        VisaActivity.getInstance().setNavLeftListener(new NavLeftListener(VisaWebViewFragment.this));

        final Context context = iflater.getContext();
        // The client receives the inflater's context, which it uses for the error string in
        // onReceivedError.
        webView.setWebViewClient(new VisaWebViewClient(this, context));

        final String url = getArguments().getString(ARG_URL);
        decodeString(-VisaWebViewFragment.encodedStrings[147], VisaWebViewFragment.encodedStrings[8], -VisaWebViewFragment.encodedStrings[41]);
        // A blank URL shows the error view, and no request is made.
        if(CheckoutTextUtils.isBlank(url)) {
            showServerError(iflater.getContext().getString(R.string.com_pelvinex_checkout_error_something_went_wrong));
        } else {
            if(VisaWebViewFragment.threeDsEnabled) {
                AnalyticsTracker.getInstance();
                AnalyticsEvent event = AnalyticsEvent.THREE_DS_REQUEST_POSTED;

                String postData = getArguments().getString(ARG_POST_DATA);
                decodeString(encodedStrings[68], -encodedStrings[196], VisaWebViewFragment.encodedStrings[10]);
                decodeString((VisaWebViewFragment.encodedStrings[128] - 1), (VisaWebViewFragment.encodedStrings[128] - 1) | 67, VisaWebViewFragment.encodedStrings[65]);
                // The body is posted in place of an ordinary GET, and it embeds the services
                // return URL so that the challenge page can redirect back to the app.
                webView.postUrl(url, buildPostBody(postData));
            } else {
                // not using 3DS, we don't have to post to an endpoint
                webView.loadUrl(url);
            }
        }

        // 3DS takes precedence over the url checks. If no branch matches, visaFlow keeps its
        // previous value.
        if(VisaWebViewFragment.threeDsEnabled) {
            visaFlow = VisaFlowType.THREE_DS_PAGE;
        } else if(url.contains(decodeString(-VisaWebViewFragment.encodedStrings[147], VisaWebViewFragment.encodedStrings[65], VisaWebViewFragment.encodedStrings[17]))) {
            visaFlow = VisaFlowType.LINKED_PAGE;
        } else if(url.contains(decodeString(-VisaWebViewFragment.encodedStrings[103], 94, VisaWebViewFragment.encodedStrings[97]))) {
            visaFlow = VisaFlowType.ALTERNATE_LINKED_PAGE;
        }

        return rootView;
    }

    private static byte[] buildPostBody(final String postData) {
        String postBody = "";
        // Formats three field/value pairs, each value URL-encoded with the decoded charset name:
        // the services base URL plus the return path, the post data, and an empty extra value. If
        // the charset is rejected the body stays "" and an empty array is returned. getBytes uses
        // the platform default charset, and the encoded values themselves are plain ASCII.
        final String charset = decodeString(-encodedStrings[147], -encodedStrings[107], -encodedStrings[41]);
        try {
            postBody = String.format(decodeString(encodedStrings[74], 122, encodedStrings[89]),
                ConfigStrings.returnUrlField,
                URLEncoder.encode(CheckoutSettings.getEnvironmentConfig().getServicesBaseUrl() + UrlConstants.threeDsReturnPath, charset),
                ConfigStrings.postDataField,
                URLEncoder.encode(postData, charset),
                ConfigStrings.extraDataField,
                URLEncoder.encode("", charset));
        } catch(UnsupportedEncodingException e) {
        }
        return postBody.getBytes();
    }

    @Override
    public final String getScreenName() {
        // The screen name is the simple class name.
        return TAG;
    }

    @Override
    public final void navigateBack() {
        // In 3DS mode the fragment does not pop itself: it posts ThreeDSFlowFinishedEvent and
        // leaves navigation to the bus subscribers. A plain page pops one back-stack entry.
        if(threeDsEnabled) {
            EventBusHolder.bus.post(new ThreeDSFlowFinishedEvent());
        } else {
            VisaActivity.getInstance().popBackOnce();
        }

        AnalyticsTracker.getInstance();
        AnalyticsEvent event = AnalyticsEvent.WEB_VIEW_CLOSED;

    }

    public static Intent createEmailIntent(String to, String subject,String body,String cc) {
        // Builds the intent from a decoded action and a Uri made of a decoded scheme plus the
        // recipient. Subject, body and cc are attached as extras under decoded keys.
        // VisaWebViewClient fills these values from a parsed mailto URL.
        Intent intent = new Intent(decodeString(VisaWebViewFragment.encodedStrings[65], VisaWebViewFragment.encodedStrings[65] | 178, VisaWebViewFragment.encodedStrings[60]), Uri.fromParts(decodeString(VisaWebViewFragment.encodedStrings[101], 205, -VisaWebViewFragment.encodedStrings[126]), to, null));
        intent.putExtra(decodeString(VisaWebViewFragment.encodedStrings[65], VisaWebViewFragment.encodedStrings[65] | 151, VisaWebViewFragment.encodedStrings[60]), subject);
        intent.putExtra(decodeString(VisaWebViewFragment.encodedStrings[13], seed | 66, VisaWebViewFragment.encodedStrings[60]), body);
        intent.putExtra(decodeString(VisaWebViewFragment.encodedStrings[89], -VisaWebViewFragment.encodedStrings[18], VisaWebViewFragment.encodedStrings[60]), cc);
        return intent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is detached before destroy so that no further callbacks reach this fragment.
        // Both references are then cleared to release the view tree.
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
        rootView = null;
    }

    // Rebuilds an obfuscated string from the delta table.
    private static String decodeString(int lengthOffset, int indexOffset, int valueOffset) {
        // Output length is 28 − lengthOffset and the first byte is valueOffset + 32. Each next
        // byte is the previous value minus the table entry plus one, reading from indexOffset + 4
        // onward. Example with made-up inputs: lengthOffset 25 gives 3 bytes, and an entry of −3
        // raises the next byte by 4. The parameter order differs from the client's own
        // decodeString.
        byte[] source = VisaWebViewFragment.encodedStrings;
        int length = 28 - lengthOffset;
        byte[] bytes = new byte[length];
        int index = indexOffset + 4;
        int value = valueOffset + 32;
        int count = 0;
        while (true) {
            bytes[count] = (byte) value;
            if (++count == length) {
                return new String(bytes, 0).intern();
            }
            int delta = -source[index];
            index++;
            value = value + delta + 1;
        }
    }
}
