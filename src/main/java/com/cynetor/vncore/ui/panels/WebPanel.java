/*
 * Shows a WebView below a header bar, with a centered progress bar visible until the page reports
 * full progress. The parameterised constructor takes the title, the back_from_history flag and a
 * URL from a JSON object, preferring "url_android" over "url". Back presses from the header button
 * or onBackPressed first step back through WebView history when allowed. Link clicks go to an
 * optional Listener or load in place, and each finished page fills an empty title and sends an
 * analytics event.
 */
package com.cynetor.vncore.ui.panels;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;

import org.json.JSONObject;

public class WebPanel extends ContentPanel {

    public interface Listener {
        public boolean shouldOverrideWebViewUrlLoading(WebView view, String url);
    }

    protected WebView m_WebView;
    protected Listener m_Listener = null;
    /**
     * When true, back presses step through page history before leaving the panel; the JSON key
     * back_from_history sets it.
     */
    protected boolean m_BackFromHistort = true;

    public WebPanel(Context context) {
        super(context);

        // m_HeaderBackListener is already assigned here, since field initializers run right after
        // super(context) and before this body.
        m_HeaderBar = ContentPanel.HeaderBar.create(this, "");
        ((WidgetHeaderBar) m_HeaderBar).backBtnListener = m_HeaderBackListener;

        m_WebView = new WebView(context);
        m_WebView.getSettings().setDomStorageEnabled(true);
        m_WebView.getSettings().setJavaScriptEnabled(true);
        m_WebView.getSettings().setLoadWithOverviewMode(true);
        m_WebView.getSettings().setUseWideViewPort(true);
        m_WebView.getSettings().setBuiltInZoomControls(true);
        m_WebView.setWebViewClient(m_WebViewClient);
        m_WebView.setWebChromeClient(m_WebChromeClient);
        addView(m_WebView);

        // Starts visible so a spinner shows before the first progress callback.
        m_ProgressBar = Utils.Progress.create(this, View.VISIBLE, android.R.attr.progressBarStyleInverse);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // pauseTimers and resumeTimers act on every WebView in the process, not only this one.
        if (m_WebView != null) {
            m_WebView.onPause();
            m_WebView.pauseTimers();
        }
    }

    @Override
    public void activate() {
        super.activate();
        if (m_WebView != null) {
            m_WebView.onResume();
            m_WebView.resumeTimers();
        }
    }

    public Listener getListener() {
        return m_Listener;
    }

    public void setListener(Listener listener) {
        m_Listener = listener;
    }

    protected ProgressBar m_ProgressBar;

    @SuppressLint("SetJavaScriptEnabled")
    public WebPanel(Context context, Object param) {

        this(context);

        JSONObject json = (param != null && param instanceof JSONObject) ? (JSONObject)param : null;
        String title = json != null ? Utils.JSON.optString(json, "title", null) : null;

        // A missing title sets null, showing empty text, which lets onPageFinished fill in the
        // page's own title.
        m_HeaderBar.getTitleView().setText(title);

        m_BackFromHistort = json != null ? Utils.JSON.optBoolean(json, "back_from_history", true) : true;
        String url = null;
        if (json != null) {
            url = Utils.JSON.optString(json, "url_android", null);
            if (url == null) {
                url = Utils.JSON.optString(json, "url", null);
            }
        }

        if (url != null) {
            m_WebView.loadUrl(url);
        }
    }

    protected View.OnClickListener m_HeaderBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!webViewConsumedBackPress()) {
                ((WidgetHeaderBar)m_HeaderBar).onBack();
            }
        }
    };

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        super.doLayout(contentWidth, contentHeight);

        int x = 0, y = 0, w = contentWidth, h = contentHeight;

        // Header View
        int headerHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerHeight);
        // The WebView gets everything below the header, with height clamped at zero; e.g. 100 px
        // of content under a 120 px header gives h = 0.
        y += headerHeight;  h -= headerHeight;  h = Math.max(h, 0);

        m_WebView.layout(x, y, x + w, y + h);

        // The bar is centered inside the web area, offset down by the header height, at its
        // natural size.
        m_ProgressBar.measure(0, 0);
        int pW = m_ProgressBar.getMeasuredWidth();
        int pH = m_ProgressBar.getMeasuredHeight();
        int pX = x + (w - pW) / 2;
        int pY = y + (h - pH) / 2;
        m_ProgressBar.layout(pX, pY, pX + pW, pY + pH);
    }

    protected WebViewClient m_WebViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With no Listener the URL loads in this same WebView and true is returned, so links
            // stay inside the panel; with a Listener its return value decides.
            if (m_Listener != null) {
                return m_Listener.shouldOverrideWebViewUrlLoading(view, url);
            } else {
                view.loadUrl(url);
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Only an empty header title is replaced, so a title from the JSON parameter stays,
            // and otherwise the first finished page's title fills it.
            CharSequence titleTxt = m_HeaderBar.getTitleView().getText();
            if ((titleTxt != null ? titleTxt.length() : 0) == 0) {
                ((WidgetHeaderBar)m_HeaderBar).getTitleView().setText(view.getTitle());
            }

            Analytics.getInstance().send(
                    Analytics.Categories.NOTIFICATIONS,
                    Analytics.Actions.INVOKE_WEB_PANEL,
                    new Analytics.Property[] {
                            new Analytics.Property(Analytics.Properties.URL, url)});
        }
    };

    protected WebChromeClient m_WebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            CyneTorLog.i(this, "Progress: " + newProgress);
            // Visible for any progress below 100, GONE at 100.
            m_ProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            CyneTorLog.i(this, consoleMessage.toString());

            return super.onConsoleMessage(consoleMessage);
        }
    };

    private boolean webViewConsumedBackPress() {
        // Consumes the press only when history use is enabled and a previous page exists; it stops
        // the current load and steps back one entry, and true tells callers to skip their own back
        // handling.
        if (m_BackFromHistort && m_WebView != null && m_WebView.canGoBack()) {
            m_WebView.stopLoading();
            m_WebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        if (webViewConsumedBackPress()) {
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public String getAnalyticsPanelName() {
        // The URL is appended in parentheses only for a plain WebPanel; subclasses keep the base
        // name.
        if (WebPanel.class.equals(getClass()) && m_WebView.getUrl() != null) {
            return String.format("%s(%s)", super.getAnalyticsPanelName(), m_WebView.getUrl());
        }
        return super.getAnalyticsPanelName();
    }
}
