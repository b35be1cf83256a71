/*
 * Drives the activity's progress loader for the terms page: it shows the loader when a page starts
 * and hides it on finish, on a load error or on an SSL error. Errors are reported through the
 * owning fragment's showServerError. Each page start also schedules a PageLoadTimeoutTask to run
 * 30 seconds later. pageLoading starts true and turns false on the first finished page, and it is
 * package-private so classes in this package can read it.
 */
package com.pelvinex.checkout.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;

final class TermsWebViewClient extends WebViewClient {

    private static final byte[] STRING_DATA = {94, -107, -32, 6, -7, -2, 6, -22, 13, -22, 6, -11, -4, -4, 23, -24, -3, -7, -9,
            -18, 12, -4, 26, -50, -5, -2, -8, 51, 21, -4, 25, -22, -11, -3, 26, -40, -10, 0, -15, 6, -2, -4, 37, 21, -4,
            23, -24, -3, -7, -9, -18, 12, -4, 12, -37, 2, 34, -50, -5, -2, -8, 51, 21};
    private static int decodeSeed = 142;
    final TermsUpdateFragment fragment;
    /**
     * Never set back to true in onPageStarted, so after the first finished load it stays false.
     */
    boolean pageLoading = true;

    TermsWebViewClient(TermsUpdateFragment fragment) {
        this.fragment = fragment;
    }

	@Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // new Handler() binds to the calling thread's looper, which is the UI thread for WebView
        // callbacks, and 30 * 1000 is 30,000 ms. Every page start schedules its own task, so
        // several loads queue several tasks.
        new Handler().postDelayed(new PageLoadTimeoutTask(this), 30 * 1000);
		TermsUpdateFragment.requireVisaActivity().setProgressBarLoaderVisibility(true);

        super.onPageStarted(view, url, favicon);
    }

	@Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler,
                                         SslError error) {
        String tag = TermsUpdateFragment.TAG;
        StringBuilder builder = new StringBuilder();
        byte start = STRING_DATA[37];
        builder.append(decodeString(19, start, start | 0x47)).append(error);
        // The loader is hidden before the SSL error is handled, whichever way it is handled.
        TermsUpdateFragment.requireVisaActivity().setProgressBarLoaderVisibility(false);
        if (!decodeString(-STRING_DATA[18], -STRING_DATA[35], 72).contains(decodeString(-STRING_DATA[18], -STRING_DATA[35], 72))) {
            handler.proceed();
        } else {
            fragment.showServerError(VisaActivity.getInstance().getString(R.string.com_pelvinex_checkout_error_something_went_wrong));
            // The base class handling cancels the load after the generic error has been shown.
            super.onReceivedSslError(view, handler, error);
        }
    }

	@Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String tag = TermsUpdateFragment.TAG;
        decodeString(16, 31, decodeSeed >>> 1);
        byte start = STRING_DATA[37];
        decodeString(start, start | 0x1f, STRING_DATA[37]);
        // The error is shown before the loader is hidden, then base handling runs.
        fragment.showServerError(VisaActivity.getInstance().getString(R.string.com_pelvinex_checkout_error_something_went_wrong));
        TermsUpdateFragment.requireVisaActivity().setProgressBarLoaderVisibility(false);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

	@Override
    public final void onPageFinished(WebView view, String url) {
        String tag = TermsUpdateFragment.TAG;
        int key = -STRING_DATA[38];
        decodeString(key, key, decodeSeed >>> 1);
        // The flag is cleared before the loader is hidden, so anything checking it after this
        // callback sees the page as loaded.
        pageLoading = false;
        TermsUpdateFragment.requireVisaActivity().setProgressBarLoaderVisibility(false);
        super.onPageFinished(view, url);
    }

    /**
     * Builds a string of lengthKey + 1 bytes. The first byte is startKey + 40, and each later byte
     * is the previous one minus data[i] + 5, with i starting at 44 - indexKey. The result is
     * interned.
     */
    private static String decodeString(int lengthKey, int indexKey, int startKey) {
		int length = lengthKey + 1;
		byte[] data = STRING_DATA;
		byte[] result = new byte[length];
		int value = startKey + 40;
		int dataIndex = 44 - indexKey;
		int resultIndex = 0;
		while (true) {
			int nextIndex = resultIndex + 1;
			result[resultIndex] = (byte) value;
			if (nextIndex == length) {
				return new String(result, 0).intern();
			}
			value = value - data[dataIndex] - 5;
			dataIndex++;
			resultIndex = nextIndex;
		}
	}
}
