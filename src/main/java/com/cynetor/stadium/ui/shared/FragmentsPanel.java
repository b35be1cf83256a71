/*
 * Lays out config content as a header plus a scrolling column of support fragments, one container
 * per fragment. activate() builds the content once and listens for config updates, which re-read
 * getContent() and rebuild; deactivate() removes the fragments and allows a later activate() to
 * build again. buildContent() fills m_Fragments and the column's containers in step, then commits
 * one transaction that adds fragment i to container i. Subclasses supply the widgets, the widgets
 * fragment and the named fragments.
 */
package com.cynetor.stadium.ui.shared;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel built from a config content panel whose items are shown as support fragments, stacked in
 * a scroll view below the header. Consecutive widget items share one fragment (getWidgetsFragment);
 * an item {"fragment": name} becomes the fragment getFragment(name) returns.
 */
public abstract class FragmentsPanel extends ContentPanel {

    public interface FragmentsPanelListener {
        void onFragmentsPanelAction(FragmentsPanel panel, Widget widget, Widget.WidgetAction action);
    }

    /**
     * Shows the widgets named in its "widgets" argument (JSON strings), built by the panel passed
     * as "fragments_panel".
     */
    public static class WidgetsFragment extends Fragment {
        /**
         * Starts empty so onDestroyView has nothing to deactivate when onCreateView found no panel
         * or names.
         */
        private ArrayList<Widget> m_Widgets = new ArrayList<Widget>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            Bundle args = getArguments();
            // The panel travels in the fragment arguments as a Serializable; without arguments the
            // column stays empty.
            FragmentsPanel panel = (args != null) ? (FragmentsPanel) args.getSerializable("fragments_panel") : null;
            String[] names = (args != null) ? args.getStringArray("widgets") : null;
            if (panel != null && names != null) {
                m_Widgets = panel.getWidgets(names);
                for (Widget widget : m_Widgets) {
                    column.addView(widget);
                    widget.activate();
                }
            }
            return column;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Each widget activated in onCreateView is deactivated here, and the list is cleared
            // so a recreated view builds a fresh set.
            for (Widget widget : m_Widgets) {
                widget.deactivate();
            }
            m_Widgets.clear();
        }
    }

    protected JSONObject contentData;
    protected FragmentsPanelListener fragmentsPanelListener;

    /**
     * Field initializers run after super(context), so getContext() is already available here.
     */
    protected ScrollView m_ScrollView = new ScrollView(getContext());
    protected LinearLayout m_ContentView = new LinearLayout(getContext());
    /** Fragments added for the content last built, removed before a rebuild or on deactivate. */
    protected ArrayList<Fragment> m_Fragments = new ArrayList<Fragment>();
    /**
     * True from the first buildContent until deactivate, so activating again does not rebuild
     * content that is still shown.
     */
    private boolean m_Built = false;

    public FragmentsPanel(Context context, JSONObject contentData, FragmentsPanelListener fragmentsPanelListener) {
        super(context);
        this.contentData = contentData;
        this.fragmentsPanelListener = fragmentsPanelListener;
        // buildContent casts m_HeaderBar to WidgetHeaderBar, so the header created here must be of
        // that type.
        m_HeaderBar = HeaderBar.create(this, "");

        m_ContentView.setOrientation(LinearLayout.VERTICAL);
        // The column wraps its height so it grows with its fragments and the scroll view can
        // scroll it.
        m_ScrollView.addView(m_ContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(m_ScrollView);
    }

    /** Builds the widgets for the given items (JSON object strings). */
    protected abstract ArrayList<Widget> getWidgets(String[] names);

    /** The current content panel description, read again when configs change. */
    protected abstract JSONObject getContent();

    protected abstract Fragment getWidgetsFragment(ArrayList<String> widgets);

    protected abstract Fragment getFragment(String name);

    /** Named widget actions go to the panel listener. */
    protected Widget.ActionListener widgetListener = new Widget.ActionListener() {
        @Override
        public void onAction(Widget widget, Widget.WidgetAction action) {
            // Actions without a name, or with no listener set, are dropped.
            if (fragmentsPanelListener != null && action != null && action.m_Name != null) {
                fragmentsPanelListener.onFragmentsPanelAction(FragmentsPanel.this, widget, action);
            }
        }
    };

    protected Configs.Listener m_ConfigsListener = new Configs.Listener() {
        @Override
        public void onConfigsUpdated() {
            // buildContent first removes the fragments of the previous content.
            contentData = getContent();
            buildContent();
        }
    };

    @Override
    public void activate() {
        super.activate();
        if (Configs.getInstance() != null)
            Configs.getInstance().addListener(m_ConfigsListener);
        // Fragments need the containers attached to the activity, which they are once activated.
        if (!m_Built)
            buildContent();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (Configs.getInstance() != null)
            Configs.getInstance().removeListener(m_ConfigsListener);
        // Clearing m_Built makes the next activate() build again.
        removeFragments();
        m_Built = false;
    }

    @Override
    protected void doLayout(int width, int height) {
        super.doLayout(width, height);
        // The header height is converted by Screen.ddpY; it is 0 when there is no heading. With h
        // = 100 and height = 800 the scroll view spans 100..800; if h exceeds height, Math.max
        // keeps its height at 0.
        int h = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(0, 0, width, h);
        // Exact width with unspecified height lets the column take its full natural height inside
        // the scroll view.
        m_ContentView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        m_ContentView.layout(0, 0, width, m_ContentView.getMeasuredHeight());
        m_ScrollView.layout(0, h, width, h + Math.max(height - h, 0));
    }

    protected void buildContent() {
        removeFragments();
        m_Built = true;
        FragmentActivity activity = getFragmentActivity();

        WidgetHeaderBar headerBar = (WidgetHeaderBar) m_HeaderBar;
        headerBar.clearData();
        JSONObject headerData = (contentData != null) ? contentData.optJSONObject("heading") : null;
        if (headerData == null)
            m_HeaderBar.m_ContentHeight = 0;
        else
            WidgetHelper.applyWidgetsHeaderData(headerBar, headerData);
        // The scroll view is added first in the constructor, so this keeps the header drawn above
        // it.
        m_HeaderBar.bringToFront();

        JSONObject content = (contentData != null) ? contentData.optJSONObject("content") : null;
        JSONArray items = (content != null) ? content.optJSONArray("data") : null;
        // Old fragments are already removed, so with no activity or no items only the header
        // remains.
        if (activity == null || items == null) {
            doLayout();
            return;
        }

        // Widget items gather in runs between fragment items. For [w1, w2, {"fragment": "map"},
        // w3] this gives a widgets fragment for w1 and w2, getFragment("map"), then a widgets
        // fragment for w3.
        ArrayList<String> widgets = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null)
                continue;
            String name = item.optString("fragment", null);
            if (name == null) {
                widgets.add(item.toString());
                continue;
            }
            addFragment(getWidgetsFragmentFor(widgets));
            // A new list rather than clear(), since the fragment just built may keep the old one.
            widgets = new ArrayList<String>();
            addFragment(getFragment(name));
        }
        // Flushes widget items that follow the last fragment item.
        addFragment(getWidgetsFragmentFor(widgets));

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < m_Fragments.size(); i++) {
            // addFragment appends a fragment and a container together and skips nulls, so index i
            // pairs each fragment with its own container's id.
            transaction.add(m_ContentView.getChildAt(i).getId(), m_Fragments.get(i));
        }
        // Commits even after the activity saved its state, accepting that this change may be lost
        // on restore.
        transaction.commitAllowingStateLoss();
        doLayout();
    }

    private Fragment getWidgetsFragmentFor(ArrayList<String> widgets) {
        // An empty run, such as two fragment items in a row, gives no fragment and so no
        // container.
        return widgets.isEmpty() ? null : getWidgetsFragment(widgets);
    }

    /** Gives the fragment a container of its own at the end of the column. */
    private void addFragment(Fragment fragment) {
        if (fragment == null)
            return;
        FrameLayout container = new FrameLayout(getContext());
        // Each container needs a unique id for the transaction to place its fragment.
        container.setId(View.generateViewId());
        m_ContentView.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_Fragments.add(fragment);
    }

    private FragmentActivity getFragmentActivity() {
        // Null when the host is not a FragmentActivity; then no fragments are added or removed.
        return (getActivity() instanceof FragmentActivity) ? (FragmentActivity) getActivity() : null;
    }

    private void removeFragments() {
        FragmentActivity activity = getFragmentActivity();
        // The list and containers are cleared even when no transaction can be made, so the next
        // build starts from nothing.
        if (activity != null && !m_Fragments.isEmpty()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : m_Fragments) {
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
        }
        m_Fragments.clear();
        m_ContentView.removeAllViews();
    }
}
