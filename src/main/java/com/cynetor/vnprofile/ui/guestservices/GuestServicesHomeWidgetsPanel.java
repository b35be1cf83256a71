package com.cynetor.vnprofile.ui.guestservices;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.ui.panels.WidgetsListPanel;
import com.cynetor.vncore.ui.panels.WidgetsPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////////////////////////
/// WIDGETS PANEL
///////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * Guest Services Home Widgets panel.
 *
 */
public class GuestServicesHomeWidgetsPanel extends WidgetsListPanel {

    /** Widget items used for the panel */
    public enum GuestServiceWidgetItem {
        /**
         * The number starts after the last common widget type so this view type never equals one
         * from WidgetHelper; if the common count is 5, this entry is 6.
         */
        GUEST_SERVICE_ENTRY(WidgetHelper.CommonWidgetItem.getCount() + 1)
        ;

        private final int number;
        GuestServiceWidgetItem(int number) { this.number = number; }
        public int getNumber() { return number; }

        public static int getCount() {
            // Returns one more than the number of entries, so with the single entry this is 2.
            return GuestServiceWidgetItem.values().length +1;
        }
    }

    public GuestServicesHomeWidgetsPanel(
        Context context,
        String contentSourcePanelName,
        JSONObject contentData,
        WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
    {
        // The type count passed to the base is common plus guest-services types. It must stay
        // above every getType() value; with a common count of 5 that is 5 + 2 = 7 against a
        // highest number of 6.
        super(
            context,
            contentSourcePanelName,
            contentData,
            widgetsPanelListener,
            WidgetHelper.CommonWidgetItem.getCount()+GuestServiceWidgetItem.getCount()
        );
    }

    @Override
    public void activate() {
        super.activate();

        // Register for the config updates
        if(Configs.getInstance() != null) {
            // Paired with removeListener in deactivate, so the panel hears config updates only
            // while active. Updates arriving while inactive are not seen.
            Configs.getInstance().addListener(m_ConfigsListener);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();

        // Unregister for the config updates
        if (Configs.getInstance() != null) {
            Configs.getInstance().removeListener(m_ConfigsListener);
        }
    }

    @Override
    protected void buildContent(JSONArray contentData, String contextUrl) {
        // Entries that are not objects are skipped. A JSONException, for example from a missing
        // "type", drops only that entry. WidgetHelper gets the first try; "guestservices_entry" is
        // recognised here only when it returns null, and other unknown types are dropped.
        for(int t = 0; t < contentData.length(); t++) {
            JSONObject obj = contentData.optJSONObject(t);
            if (obj != null) {
                try {
                    String type = obj.getString("type");
                    if (type != null) {
                        ListViewAdapter.BaseDataType bdt = WidgetHelper.create(obj, contextUrl, widgetListener);
                        if (bdt == null) {
                            if (type.equals("guestservices_entry")) {
                                bdt = new GuestServicesEntryWidgetItem(obj, widgetListener);
                            }
                        }
                        if (bdt != null) {
                            contentList.add(bdt);
                        }
                    }
                }
                catch (JSONException e) { }
            }
        }
        // The adapter is refreshed once, after all entries are collected, and then a layout
        // follows.
        listAdaptor.Update(contentList);

        // Now do a layout
        doLayout();
    }

    private class GuestServicesEntryWidgetItem extends WidgetHelper.Item {
        public GuestServicesEntryWidgetItem(JSONObject data, Widget.ActionListener widgetListener) {
            super(data, null, 320.0, 568.0, widgetListener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new GuestServicesEntryWidget(context, listener);
        }

        @Override
        public int getType() { return GuestServiceWidgetItem.GUEST_SERVICE_ENTRY.getNumber(); }
    }


    /**
     * Guest services entry widget.
     *
     */
    private class GuestServicesEntryWidget extends Widget implements ListViewAdapter.ListItemInterface
    {
        /** Controls */
        private TextView titleLabel;
        private TextView infoView;

        public GuestServicesEntryWidget(Context context, View.OnClickListener listener) {
            super(context);

            // Listen for the click events
            this.setOnClickListener(listener);

            // Background view
            m_BackView = Utils.Layer.create(this);

            // Title label
            titleLabel = Utils.Label.create(this, "", 24, 0xff1d1f21);

            // Detail Info label (in HTML format)
            infoView = Utils.Label.create(this, "", 18, 0xffaa0000, Font.Style.Regular, true);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Width is what it is
            int w = super.getMeasuredWidth();

            // Height has to be calculated
            int h = (int) (w * .17);

            // Set the dimensions
            setMeasuredDimension(w, h);
        }

        @Override
        protected void layoutInFrame(int x, int y, int w, int h) {

            // Layout top
            m_BackView.layout(x, y, x+w, y+h);

            // Inner gutter
            int ig = (int) (w * .05);

            // Inner rect
            int innerWidth = w - ig - ig;

            // x position is inset
            x += ig;

            // Measure before using
            titleLabel.measure(
                MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST),
                MeasureSpec.UNSPECIFIED
            );
            infoView.measure(
                MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST),
                MeasureSpec.UNSPECIFIED
            );

            // Allocate as necessary
            int w1 = titleLabel.getMeasuredWidth();
            int h1 = titleLabel.getMeasuredHeight();
            int w2 = infoView.getMeasuredWidth();
            int h2 = infoView.getMeasuredHeight();

            // Figure out y position
            int totalHeight = h1 + h2;
            // Centres title and info as one block; with h = 183, h1 = 60 and h2 = 40, y = 91 - 50
            // = 41. When the labels are taller than h, y goes negative.
            y = (h / 2) - (totalHeight / 2);
            titleLabel.layout(x, y, x + w1, y + h1);

            // Next level
            y += h1;
            infoView.layout(x, y, x + w2, y + h2);
        }

        /**
         * Set the data for this widget.
         *
         * @param contentData Content data for the widget.
         * @param envUrl Environment URL for the widget.
         * @param baseWidth Base width for the image.
         * @param baseHeight Base height for the image.
         * @param wal Widget listener for the widget.
         */
        @Override
        public void setData(JSONObject contentData, String envUrl, double baseWidth, double baseHeight, ActionListener wal) {
            super.setData(contentData, envUrl, baseWidth, baseHeight, wal);

            // Title text
            JSONObject titleJO = contentData.optJSONObject("title");
            // A missing "title" object, or a missing "text" inside it, gives an empty label.
            titleLabel.setText(titleJO != null ? titleJO.optString("text") : "");

            // Detail text
            JSONObject infoJO = contentData.optJSONObject("info");
            String detailText = infoJO != null ? infoJO.optString("text") : "";
            // Underlined only when "info" exists and its "underline" is true.
            boolean isUnderline = infoJO != null && infoJO.optBoolean("underline");
            if (isUnderline) {
                // The text goes through Html.fromHtml either way, so markup inside "text" is
                // interpreted as well as the added u tags.
                detailText = "<u>" + detailText + "</u>";
            }
            infoView.setText(Html.fromHtml(detailText));
        }

        @Override
        public View getView() { return this; }

        @Override
        public void update(ListViewAdapter.BaseDataType dataType) {
            // The cast relies on the adapter pairing this widget only with
            // GuestServicesEntryWidgetItem through the shared type number; any other item type
            // throws ClassCastException.
            GuestServicesEntryWidgetItem bdt = (GuestServicesEntryWidgetItem)dataType;
            setData(bdt.data, bdt.envUrl, bdt.baseWidth, bdt.baseHeight, bdt.listener);
            doLayout();
        }
    }

    /** Config listener for notifications */
    protected Configs.Listener m_ConfigsListener = new Configs.Listener() {
        @Override
        public void onConfigsUpdated() {
            // Obtain the config
            Configs.Config c = Configs.getInstance().getConfig();
            // Rereads the "guest_services" panel. With no config, contentData becomes null before
            // initContent rebuilds.
            contentData = (c != null) ? c.getContentPanel("guest_services") : null;

            // Update my UI
            initContent();
        }
    };

    /**
     * Public accessor to create a GuestServicesHomeWidgetsPanel.
     *
     * @param context Context to use for the panel.
     * @param widgetsPanelListener Listener for the widget panel.
     */
    public static GuestServicesHomeWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener) {
        // Obtain the config from the Configs object
        Configs.Config c = Configs.getInstance().getConfig();
        // Uses the same panel key as the config listener, so creation and later updates read the
        // same content.
        JSONObject contentData = (c != null) ? c.getContentPanel("guest_services") : null;
        return new GuestServicesHomeWidgetsPanel(context, "guest_services", contentData, widgetsPanelListener);
    }
}
