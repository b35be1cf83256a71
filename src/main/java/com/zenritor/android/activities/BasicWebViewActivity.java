/*
 * Hosts an ExperienceWebView as the whole content view and loads the intent's URL once in
 * onCreate, sending the headers that addSsoHeaders puts into a fresh map. The title and the URL
 * both come through getIntentExtra, so a missing intent or extra skips that step. A Refresh menu
 * item reloads the page, Back walks the page history before leaving, and onDestroy releases the
 * web view.
 */
package com.zenritor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenritor.android.views.ExperienceWebView;
import com.zenritor.android.webviewintegrator.R;

import java.util.HashMap;

/**
 * A full-screen web view on the intent's URL_TO_LOAD, titled ACTIVITY_TITLE. Subclasses add request
 * headers through addSsoHeaders; back goes back in the page history first.
 */
public class BasicWebViewActivity extends Activity {

    /**
     * Item id of the Refresh entry; onOptionsItemSelected matches it to tell this item from those
     * the superclass handles.
     */
    private static final int MENU_REFRESH = 1;

    /**
     * Set in onCreate; onBackPressed and onDestroy check it for null before use.
     */
    protected ExperienceWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntentExtra(ExpActivityConfig.ACTIVITY_TITLE, null);
        if (title != null) {
            setTitle(title);
        }

        webView = new ExperienceWebView(this);
        setContentView(webView);

        String url = getIntentExtra(ExpActivityConfig.URL_TO_LOAD, null);
        if (url != null) {
            // A new map for each load; when subclasses add nothing, the page loads with no extra
            // headers.
            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            addSsoHeaders(extraHeaders);
            webView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * Headers sent with the first page load. None here.
     */
    protected void addSsoHeaders(HashMap<String, String> extraHeaders) {
    }

    /**
     * Gives defaultValue both when the activity has no intent and when the intent has no string
     * under key.
     */
    protected String getIntentExtra(String key, String defaultValue) {
        Intent intent = getIntent();
        String value = intent != null ? intent.getStringExtra(key) : null;
        return value != null ? value : defaultValue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Refresh")
                .setIcon(R.drawable.ic_menu_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the page history first; the activity closes only when there is no
        // earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before super.onDestroy, while the activity is still being torn
        // down.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
