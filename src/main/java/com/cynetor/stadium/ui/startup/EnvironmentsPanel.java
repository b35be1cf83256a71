/*
 * Shows a centered title above a list of environment names fetched from the app-config server, and
 * reports the name on a tapped row to a Listener. activate() calls loadEnvironments(), which puts
 * one OAuth JSON request on the shared Volley queue. Both the success and the error callback go to
 * didLoadEnvironments(), which caches the raw JSON in Storage, refills m_EnvironmentsList and
 * notifies the adapter. The adapter builds EnvironmentListEntryView rows that all share
 * m_EnvironmentButtonListener, and doLayout() sizes the list from the label width and the row
 * count. deactivate() cancels a pending request so its callback cannot refill the list after the
 * panel is hidden.
 */
package com.cynetor.stadium.ui.startup;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Storage;
import com.cynetor.vncore.data.http.OAuthJsonObjectRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Environments selection
 */
public class EnvironmentsPanel extends ContentPanel {
    /**
     * Callback for row taps; the name passed is null when the tapped view is not an entry row or
     * its name was never set.
     */
    public interface Listener {
        void onEnvironmentSelected(String environmentName);
    }

    protected Listener m_Listener = null;
    protected TextView m_Label = null;
    protected ListView m_ListView = null;
    /**
     * Pending load request, non-null only while a fetch is in flight; loadEnvironments() skips
     * starting a second one while it is set, and it is cleared on completion or on deactivate().
     */
    protected Request<?> m_EnvironmentsRequest = null;
    /**
     * Names in the order of the server's "environments" array; this same list object is cleared
     * and refilled on each successful load.
     */
    protected List<String> m_EnvironmentsList = new ArrayList<String>();

    /**
     * Adapter over m_EnvironmentsList; the bounds checks in getItem and getView give null instead
     * of throwing for an out-of-range position.
     */
    private BaseAdapter m_ListAdaptor = new BaseAdapter() {
        @Override
        public int getCount() {
            return (m_EnvironmentsList != null ? m_EnvironmentsList.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            String obj = null;
            try {
                if (position >= 0 && position < getCount())
                    obj = m_EnvironmentsList.get(position);
            } catch(Exception ex) {
                obj = null;
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        // Every item reports disabled, so ListView does no item-click or selection handling of its
        // own; taps reach the OnClickListener set on each row view instead.
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        // Reuses convertView when it is an entry row, otherwise builds a new row with the panel's
        // row height, gutter and the shared click listener; this setup happens only on creation
        // because recycled rows already carry it.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String obj = null;
            try {
                if (position >= 0 && position < getCount())
                    obj = m_EnvironmentsList.get(position);
            } catch(Exception ex) {
            }

            EnvironmentListEntryView viewObj = null;
            if (convertView != null) {
                try {
                    if (convertView instanceof EnvironmentListEntryView)
                        viewObj = (EnvironmentListEntryView) convertView;
                } catch(Exception ex) {
                }
            } else {
                viewObj = new EnvironmentListEntryView(getContext());
                viewObj.setContentHeight(ListItemHeight);
                viewObj.setOuterGutterX(OuterGutterX);
                viewObj.setOnClickListener(m_EnvironmentButtonListener);
            }

            if (viewObj != null) {
                // The top splitter is always shown and the bottom one only on the last row, so
                // adjacent rows share one divider; e.g. with 3 names, position 2 gives (2 + 1) ==
                // 3 and its bottom line appears.
                viewObj.setSplittersVisibility(true, (position + 1) == m_EnvironmentsList.size());
                // Setting the name also calls the row's doLayout(), so a recycled row places its
                // new text at once.
                viewObj.setEnvironmentName(obj);
            }

            return viewObj;
        }
    };
    /**
     * Shared by all rows; it reads the name back from the tapped row view, so it reports whatever
     * name the row was last bound to.
     */
    protected View.OnClickListener m_EnvironmentButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EnvironmentListEntryView viewObj = null;
            try {
                if (v instanceof EnvironmentListEntryView)
                    viewObj = (EnvironmentListEntryView) v;
            } catch(Exception ex) {
            }
            String environmentName = (viewObj != null ? viewObj.getEnvironmentName() : null);

            if (m_Listener != null) {
                m_Listener.onEnvironmentSelected(environmentName);
            }
        }
    };

    /**
     * Sizes in design units, turned into pixels by Screen.ddpX/ddpY at layout time; OuterGutterX
     * and ListItemHeight are also passed to each row view.
     */
    protected static final int InnerGutterY = 10;
    protected static final int OuterGutterX = 20;
    protected static final int OuterGutterY = 20;
    protected static final int ListItemHeight = 50;

    public EnvironmentsPanel(Context context) {
        super(context);
        init();
    }

    public EnvironmentsPanel(Context context, Listener listener) {
        super(context);
        m_Listener = listener;
        init();
    }

    /**
     * Creates the title label and the list, wires the list to the adapter and adds it as a child;
     * both are positioned by hand in doLayout().
     */
    protected void init() {
        m_Label = Utils.Label.create(this,
                "CHOOSE ENVIRONMENT",
                24, 0xFF191919, Font.Style.Bold, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        m_ListView = new ListView(getContext());
        m_ListView.setAdapter(m_ListAdaptor);
        addView(m_ListView);
    }

    public Listener getListener() {
        return m_Listener;
    }

    public void setListener(Listener listener) {
        m_Listener = listener;
    }

    @Override
    public void activate() {
        // Each activation starts a reload unless a request is still pending, then logs a page
        // view.
        super.activate();

        loadEnvironments();

        Analytics.getInstance().sendLyfecyclePageView("EnvironmentsPanel");
    }

    @Override
    public void deactivate() {
        // Cancelling means Volley delivers no callback for the old request, and clearing the field
        // lets the next activate() start a fresh load.
        super.deactivate();
        if (m_EnvironmentsRequest != null) {
            m_EnvironmentsRequest.cancel();
            m_EnvironmentsRequest = null;
        }
    }

    /**
     * Places the label and list inside the outer gutters and pushes them down when the label plus
     * all rows fit. Worked example: with h = 400 after gutters, a 30 px label, 10 px gap and 5
     * rows of 50 px, contentH = 290, so y moves down (400 - 290) / 2 = 55 and h becomes 345; after
     * the label, 305 px remain for the list, enough for all 250 px of rows.
     */
    @Override
    protected void doLayout(int w, int h) {
        final int outerGutterX = Screen.ddpX(OuterGutterX);
        final int outerGutterY = Screen.ddpY(OuterGutterY);
        final int innerGutterY = Screen.ddpY(InnerGutterY);
        final int listItemH = Screen.ddpY(ListItemHeight);
        int x = outerGutterX;
        int y = outerGutterY;
        w = Math.max(w - outerGutterX * 2, 0);
        h = Math.max(h - outerGutterY * 2, 0);

        m_Label.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        final int labelW = m_Label.getMeasuredWidth();
        final int labelH = m_Label.getMeasuredHeight();

        final int contentH = labelH + innerGutterY + (m_EnvironmentsList != null ? m_EnvironmentsList.size() : 0) * listItemH;
        if (contentH < h) {
            y += (h - contentH) / 2;
            // Only the top is moved: the list still reaches the bottom gutter, and its rows fill
            // just its upper part, so the visible block ends up centered.
            h -= (h - contentH) / 2;
        }

        int x1 = x + (w - labelW) / 2;
        int y1 = y;
        m_Label.layout(x1, y1,
                x1 + labelW, y1 + labelH);
        y += labelH + innerGutterY;
        h = Math.max(h - labelH - innerGutterY, 0);

        // The list is as wide as the label plus one outer gutter on each side and shares the
        // label's center, so rows sit under the title instead of spanning the panel.
        x1 = x1 - outerGutterX;
        w = labelW + outerGutterX * 2;
        y1 = y;
        int h1 = h;

        m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        m_ListView.layout(x1, y1, x1 + w, y1 + h1);
    }

    /**
     * Load environments list asynchronously
     */
    private void loadEnvironments() {
        // Makes a repeated activate() a no-op while a fetch is pending.
        if (m_EnvironmentsRequest == null) {
            // The URL is the environment's config base followed by "/environments_list.json".
            String environmentsUrl = String.format("%s/%s",
                    Environments.getInstance().getAppConfigUrl(),
                    "environments_list.json");

            // Create request
            Request<JSONObject> request = new OAuthJsonObjectRequest(
                    environmentsUrl,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            didLoadEnvironments(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On error the current list is kept; didLoadEnvironments(null) only
                            // refreshes the adapter.
                            didLoadEnvironments(null);
                        }
                    });
            m_EnvironmentsRequest = request;

            // Execute request
            Requests.getInstance().getQueue().add(request);
        }
    }

    /**
     * Environments load completion
     * @param environments Environments object
     */
    private void didLoadEnvironments(JSONObject environments) {
        // Cleared first, whatever the outcome, so a later activate() can load again.
        m_EnvironmentsRequest = null;

        try {
            if (environments != null) {
                String jsonString = null;
                // environments is declared as JSONObject, so for a non-null value the instanceof
                // test always picks JSONObjectInstrumentation.toString; the whole response is
                // cached under ENVIRONMENTS_LIST before any parsing.
                if (environments != null)
                    jsonString = (!(environments instanceof JSONObject) ? environments.toString() : JSONObjectInstrumentation.toString((JSONObject) environments));

                if (jsonString != null)
                    Storage.getInstance().setData(Storage.DataType.ENVIRONMENTS_LIST, jsonString);

                // getJSONArray throws JSONException when "environments" is missing or not an
                // array; the catch below then leaves the previous names in place, though the raw
                // JSON is already stored.
                JSONArray arrayObj = environments.getJSONArray("environments");
                if (arrayObj != null) {
                    m_EnvironmentsList.clear();
                    String environmentName = null;
                    for (int i = 0; i < arrayObj.length(); i++) {
                        // Each array element is added as its text form, in array order.
                        environmentName = arrayObj.optString(i);
                        if (environmentName != null)
                            m_EnvironmentsList.add(environmentName);
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Runs after success and failure alike, so the list redraws after every load attempt.
        m_ListAdaptor.notifyDataSetChanged();
    }

    /**
     * One list row: a name label left-aligned inside horizontal gutters and vertically centered,
     * with gradient splitter lines on its top and bottom edges; its height comes from
     * m_ContentHeight, not from the label.
     */
    protected static class EnvironmentListEntryView extends BaseView {
        public View m_TopSplitterView = null;
        public View m_BottomSplitterView = null;
        public TextView m_TextView = null;
        public int m_OuterGutterX = 0;
        public int m_ContentHeight = 0;
        /**
         * Splitter thickness in design units; layout converts it and clamps it to at least 1
         * pixel.
         */
        public int m_SplitterSize = 1;
        public String m_EnvironmentName = null;

        EnvironmentListEntryView(Context context) {
            super(context);

            // Controls
            m_TopSplitterView = Utils.Splitter.create(
                    this,
                    new GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{0xFF555555, 0xFFA5ACAF, 0xFF555555}));

            m_BottomSplitterView = Utils.Splitter.create(
                    this,
                    new GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{0xFF555555, 0xFFA5ACAF, 0xFF555555}));

            m_TextView = Utils.Label.create(this, "", 20, 0xFF595959, Font.Style.Regular);

            // Default height in design units, used until setContentHeight() changes it.
            m_ContentHeight = 50;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes whatever width the list offers and a height from m_ContentHeight passed
            // through Utils.AppView.getViewHeight and Screen.ddpY, so every row has the same
            // height whatever its text.
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            int contentH = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));
            setMeasuredDimension(contentW, contentH);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            // Splitters
            int splitterH = Math.max(Screen.ddpY(m_SplitterSize), 1);
            m_TopSplitterView.layout(x, y, x + w, y + splitterH);
            // The bottom splitter fills the last splitterH pixels of the row.
            m_BottomSplitterView.layout(x, y + h - splitterH, x + w, y + h);

            // Calculate content rectangle
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            // Width is capped at the space between the gutters; a height spec of 0 is UNSPECIFIED,
            // so the label takes its natural height.
            m_TextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int textW = m_TextView.getMeasuredWidth();
            int textH = m_TextView.getMeasuredHeight();
            int y1 = y + (h - textH) / 2;
            int x1 = x;
            m_TextView.layout(x1, y1,
                    x1 + textW, y1 + textH);
        }

        public String getEnvironmentName() {
            return m_EnvironmentName;
        }

        public void setEnvironmentName(String environmentName) {
            m_EnvironmentName = environmentName;
            // A null name shows the placeholder "Environment"; the text is shown in upper case,
            // while getEnvironmentName() returns the name as it was given.
            m_TextView.setText((m_EnvironmentName != null ? m_EnvironmentName : "Environment").toUpperCase());
            doLayout();
        }

        public int getOuterGutterX() {
            return m_OuterGutterX;
        }

        /**
         * Only stores the value; it takes effect at the next layout pass, as does
         * setContentHeight() at the next measure.
         */
        public void setOuterGutterX(int outerGutterX) {
            m_OuterGutterX = outerGutterX;
        }

        public int getContentHeight() {
            return m_ContentHeight;
        }

        public void setContentHeight(int contentHeight) {
            m_ContentHeight = contentHeight;
        }

        /**
         * Hidden splitters use INVISIBLE, so they are still laid out but not drawn.
         */
        public void setSplittersVisibility(boolean topSplitterVisibility, boolean bottomSplitterVisibility) {
            m_TopSplitterView.setVisibility(topSplitterVisibility ? View.VISIBLE : View.INVISIBLE);
            m_BottomSplitterView.setVisibility(bottomSplitterVisibility ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
