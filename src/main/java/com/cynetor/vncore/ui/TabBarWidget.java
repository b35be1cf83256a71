/*
 * Builds a horizontal tab bar from a JSON "spec", with an optional back image, a background color
 * and a row of tab buttons. Each button shows an icon, a title and a count badge. setData builds
 * the children, and layoutInFrame measures the visible buttons and places them left to right.
 * updateTabButtons swaps each button between its normal and selected title and icon. Between
 * activate and deactivate, order and seat changes from the Stadium singleton refill every badge
 * with the counts of non-cancelled orders and valid game tickets.
 */
package com.cynetor.vncore.ui;

import android.content.Context;
import android.view.View;

import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.CircleControl;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabBarWidget extends Widget {

    /**
     * Height in design units, read from spec "size.h" and scaled by Screen.ddpY in onMeasure. It
     * stays 0 until a spec gives a size, so the bar then measures zero pixels tall.
     */
    private int height;
    /**
     * Added before any button, so it is drawn beneath them. It is laid out over the whole frame.
     */
    private ImageWidget backIcon;

    public TabBarWidget(Context ctx) {
        super(ctx);

        backIcon = new ImageWidget(ctx);
        addView(backIcon);

        // Stays hidden unless the spec has "back-icon", so a bar without one shows only its
        // background color.
        backIcon.setVisibility(GONE);
    }

    // ======= View

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the parent's offered size whatever the spec mode; the parent's height spec is
        // ignored in favour of the configured height.
        int contentW = View.MeasureSpec.getSize(widthMeasureSpec);
        int contentH = Screen.ddpY(this.height);

        setMeasuredDimension(contentW, contentH);
    }

    // ======= Widget

    @Override
    protected void layoutInFrame(int x0, int y0, int w, int h) {

        // back-icon
        backIcon.layout(x0, y0, x0 + w, y0 + h);

        // The cursor advances by each visible child's measured width with no spacing, and hidden
        // children take no room. Example: w=1000 and three buttons with wFactor 0.25 each measure
        // 250 wide and sit at x0, x0+250 and x0+500.
        int x = x0;
        for(int i=0 ; i<widgets.size() ; i++) {
            Widget each = widgets.get(i);
            if (each.getVisibility() == View.VISIBLE) {
                // Children are measured here rather than in onMeasure. A button's onMeasure
                // multiplies these spec sizes by its factors, so its factors are fractions of the
                // whole bar.
                int eachMeasuredW = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST);
                int eachMeasuredH = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST);
                each.measure(eachMeasuredW, eachMeasuredH);
                int eachW = each.getMeasuredWidth();
                int eachH = each.getMeasuredHeight();
                // Every child is top-aligned at y0 and keeps its own measured height.
                each.layout(x, y0, x + eachW, y0 + eachH);
                x += eachW;
            }
        }
    }

    @Override
    public void activate() {
        // Listener registration is paired with removal in deactivate, so the singleton stops
        // calling refreshBadges on an inactive bar.
        super.activate();
        
        Stadium.getInstance().addListener(m_StadiumListener);
        Stadium.getInstance().addListener(m_SeatListener);
    }
    
    @Override
    public void deactivate() {
        super.deactivate();

        Stadium.getInstance().removeListener(m_StadiumListener);
        Stadium.getInstance().removeListener(m_SeatListener);
    }

    @Override
    public void setData(JSONObject data, String env_url, double baseWidth, double baseHeight, ActionListener listener) {
        super.setData (data, env_url, baseWidth, baseHeight, listener);

        // Without "spec" nothing changes: height stays 0, the back icon stays hidden and no
        // buttons are added.
        if (data != null && data.has("spec")) {
            JSONObject spec = data.optJSONObject("spec");

            if (spec.has("size")) {
                this.height = spec.optJSONObject("size").optInt("h");
            }

            if (spec.has("back-icon")) {
                JSONObject data_icon = spec.optJSONObject("back-icon");
                this.backIcon.setData(data_icon, env_url, baseWidth, baseHeight, listener);
                this.backIcon.update ();
                this.backIcon.setVisibility(View.VISIBLE);
            }

            if (spec.has("back")) {
                int color = Utils.Colors.getColor(spec.optJSONObject("back").optString("color"));
                setBackgroundColor(color);
            }

            if (spec.has("content")) {
                JSONArray content_js = spec.optJSONArray("content");
                // New buttons are appended to the existing widgets list, which is not cleared
                // first.
                setWidgets(content_js, env_url, baseWidth, baseHeight, listener);
            }
        }

    }

    private void setWidgets(JSONArray content_js, String env_url, double baseWidth, double baseHeight, ActionListener listener) {
        try {
            for (int i=0 ; i<content_js.length() ; i++) {
                // An entry that lacks "type" or has any type other than "tabbar_button" is skipped
                // without error.
                JSONObject widgetData = (JSONObject) content_js.get(i);
                Widget each = null;
                String type = Utils.JSON.optString(widgetData, "type", null);
                if (type != null) {
                    if (type.equals("tabbar_button")) {
                        each = new TabBarButtonWidget(getContext());
                        each.setData(widgetData, env_url, baseWidth, baseHeight, listener);
                    }
                    if (each != null) {
                        addView(each);
                        widgets.add (each);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the loop, and buttons added before the failing entry stay in
            // place.
            e.printStackTrace();
        }
    }

    // ======= Public Interface

    public boolean hasTab (String tab) {
        // Returns true when any button has an action whose m_Tab equals tab. The match is
        // case-sensitive, and a null tab never matches.
        for (int i=0 ; i<widgets.size() ; i++) {
            Widget each = widgets.get (i);
            if (each instanceof TabBarButtonWidget) {

                TabBarButtonWidget tbWidget = (TabBarButtonWidget) each;
                ArrayList<WidgetAction> actions = tbWidget.getActions();
                if (actions != null) {
                    for (WidgetAction action : actions) {
                        if (action.m_Tab != null && action.m_Tab.equals(tab)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Selects every button with an action for tab and deselects the rest, so several buttons
     * become selected if they share a tab.
     */
    public void updateTabButtons (String tab) {
        for (int i=0 ; i<widgets.size() ; i++) {
            Widget each = widgets.get (i);
            if (each instanceof TabBarButtonWidget) {

                TabBarButtonWidget tbWidget = (TabBarButtonWidget) each;
                boolean selected = false;
                ArrayList<WidgetAction> actions = tbWidget.getActions();
                if (actions != null) {
                    for (WidgetAction action : actions) {
                        if (action.m_Tab != null && action.m_Tab.equals(tab)) {
                            selected = true;
                            break;
                        }
                    }
                }

                tbWidget.setButtonSelected (selected);
            }
        }
    }

    /**
     * Seat changes and order changes both lead to the same badge refresh.
     */
    protected DataActivity.Listener m_SeatListener = new Stadium.Listener() {
        @Override
        public void onSeatChanged() {
            refreshBadges();
        }
    };

    Stadium.Listener m_StadiumListener = new Stadium.Listener() {

        @Override
        public void onOrdersChanged() {
            refreshBadges ();
        }
    };

    /**
     * Rebuilds the count metadata once per button and reapplies it to that button's badge text.
     */
    private void refreshBadges() {
        for (int i=0 ; i<widgets.size() ; i++) {
            Widget each = widgets.get (i);
            if (each instanceof TabBarButtonWidget) {
                TabBarButtonWidget tabiBarButton = (TabBarButtonWidget) each;
                tabiBarButton.refresh();
            }
        }
    }

    /**
     * One tab cell: the icon on top, the title near the bottom and the badge circle on the icon's
     * top-right corner.
     */
    private class TabBarButtonWidget extends Widget {

        private ImageWidget icon;
        private TextWidget title;

        private CircleControl badgeCircle;
        private TextWidget badgeText;
        private JSONObject data;

        /**
         * The badge circle's size as multiples of the badge text's measured size. Left at 0, they
         * give a zero-size circle.
         */
        private double radiusFactorW = 0.0;
        private double radiusFactorH = 0.0;

        /**
         * Fractions of the size offered by the parent. Left at 0 when "size-factor" is absent,
         * they make the button measure 0x0.
         */
        private double wFactor = 0.0;
        private double hFactor = 0.0;

        public TabBarButtonWidget(android.content.Context ctx) {
            super(ctx);

            icon = new ImageWidget (ctx);
            addView(icon);

            title = new TextWidget (ctx);
            addView(title);

            badgeCircle = new CircleControl(ctx);
            addView(badgeCircle);

            badgeText = new TextWidget(ctx);
            addView(badgeText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int inW = View.MeasureSpec.getSize(widthMeasureSpec);
            int inH = View.MeasureSpec.getSize(heightMeasureSpec);

            // Example: inW=1080 and wFactor=0.2 give outW=216; the cast truncates.
            int outW = (int) (inW * this.wFactor);
            int outH = (int) (inH * this.hFactor);

            setMeasuredDimension(outW, outH);
        }

        @Override
        public void setData(JSONObject data, String env_url, double baseWidth, double baseHeight, ActionListener listener) {
            super.setData(data, env_url, baseWidth, baseHeight, listener);

            // Kept so setButtonSelected can later switch between the "title"/"title-selected" and
            // "icon"/"icon-selected" blocks.
            this.data = data;

            JSONObject sizeFactor = data.optJSONObject("size-factor");
            if (sizeFactor != null) {
                this.wFactor = Utils.JSON.optDouble(sizeFactor, "w", 0.0);
                this.hFactor = Utils.JSON.optDouble(sizeFactor, "h", 0.0);
            }

            JSONObject iconData = data.optJSONObject("icon");
            if (iconData != null) {
                icon.setData(iconData, env_url, baseWidth, baseHeight, listener);
                icon.update();
            }

            JSONObject titleData = data.optJSONObject("title");
            if (titleData != null) {
                title.setData(titleData, env_url, baseWidth, baseHeight, listener);
            }

            JSONObject badge = data.optJSONObject("badge");
            if (badge != null) {
                JSONObject badgeTextData = badge.optJSONObject("text");
                badgeText.setData(badgeTextData, env_url, baseWidth, baseHeight, listener);

                int badgeColor = Utils.JSON.optHexColor(badge, "color", 0);
                badgeCircle.setCircleColor(badgeColor);

                JSONObject radiusFactorData = badge.optJSONObject("radius-factor");
                if (radiusFactorData != null) {
                    // org.json optDouble without a fallback yields NaN for a missing key. The int
                    // casts in layoutInFrame turn the NaN results into 0.
                    radiusFactorW = radiusFactorData.optDouble("w");
                    radiusFactorH = radiusFactorData.optDouble("h");
                }
            }
        }

        @Override
        protected void layoutInFrame(int x0, int y0, int w, int h) {

            // title
            int yDiff = (int) (h * 0.1);
            int y = y0 + yDiff;

            title.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleW = title.getMeasuredWidth();
            int titleH = title.getMeasuredHeight();
            int titleX = (w/2) - (titleW/2);
            // With h=100, yDiff=10 and titleH=20, the title's top is at 70, leaving 10 pixels
            // below it.
            int titleY = h - yDiff - titleH;
            title.layout(titleX, titleY, titleX + titleW, titleY + titleH);


            // icon
            icon.measure(0, 0);

            int iconW = icon.getMeasuredWidth();
            int iconH = icon.getMeasuredHeight();

            // Vertical room left for the icon: 100-20-2*10 = 60 in the example above.
            double eachMaxH = h - titleH - (yDiff * 2);

            // An icon too tall is scaled down keeping its aspect ratio. Example: 80x120 with 60
            // available gives dif=0.5 and a 40x60 icon. If the ratio is not positive, the width
            // stays unchanged.
            if (eachMaxH < iconH) {
                double dif = (eachMaxH) / iconH;
                double newW = (iconW * dif);
                if (newW > 0) {
                    iconW = (int) newW;
                }
                iconH = (int) eachMaxH;
            }

            // The icon is centred horizontally, with its top at the margin line y.
            int iconX = (w/2) - (iconW/2);
            int iconY = y;

            icon.layout(iconX, iconY, iconX + iconW, iconY + iconH);

            // badge
            badgeText.measure(0, 0);
            int badgeTextW = badgeText.getMeasuredWidth();
            int badgeTextH = badgeText.getMeasuredHeight();

            // The badge is laid out only when its text measures non-empty. Otherwise this pass
            // leaves the circle and text where they were.
            if (badgeTextW > 0 && badgeTextH > 0) {
                // The circle is at least as wide as it is tall. Example: with textH=20, textW=12
                // and both factors 1.5, cH=30 and cW=max(18,30)=30. A 40-wide text gives cW=60, a
                // pill shape.
                int cW = (int) (badgeTextH * radiusFactorH);
                int cH = cW;

                cW = (int) Math.max(badgeTextW * radiusFactorW, cW);

                // The circle is centred on the icon's right edge: iconX+iconW-cW/2.
                int cX = iconX + (iconW - (cW/2));
                // The circle's top sits half a margin above the icon's top.
                int cY = y - (yDiff/2);

                badgeCircle.layout(cX, cY, cX + cW, cY + cH);

                // The text is centred inside the circle.
                int badgeTextX = cX + (cW/2) - (badgeTextW/2);
                int badgeTextY = cY + (cH/2) - (badgeTextH/2);
                badgeText.layout(badgeTextX, badgeTextY, badgeTextX + badgeTextW, badgeTextY + badgeTextH);
            }
        }

        public void setButtonSelected(boolean state) {
            JSONObject titleData = data.optJSONObject(state ? "title-selected" : "title");
            // Reuses the environment URL, base sizes and listener that the inherited setData
            // stored.
            title.setData(titleData, m_EnvUrl, baseWidth, baseHeight, actionListener);

            // Toggle icon
            JSONObject iconData = data.optJSONObject(state ? "icon-selected" : "icon");
            icon.setData(iconData, m_EnvUrl, baseWidth, baseHeight, actionListener);
            icon.update();

            // The badge text is refilled so the counts stay current when the selection changes.
            badgeText.applyMetaData(updateMetaText());
        }

        public void refresh() {
            badgeText.applyMetaData(updateMetaText());
        }

        /**
         * The "orders_count" and "tickets_count" keys are put only for positive counts, so with
         * nothing to show the map is empty.
         */
        private HashMap updateMetaText() {
            HashMap<String, String> metaDataContent = new HashMap<>();

            Stadium stadium = Stadium.getInstance();
            Order.List orders = stadium.getOrders();

            int ordersCounter = 0;
            if (orders != null) {
                // Counts every order in the list except cancelled ones; a null list counts as
                // zero.
                for (Order each : orders) {
                    // orders in state 11 are not counted
                    if (each.getOrderState() != Order.State.OrderCancelled) {
                        ordersCounter++;
                    }
                }
            }

            if (ordersCounter > 0) {
                String strOrdersCount = String.format("%d", ordersCounter);
                metaDataContent.put("orders_count", strOrdersCount);
            }

            // Tickets
            GameEvents.GameEvent defaultGameEvent = GameEvents.getInstance().getNextEvent();
            // Asks for valid game tickets for the next game event from GameEvents; a null result
            // counts as zero.
            Tickets.List ticketsList = Tickets.getInstance().getTicketsList(Tickets.Ticket.Type.Game, defaultGameEvent, Tickets.Ticket.TicketState.VALID, true);
            int ticketCounter = 0;
            if (ticketsList != null) {
                ticketCounter = ticketsList.size();
            }
            if (ticketCounter > 0) {
                String strTicketsCount = String.format("%d", ticketCounter);
                metaDataContent.put("tickets_count", strTicketsCount);
            }

            // Return out
            return metaDataContent;
        }
    }

}
