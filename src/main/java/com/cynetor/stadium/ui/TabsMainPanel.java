/*
 * Main panel that adds a bottom tab bar built from the config's tab bar data. Taps on the bar and
 * actions that name a tab are routed to the abstract processTab. The bar is shown only when the
 * config enables it and the top stacked panel does not request full screen; the panel stack
 * listener rechecks this and the highlighted tab on every push and pop. A config listener reloads
 * the tab data and recomputes visibility; it is registered in the constructor, re-registered by
 * activate and removed by deactivate.
 */
package com.cynetor.stadium.ui;

import android.content.Context;
import android.view.View;

import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.TabBarWidget;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.OrientationClient;
import com.cynetor.vncore.ui.panels.WidgetsPanel;

import org.json.JSONObject;

/**
 * Class representing main panel with Tabs at the bottom.
 */
public abstract class TabsMainPanel extends MainPanel {

    private TabBarWidget tabBar;
    // Each panel need to have (or can have) Event Listener
    // Those Listeners define what to do when something is happening on panel
    private Configs.Listener m_ConfigListener = new Configs.Listener() {

        // Both the tab data and the visibility come from the config, so each update refreshes
        // both.
        public void onConfigsUpdated() {
            initContent();

            updateTabBarHidden();
        }
    };
    /**
     * Visibility computed by updateTabBarHidden, either VISIBLE or GONE. Layout, activation and
     * tab selection read this value.
     */
    private int tabBarVisibility;

    // CONSTRUCTORS {{
    public TabsMainPanel(Context context) {
        super(context);

        m_ContentPanelStack.setListener(new ContentPanelTabStackListener());
        m_ContentPanelStack.contentAnimationTimeout = 250;

        Configs.getInstance().addListener(m_ConfigListener);

        tabBar = new TabBarWidget(context);
        addView(tabBar);

        // These calls come after tabBar is created because both of them use it.
        updateTabBarHidden();
        initContent();
    }

    private void initContent() {
        JSONObject contentData = null;
        String contentBaseUrl = null;

        Configs.Config config = Configs.getInstance().getConfig();
        if (config != null) {
            contentData = config.getTabBar();
            contentBaseUrl = config.getContentBaseUrl();
        }

        // Data and base URL are both null when no config is loaded. Analytics are sent only for
        // actions with a tab. processTab is called for every non-null action, including ones whose
        // m_Tab is null.
        tabBar.setData(contentData, contentBaseUrl, 320.0, 568.0, new Widget.ActionListener() {

            @Override
            public void onAction(Widget widget, Widget.WidgetAction action) {
                if (action != null) {
                    if (action.m_Tab != null) {
                        Analytics.getInstance().send(
                                Analytics.Categories.NOTIFICATIONS, Analytics.Actions.INVOKE_ACTION, new Analytics.Property(Analytics.Properties.ACTION_PARAM, action.getActionData().toString())
                        );
                    }

                    processTab(action.m_Tab);
                }
            }
        });
    }
    // }} CONSTRUCTORS

    // INSTANCE METHODS {{

    // ContentPanel
    @Override
    protected void doLayout(int width, int height) {
        // With the bar hidden, the layout is left entirely to MainPanel.
        if (tabBarVisibility == GONE) {
            super.doLayout(width, height);
            return;
        }

        int top = 0;
        int left = 0;

        // Tab Bar
        if (tabBar != null && tabBar.getVisibility() == VISIBLE) {
            // Measured at the exact width with an unspecified height, then pinned to the bottom.
            // For example, a height of 1000 and a bar height of 120 place the bar from 880 to 1000
            // and leave 880 for the content.
            tabBar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0);
            int tabsHeight = tabBar.getMeasuredHeight();
            top = top + height - tabsHeight;
            tabBar.layout(left, top, left + width, top + tabsHeight);
            height = height - tabsHeight;
        }

        // Content Panel Stack
        top = 0;
        left = 0;
        // The panel stack and the content wrapper both get the same area above the tab bar.
        m_ContentPanelStack.layout(left, top, left + width, top + height);

        // Content Wrapper
        m_ContentWrapper.layout(left, top, left + width, top + height);
    }

    @Override
    public void activate() {
        super.activate();

        // Removing first keeps the registration made in the constructor from being added a second
        // time.
        Configs.getInstance().removeListener(m_ConfigListener);
        Configs.getInstance().addListener(m_ConfigListener);

        if (tabBarVisibility != GONE) {
            tabBar.activate();

            updateTabSelection();
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();

        if (tabBarVisibility != GONE) {
            tabBar.deactivate();
        }

        Configs.getInstance().removeListener(m_ConfigListener);
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();

        // Recomputed because visibility depends on the top panel's full-screen request.
        updateTabBarHidden();
    }

    /**
     * Every non-null action is logged. Actions that name a tab go to processTab, and all others go
     * to MainPanel. A null action does nothing.
     */
    @Override
    protected void processAction(WidgetsPanel screen, Widget.WidgetAction action, boolean animated) {
        if (action != null) {
            Analytics.getInstance().send(
                    Analytics.Categories.NOTIFICATIONS, Analytics.Actions.INVOKE_ACTION, new Analytics.Property(Analytics.Properties.ACTION_PARAM, action.getActionData().toString())
            );

            String tab = action.m_Tab;
            if (tab != null) {
                processTab(tab);
            } else {
                super.processAction(screen, action, animated);
            }
        }
    }

    /**
     * Scans from the last panel index down to 0 and takes the first panel id that is a tab of the
     * bar. If none matches, null is passed to updateTabButtons.
     */
    protected void updateTabSelection() {
        if (tabBarVisibility == GONE) return;

        String panelId = null;

        int count = m_ContentPanelStack.getPanelCount();
        for (int i = count - 1; i >= 0; i--) {
            ContentPanel contentPanel = m_ContentPanelStack.getPanel(i);
            String id = contentPanel.getPanelId();
            if (id != null) {
                if (tabBar.hasTab(id)) {
                    panelId = id;
                    break;
                }
            }
        }

        tabBar.updateTabButtons(panelId);
    }

    protected void updateTabBarHidden() {
        Configs.Config config = Configs.getInstance().getConfig();
        // With no config this is false, so the bar is GONE.
        boolean enableTabBarHidden = config != null ? config.isHasTabBar() : false;

        ContentPanel currentPanel = m_ContentPanelStack.getTopPanel();
        boolean wantsFullScreen = false;
        // Only an OrientationClient top panel can hide the bar; a null top panel counts as not
        // full screen.
        if (currentPanel != null && (currentPanel instanceof OrientationClient)) {
            wantsFullScreen = currentPanel.getWantsFullScreen();
        }

        if (enableTabBarHidden && !wantsFullScreen) {
            tabBarVisibility = VISIBLE;
        } else {
            tabBarVisibility = GONE;
        }

        int currentVisibility = tabBar != null ? tabBar.getVisibility() : GONE;
        // The bar's visibility is set and the layout redone only when the computed value differs
        // from the current one.
        if (tabBarVisibility != currentVisibility) {
            tabBar.setVisibility(tabBarVisibility);
            doLayout();
        }
    }

    /* Handles a tab action. */
    protected abstract void processTab(String name);
    // }} INSTANCE METHODS

    // INNER CLASSES {{

    // Keeps the tab selection and tab bar visibility in sync with the panel stack
    private class ContentPanelTabStackListener extends ContentPanelStackListener {
        /**
         * Selection is refreshed first, while tabBarVisibility still holds its value from before
         * the push; visibility is then recomputed for the new top panel.
         */
        @Override
        public void didPushPanel(ContentPanel panel) {
            super.didPushPanel(panel);

            updateTabSelection();

            updateTabBarHidden();
        }

        @Override
        public void didPopPanel(ContentPanel panel) {
            super.didPopPanel(panel);

            updateTabSelection();

            updateTabBarHidden();
        }
    };
    // }} INNER CLASSES
};
