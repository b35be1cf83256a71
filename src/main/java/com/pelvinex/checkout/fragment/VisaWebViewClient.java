/*
 * Runs the page loads of a VisaWebViewFragment's WebView and reports their outcome back to that
 * fragment and to VisaActivity. Loads that start on the 3DS callback URL are handed to
 * VisaWebViewFragment.handleThreeDsCallback and stopped. Any other load clears the error view,
 * shows the loader and schedules a TimeoutRunnable. Load errors show the server error and hide the
 * loader, and a finished load clears the loading flag, updates the title and hides the loader. The
 * mode comes from the static VisaWebViewFragment.threeDsEnabled flag, which is set in newInstance
 * before this client exists.
 */
package com.pelvinex.checkout.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.c.UrlConstants;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.CheckoutSettings;

final class VisaWebViewClient extends WebViewClient {
    /**
     * Delta table read only by decodeString. Some of its entries are also passed as numeric
     * arguments in the calls below, so editing one entry can change both the text of a string and
     * its length.
     */
    private static final byte[] encodedStrings = { 36, -66, -94, -69, -2, 3, 11, -17, 18, -17, 11, -6, 1, 1, 30, -17, -6, 2,
        18, -33, 19, -17, -2, 15, 1, 42, 26, 12, -8, -3, -8, 5, 53, 1, 28, -19, 2, -2, -4, -13, 17,
        1, 31, -45, 0, 3, -3, 56, 26, -34, 18, 0, -2, -14, 0, 82, -11, 12, -71, -8, -5, 84, -70, 1,
        0, 1, 2, 1, -2, -8, 75, -70, -12, 3, 2, 77, -19, -17, -15, 51, -70, -9, -3, 82, -85, 3, 6,
        76, -26, 26, 1, 30, -17, -6, 2, 31, -35, -5, 5, -10, 11, 3, 1, 42, 26, 1, 28, -19, 2, -2, -4,
        -13, 17, 1, 17, -32, 7, 39, -45, 0, 3, -3, 56, 26 };
    /**
     * Used to start the chooser activity, to show and hide the error view, to read the fragment
     * arguments and to read the WebView title.
     */
    final VisaWebViewFragment fragment;
    final Context context;
    private static int seed = 11;
    /**
     * Starts true, and onPageFinished is the only method here that sets it false; the client
     * itself is passed to each TimeoutRunnable.
     */
    boolean loading = true;

    VisaWebViewClient(VisaWebViewFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Only URLs that start with the decoded prefix are consumed here. For any other URL this
        // returns false, so the WebView loads it itself.
        boolean handled = false;
        if(url.startsWith(decodeString(-VisaWebViewClient.encodedStrings[3], -VisaWebViewClient.encodedStrings[96], seed << 1))) {
            MailTo mailTo = MailTo.parse(url);
            // The MailTo fields are passed straight to the fragment's static intent builder, and
            // the chooser title comes from a string resource.
            Intent intent = VisaWebViewFragment.createEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
            fragment.startActivity(Intent.createChooser(intent, fragment.getResources().getString(R.string.com_pelvinex_checkout_wv_complete_action_using)));
            view.reload();
            handled = true;
        }
        return handled;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        String tag = VisaWebViewFragment.TAG;
        decodeString(-VisaWebViewClient.encodedStrings[58], seed | 16, -VisaWebViewClient.encodedStrings[28]);
        // This matches only when 3DS mode is on and the URL starts with the services base URL
        // followed by the callback path; a different host or path falls through to a normal load.
        if(VisaWebViewFragment.threeDsEnabled && url.startsWith(CheckoutSettings.getEnvironmentConfig().getServicesBaseUrl() + UrlConstants.threeDsCallbackPath)) {
            String tag1 = VisaWebViewFragment.TAG;
            int bank = (seed | 32);
            byte superBank = VisaWebViewClient.encodedStrings[44];
            decodeString(bank, superBank, superBank | 44);
            VisaWebViewFragment.handleThreeDsCallback(url);

            AnalyticsTracker.getInstance();
            AnalyticsEvent event = AnalyticsEvent.THREE_DS_CALLBACK_REACHED;
            // Stopping here means the callback page is never rendered, and the else branch does
            // not run, so this load gets no loader reset and no timeout.
            view.stopLoading();

        } else {
            fragment.hideServerError();
            VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
            // Each page start posts a separate 30000 ms TimeoutRunnable on a Handler bound to the
            // calling thread's looper, so a chain of redirects queues several of them.
            new Handler().postDelayed(new TimeoutRunnable(this), 30000);
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        String tag = VisaWebViewFragment.TAG;
        new StringBuilder().append(decodeString(-VisaWebViewClient.encodedStrings[58], (seed << 1), 100)).append(error);
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        if(!(decodeString(72, -VisaWebViewClient.encodedStrings[115], -VisaWebViewClient.encodedStrings[12]).contains(decodeString(72, -VisaWebViewClient.encodedStrings[115], -VisaWebViewClient.encodedStrings[12])))) {
            handler.proceed();
        } else {
            fragment.showServerError(VisaActivity.getInstance().getString(R.string.com_pelvinex_checkout_error_something_went_wrong));

            if(VisaWebViewFragment.threeDsEnabled) {
                AnalyticsTracker.getInstance();
                AnalyticsEvent event = AnalyticsEvent.THREE_DS_LOAD_ERROR;
            }

            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String tag = VisaWebViewFragment.TAG;
        decodeString(-VisaWebViewClient.encodedStrings[58], VisaWebViewClient.encodedStrings[26] - 1, VisaWebViewClient.encodedStrings[34]);
        byte superBank = VisaWebViewClient.encodedStrings[44];
        decodeString(superBank, superBank | 41, -VisaWebViewClient.encodedStrings[28]);
        // The load is stopped before the error view is shown, so a partly loaded page does not
        // replace it.
        view.stopLoading();
        fragment.showServerError(context.getString(R.string.com_pelvinex_checkout_error_something_went_wrong));
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);

        if(VisaWebViewFragment.threeDsEnabled) {
            AnalyticsTracker.getInstance();
            AnalyticsEvent event = AnalyticsEvent.THREE_DS_LOAD_ERROR;
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        String tag = VisaWebViewFragment.TAG;
        decodeString(-VisaWebViewClient.encodedStrings[58], VisaWebViewClient.encodedStrings[26], -VisaWebViewClient.encodedStrings[84]);
        // Cleared before anything else runs, so the flag is already false even if a later step in
        // this method throws.
        loading = false;
        super.onPageFinished(view, url);
        // In plain page mode the activity title is copied from the loaded page and a window-state
        // event is sent, so accessibility services announce the new title.
        if(!VisaWebViewFragment.threeDsEnabled) {
            fragment.getActivity().setTitle(fragment.webView.getTitle());
            fragment.getActivity().getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        }
        // The loader stays visible on the callback and return URLs because handleThreeDsCallback
        // turns it on again while the intent update runs. Example: a page under the return path
        // finishes and the loader is left showing.
        if(fragment.isVisible() && !(url.contains(UrlConstants.threeDsCallbackPath) || url.contains(UrlConstants.threeDsReturnPath))) {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        }
        // Only an exact match with the URL the fragment was created with counts. A redirect that
        // ends on a different URL, or an empty ARG_URL, skips this branch.
        if(!TextUtils.isEmpty(fragment.getArguments().getString(VisaWebViewFragment.ARG_URL)) &&
            url.equals(fragment.getArguments().getString(VisaWebViewFragment.ARG_URL))) {
            AnalyticsTracker.getInstance();
            AnalyticsEvent event = AnalyticsEvent.PAGE_LOADED;

        }
    }

    // Rebuilds an obfuscated string from the delta table.
    private static String decodeString(int valueOffset, int lengthOffset, int indexOffset) {
        // Output length is 42 − lengthOffset and the first byte is valueOffset + 40. Each
        // following byte subtracts the next table entry, and reading starts at indexOffset + 5.
        // Example with made-up inputs: lengthOffset 40 yields 2 bytes, the first being valueOffset
        // + 40 and the second that value minus the entry at indexOffset + 5. A length of 0 fails
        // on the first store and a negative length fails when the array is allocated.
        // String(bytes, 0) maps each byte to a char with a zero high byte, and intern returns the
        // pooled instance.
        int index = indexOffset + 4;
        int value = valueOffset + 40;
        int count = -1;
        int length = 42 - lengthOffset;
        byte[] source = VisaWebViewClient.encodedStrings;
        byte[] bytes = new byte[length];
        int last = length - 1;
        while (true) {
            count++;
            index++;
            bytes[count] = (byte) value;
            if (count == last) {
                return new String(bytes, 0).intern();
            }
            value -= source[index];
        }
    }
}
