/*
 * Shows updated terms and conditions in a WebView built in code and lets the user agree and
 * continue. onCreateView inflates the layout and adds the WebView at display width minus margins.
 * It then wires the agree button, the web client, the legal links and back navigation before
 * loading the locale's terms URL. The fragment registers with the default EventBus on resume and
 * unregisters on destroy, so update failures posted meanwhile show as a server error. The request
 * travels in the argument bundle under ARG_REQUEST.
 */
package com.pelvinex.checkout.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.event.updateTermsConditions.UpdateTermsAndConditionFailureEvent;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.UpdateTermsAndConditionRequest;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.LocaleFormatter;

import de.greenrobot.event.EventBus;

public class TermsUpdateFragment extends BaseCheckoutFragment {

    private static final byte[] STRING_DATA = {101, 52, -122, -11, -36, 3, -6, -28, 6, 8, -26, -22, -4, -15, 41, -54, 1, 24, -53,
            -8, 1, -14, -20, 2, -15, -8, 31, -36, -17, -12, -18, -6, 4, 23, -58, 8, -18, -15, 75, -77, -10, -24, 6, -7,
            -26, 6, -8, -58, -8, 34, -56, 4, -5, -28, 6, 6, -28, -5, -27, 78, -62, -36, 3, -6, -28, 6, 8, -26, -22, -4,
            -15, 41, -54, 1, 24, -53, -8, 1, -14, -20, 2, -15, -8, 31, -53, 8, -15, -15, -1, -18, -15, -4, 3, -6, -28,
            6, 8, 8, -24, -28, -21, -13, 7, -23, -10};
    private static int decodeSeed = 223;

    static final String TAG = TermsUpdateFragment.class.getSimpleName();

    /**
     * A public static field assigned in the static block below, before any factory call can use it
     * as the bundle key.
     */
    public static String ARG_REQUEST;

    /* ================================================================================================ */
    /* ======================================= Field Definition  ====================================== */
    /* ================================================================================================ */

    private Button agreeButton;

    private WebView webView;

    private TextView noticeSuffix;

    private LinearLayout webViewContainer;

    /**
     * Package-private and set in onCreate. It is used later to resolve error strings and set legal
     * links.
     */
    VisaActivity activity;
    /**
     * Computed when the fragment is constructed, from the locale in the shared flow data. That
     * locale must be set before construction, and later locale changes don't reach this instance.
     */
    private String url = LocaleFormatter.TERMS.format(AuthenticatedUserFlowData.getInstance().getVisaLocale());

    static {
        // Runs once when the class loads. STRING_DATA is declared above this block, so it is
        // already filled when the block reads from it.
        int start = STRING_DATA[16] - 1;
        ARG_REQUEST = decodeString(start, start | 0x57, STRING_DATA[16] - 1).intern();
    }

    /* ================================================================================================ */
    /* ===========================================   Factory  ========================================= */
    /* ================================================================================================ */

    public static TermsUpdateFragment newInstance(UpdateTermsAndConditionRequest request)
    {
        TermsUpdateFragment fragment    = new TermsUpdateFragment();
        Bundle argument                 = new Bundle();
        // The request is stored as a Serializable under the static key, so any reader must use the
        // same ARG_REQUEST value.
        argument.putSerializable(ARG_REQUEST, request);
        fragment.setArguments(argument);
        return fragment;
    }

    /* ================================================================================================ */
    /* ==================================   Lifecycle Management  ===================================== */
    /* ================================================================================================ */

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // visaFlow is set after the base onCreate, and navigateBack later passes it to
        // confirmExit.
        activity = VisaActivity.getInstance();
        super.onCreate(savedInstanceState);
        visaFlow = AnalyticsSubject.TERMS_UPDATE;
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        decodeString(decodeSeed & 0x3e, 43, decodeSeed >>> 2).intern();
        AnalyticsTracker.track();
        AnalyticsEvent openedEvent = AnalyticsEvent.TERMS_UPDATE_OPENED;
        AnalyticsTracker.track();
        AnalyticsEvent displayedEvent = AnalyticsEvent.TERMS_UPDATE_DISPLAYED;

        View view = inflater.inflate(R.layout.com_pelvinex_checkout_fragment_update_tc, container, false);

        VisaActivity.getInstance().showNavLeftActionIcon(true);
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);

        agreeButton = (Button) view.findViewById(R.id.com_pelvinex_checkout_bt_update_tc_agree_continue);
        webViewContainer = (LinearLayout) view.findViewById(R.id.com_pelvinex_checkout_rl_update_tc_webViewContainer);

        // The WebView is built here with the activity as context. Its width is the display width
        // minus the horizontal margins; for example, 1080 - 40 gives 1040 px. Its height fills the
        // parent.
        webView = new WebView(VisaActivity.getInstance());

        float webViewWidth  =    VisaActivity.getInstance().getWindowManager().getDefaultDisplay().getWidth() -
                getResources().getDimension(R.dimen.com_pelvinex_checkout_webview_layout_margin_left_right);
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams((int)webViewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewContainer.addView(webView, webViewParams);

        webView.getSettings().setBuiltInZoomControls(true);

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        noticeSuffix = (TextView) view.findViewById(R.id.com_pelvinex_checkout_tv_tc_notice_suffix);
        bindTermsAndPrivacyLinks(view);

        hideServerError();

        bindErrorViews(view);

        // Both listeners keep a reference to this fragment so they can call back into it.
        agreeButton.setOnClickListener(new AgreeClickListener(this));
        webView.setWebViewClient(new TermsWebViewClient(this));
        CheckoutTextUtils.setLegalLinks(noticeSuffix, AuthenticatedUserFlowData.getInstance().getVisaLocale(), activity);
        // The URL loads only after the web client is set, so the client's onPageStarted sees this
        // first load and shows the loader and timeout.
        webView.loadUrl(url);
        VisaActivity.getInstance().showNavLeftActionIcon(true);
        VisaActivity.getInstance().setNavLeftListener(new NavLeftListener(this));

        return view;
    }

	@Override
    public void onResume() {
        super.onResume();
        // The check avoids registering twice on repeated resumes, which EventBus rejects with an
        // exception.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        getActivity().setTitle(getString(R.string.com_pelvinex_checkout_tc_accessibility_title));
        // The window-state event makes accessibility services announce the newly set title.
        getActivity().getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering in onDestroy rather than onPause means failure events posted while the
        // fragment is paused are still handled.
        if(EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
	public final String getScreenName() {
        return TAG;
    }


    /* ================================================================================================ */
    /* =======================================    Navigation  ========================================= */
    /* ================================================================================================ */

	@Override
    public final void navigateBack() {
        AnalyticsTracker.track();
        AnalyticsEvent backEvent = AnalyticsEvent.TERMS_UPDATE_BACK;
        // Exit confirmation uses the flow value set in onCreate.
        VisaActivity.getInstance().confirmExit(visaFlow);
    }

    /* ================================================================================================ */
    /* =====================================     Event Listener    ==================================== */
    /* ================================================================================================ */

	public void onEventMainThread(UpdateTermsAndConditionFailureEvent event)
    {
        int lengthKey = decodeSeed & 0x3d;
        int indexKey = STRING_DATA[16] - 1;
        decodeString(lengthKey, indexKey, indexKey | 0x20).intern();
        // hide progress bar
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        showServerError(activity.getResources().getString(event.getErrorResourceId()));
    }

    /**
     * Builds a string of lengthKey + 15 bytes. The first byte is 117 - startKey, and each later
     * byte is the previous one minus data[i] + 9, with i starting at indexKey + 4. The bytes
     * become chars with a zero high byte.
     */
    private static String decodeString(int lengthKey, int indexKey, int startKey) {
		int length = lengthKey + 15;
		byte[] data = STRING_DATA;
		byte[] result = new byte[length];
		int value = 117 - startKey;
		int dataIndex = indexKey + 4;
		int resultIndex = 0;
		while (true) {
			int nextIndex = resultIndex + 1;
			result[resultIndex] = (byte) value;
			if (nextIndex == length) {
				return new String(result, 0);
			}
			value = value - data[dataIndex] - 9;
			dataIndex++;
			resultIndex = nextIndex;
		}
	}
}
