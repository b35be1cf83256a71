/*
 * Shows one row of a home-screen checklist: a checkbox icon, a title and a trailing arrow, sized
 * to a fixed aspect ratio. The `type` field picks which app-wide data source the row reflects.
 * `activate` subscribes to that source and refreshes, and each listener calls `update()` on
 * change. `update()` rebuilds the title and checked state through the matching static
 * `create...ItemViewData` factory. When the row is recycled in a list, `update(BaseDataType)`
 * applies a prebuilt `ItemViewData` instead. The static factories read singletons directly, so
 * they can also be called without a widget.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.Tracker;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Device;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnprofile.data.Loyalty;

import org.json.JSONObject;

public class HomeChecklistWidget extends HomePanelWidget
        implements ListViewAdapter.ListItemInterface {

    private TextView m_TitleView;
    private ImageView m_CheckedView;
    private ImageView m_ArrowView;
    /**
     * Height as a fraction of width, applied in onMeasure.
     */
    private double m_HeightRatio = 0.2;

    /**
     * Set before `activate`, and kept unchanged until `deactivate`, because both pick the listener
     * and the source from this value. UNKNOWN matches no branch, so the row is never subscribed or
     * refreshed.
     */
    public HomeChecklistType type = HomeChecklistType.UNKNOWN;

    public HomeChecklistWidget(Context context) {
        super(context);

        m_BackView = Utils.Layer.create(this);
        m_Radius = 3;

        m_TitleView = Utils.Label.create(this, "",
                24, 0xFF595959);

        m_CheckedView = Utils.Icon.create(this);
        m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_08x13);

    }

    /**
     * Keeps the parent's measured width and derives the height from it: a width of 500 px gives
     * (int)(500 * 0.2) = 100 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = super.getMeasuredWidth();
        int h = (int) (w * m_HeightRatio);
        setMeasuredDimension(w, h);
    }

    /**
     * Places three children left to right: the checkbox, then the title, with the arrow flush
     * against the right edge. The frame's x offset doubles as the gutter, so the checkbox starts
     * at 2x and the title starts one more gutter after the checkbox.
     */
    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {

        m_BackView.layout(x, y, x + w, y + h);

        int gutter = x;

        int tx = x + gutter;
        // A measure spec of 0 is UNSPECIFIED, so the icon reports its natural drawable size.
        m_CheckedView.measure(0, 0);
        int tw = m_CheckedView.getMeasuredWidth();
        int th = m_CheckedView.getMeasuredHeight();
        // Centres on h alone. For example, h = 100 and th = 30 give ty = 35, with y not added.
        int ty = h / 2 - th / 2;
        m_CheckedView.layout(tx, ty, tx + tw, ty + th);

        tx += tw + gutter;
        m_TitleView.measure(0, 0);
        tw = m_TitleView.getMeasuredWidth();
        th = m_TitleView.getMeasuredHeight();
        ty = h / 2 - th / 2;
        m_TitleView.layout(tx, ty, tx + tw, ty + th);

        m_ArrowView.measure(0, 0);
        tw = m_ArrowView.getMeasuredWidth();
        th = m_ArrowView.getMeasuredHeight();
        // The arrow's left edge is w - tw, measured from the frame's own width rather than from x.
        tx = w - tw;
        ty = h / 2 - th / 2;
        m_ArrowView.layout(tx, ty, tx + tw, ty + th);

    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * List-adapter entry point. The data must be a ChecklistItem, or the cast throws. Base widget
     * data is applied first, then the item's prebuilt view data, without consulting any singleton.
     */
    @Override
    public void update(ListViewAdapter.BaseDataType data) {
        HomeChecklistWidget.ChecklistItem item = (HomeChecklistWidget.ChecklistItem) data;
        HomeChecklistWidget.ItemViewData ivd = item.m_DataItem;
        setData(item.data, item.envUrl, item.baseWidth, item.baseHeight, item.listener);
        update(ivd);
    }

    @Override
    public void setData(JSONObject data, String envUrl,
                        double w, double h, Widget.ActionListener listener) {
        super.setData(data, envUrl, w, h, listener);
    }

    /**
     * Registers exactly one listener chosen by type. TICKET and PARKING share the tickets
     * listener, and BLUETOOTH and LOCATION_SERVICES share the device listener. A missing singleton
     * is skipped silently. The final update() draws the current state immediately instead of
     * waiting for the first change event.
     */
    @Override
    public void activate() {
        super.activate();

        if ((type == HomeChecklistType.TICKET) || (type == HomeChecklistType.PARKING)) {
            if (Tickets.getInstance() != null)
                Tickets.getInstance().addListener(ticketsListener);
        } else if (type == HomeChecklistType.CREDIT_CARD) {
            if (User.getInstance() != null)
                User.getInstance().addListener(userListener);
        } else if (type == HomeChecklistType.LOYALTY) {
            if (Loyalty.getInstance() != null) {
                Loyalty.getInstance().addListener(loyaltyListener);
            }
        } else if (type == HomeChecklistType.MY_INFO) {
            if (Settings.getInstance() != null) {
                Settings.getInstance().addListener(settingsListener);
            }
        } else if ((type == HomeChecklistType.BLUETOOTH) || (type == HomeChecklistType.LOCATION_SERVICES)) {
            if (Device.getInstance() != null) {
                Device.getInstance().addListener(deviceListener);
            }
        } else if (type == HomeChecklistType.TRACK_ME) {
            if (Tracker.getInstance() != null) {
                Tracker.getInstance().addListener(trackerListener);
            }
        }

        update();
    }

    /**
     * Mirrors activate branch for branch, so the same type detaches the same listener. It does not
     * redraw.
     */
    @Override
    public void deactivate() {
        super.deactivate();

        if ((type == HomeChecklistType.TICKET) || (type == HomeChecklistType.PARKING)) {

            if (Tickets.getInstance() != null)
                Tickets.getInstance().removeListener(ticketsListener);

        } else if (type == HomeChecklistType.CREDIT_CARD) {

            if (User.getInstance() != null)
                User.getInstance().removeListener(userListener);

        } else if (type == HomeChecklistType.LOYALTY) {

            if (Loyalty.getInstance() != null)
                Loyalty.getInstance().removeListener(loyaltyListener);

        } else if (type == HomeChecklistType.MY_INFO) {

            if (Settings.getInstance() != null)
                Settings.getInstance().removeListener(settingsListener);

        } else if ((type == HomeChecklistType.BLUETOOTH) || (type == HomeChecklistType.LOCATION_SERVICES)) {
            if (Device.getInstance() != null)
                Device.getInstance().removeListener(deviceListener);
        } else if (type == HomeChecklistType.TRACK_ME) {

            if (Tracker.getInstance() != null)
                Tracker.getInstance().removeListener(trackerListener);

        }
    }

    // Update
    @Override
    public void update() {

        HomeChecklistWidget.ItemViewData ivd = null;

        if (type == HomeChecklistType.TICKET) {
            ivd = createTicketItemViewData();

        } else if (type == HomeChecklistType.PARKING) {
            ivd = createParkingItemViewData();
        }

        if (type == HomeChecklistType.CREDIT_CARD) {
            ivd = createCreditCardItemViewData();

        } else if (type == HomeChecklistType.MY_INFO) {
            ivd = createMyInfoItemViewData();
        }

        if (type == HomeChecklistType.LOYALTY) {
            ivd = createLoyaltyItemViewData();

        } else if (type == HomeChecklistType.TRACK_ME) {
            ivd = createTrackMeViewData();
        }

        if (type == HomeChecklistType.BLUETOOTH) {
            ivd = createBluetoothItemViewData();

        } else if (type == HomeChecklistType.LOCATION_SERVICES) {
            ivd = createLocationServicesItemViewData();
        }

        if (ivd != null) {

            m_TitleView.setText(ivd.m_Title);

            int drawable;
            boolean checked = ivd.m_Checked;

            // A true checked value selects the "on" checkbox drawable and false the "off" one. The
            // two drawables have different resource sizes, hence the relayout that follows.
            drawable = checked ? R.drawable.checkbox_on_30 : R.drawable.checkbox_off_32;

            m_CheckedView.setImageResource(drawable);

            doLayout();
        }
    }

    // Update
    public void update(HomeChecklistWidget.ItemViewData ivd) {

        m_TitleView.setText(ivd.m_Title);

        int drawable;
        boolean checked = ivd.m_Checked;

        drawable = checked ? R.drawable.checkbox_on_30 : R.drawable.checkbox_off_32;

        m_CheckedView.setImageResource(drawable);

        doLayout();
    }

    // Listener
    private DataActivity.Listener ticketsListener = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            update();
        }
    };

    private User.Listener userListener = new User.Listener() {

        @Override
        public void onCreditCardChanged() {
            update();
        }
    };

    private Settings.Listener settingsListener = new Settings.Listener() {

        @Override
        public void onMyInfoDataStatusChanged() {
            update();
        }
    };

    private Loyalty.Listener loyaltyListener = new Loyalty.Listener() {
        @Override
        public void onLoyaltyLoginStatusChanged() {
            update();
        }
    };

    /**
     * Shared by the BLUETOOTH and LOCATION_SERVICES rows. Either event refreshes whichever of the
     * two the row shows.
     */
    private Device.Listener deviceListener = new Device.Listener() {
        @Override
        public void onBluetoothStatusChanged() {
            update();
        }

        @Override
        public void onLocationOnOffStatusChanged() {
            update();
        }
    };

    private Tracker.Listener trackerListener = new Tracker.Listener() {
        @Override
        public void onStatusChanged() {
            update();
        }
    };

    // Item View Data
    public static class ItemViewData {
        String m_Title;
        boolean m_Checked;

        public ItemViewData(String title, boolean checked) {
            m_Title = title;
            m_Checked = checked;
        }
    }

    // Checklist items
    protected static class ChecklistItem extends WidgetHelper.Item {
        ItemViewData m_DataItem;

        public ChecklistItem(ItemViewData data, JSONObject obj, double w, double h, Widget.ActionListener listener) {
            super(obj, null, w, h, listener);
            m_DataItem = data;
        }

        /**
         * The base item reports -1, while every subclass below reports 0. Those subclasses differ
         * from this class only in that value.
         */
        @Override
        public int getType() {
            return -1;
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new HomeChecklistWidget(context);
        }
    }

    protected static class TrackMeChecklistItem extends HomeChecklistWidget.ChecklistItem {

        public TrackMeChecklistItem(HomeChecklistWidget.ItemViewData data, JSONObject obj, double w, double h,
                                    Widget.ActionListener listener) {
            super(data, obj, w, h, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected static class LocationServicesChecklistItem extends HomeChecklistWidget.ChecklistItem {

        public LocationServicesChecklistItem(HomeChecklistWidget.ItemViewData data, JSONObject obj, double w, double h,
                                             Widget.ActionListener listener) {
            super(data, obj, w, h, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected static class BluetoothChecklistItem extends HomeChecklistWidget.ChecklistItem {

        public BluetoothChecklistItem(HomeChecklistWidget.ItemViewData data, JSONObject obj, double w, double h,
                                      Widget.ActionListener listener) {
            super(data, obj, w, h, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected static class FaithfulChecklistItem extends HomeChecklistWidget.ChecklistItem {

        public FaithfulChecklistItem(HomeChecklistWidget.ItemViewData data, JSONObject obj, double w, double h,
                                     Widget.ActionListener listener) {
            super(data, obj, w, h, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected static class MyInfoChecklistItem extends HomeChecklistWidget.ChecklistItem {

        public MyInfoChecklistItem(HomeChecklistWidget.ItemViewData data, JSONObject obj, double w, double h,
                                   Widget.ActionListener listener) {
            super(data, obj, w, h, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected static class CreditCardChecklistItem extends HomeChecklistWidget.ChecklistItem {

        public CreditCardChecklistItem(HomeChecklistWidget.ItemViewData data, JSONObject obj, double w, double h,
                                       Widget.ActionListener listener) {
            super(data, obj, w, h, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected static class ParkingChecklistItem extends HomeChecklistWidget.ChecklistItem {

        public ParkingChecklistItem(HomeChecklistWidget.ItemViewData data, JSONObject obj, double w, double h,
                                    Widget.ActionListener listener) {
            super(data, obj, w, h, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    protected static class TicketsChecklistItem extends HomeChecklistWidget.ChecklistItem {

        public TicketsChecklistItem(HomeChecklistWidget.ItemViewData data, JSONObject obj, double w, double h,
                                    Widget.ActionListener listener) {
            super(data, obj, w, h, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }


    /**
     * Counts VALID Game tickets for GameEvents' next event. If either singleton is missing, the
     * count stays 0. For example, 0 gives "Tickets" unchecked, 1 gives "1 Ticket" checked and 3
     * gives "3 Tickets" checked.
     */
    public static ItemViewData createTicketItemViewData() {

        String title;

        int count = 0;
        if ((Tickets.getInstance() != null) && (GameEvents.getInstance() != null)) {
            GameEvents.GameEvent curEvent = GameEvents.getInstance().getNextEvent();
            count = Tickets.getInstance()
                    .getTicketsCount(Tickets.Ticket.Type.Game, curEvent,
                            Tickets.Ticket.TicketState.VALID, true);
        }

        boolean checked;
        if (count == 0) {
            title = "Tickets";
            checked = false;
        } else {
            title = String.format("%d %s", count, (count == 1) ? "Ticket" : "Tickets");
            checked = true;
        }

        return new ItemViewData(title, checked);
    }

    /**
     * Same as the ticket factory but for Park tickets. For example, 0 gives "Parking Passes"
     * unchecked, 1 gives "1 Parking Pass" and 2 gives "2 Parking Passes", both checked.
     */
    public static ItemViewData createParkingItemViewData() {

        int count = 0;
        String title;

        if ((Tickets.getInstance() != null) && (GameEvents.getInstance() != null)) {
            GameEvents.GameEvent curEvent = GameEvents.getInstance().getNextEvent();
            count = Tickets.getInstance().getTicketsCount(Tickets.Ticket.Type.Park, curEvent,
                    Tickets.Ticket.TicketState.VALID, true);
        }

        boolean checked;
        if (count == 0) {
            title = "Parking Passes";
            checked = false;
        } else {
            title = String.format("%d Parking %s", count, (count == 1) ? "Pass" : "Passes");
            checked = true;
        }

        return new HomeChecklistWidget.ItemViewData(title, checked);
    }

    /**
     * Checked exactly when a credit card is present. A missing User singleton counts as no card.
     */
    public static HomeChecklistWidget.ItemViewData createCreditCardItemViewData() {

        User.CreditCard card = (User.getInstance() != null) ? User.getInstance().getCreditCard() : null;

        String title = "Payment Method";

        boolean checkedValue = (card != null);

        return new HomeChecklistWidget.ItemViewData(title, checkedValue);
    }

    public static HomeChecklistWidget.ItemViewData createMyInfoItemViewData() {

        // Settings.getInstance() is dereferenced without a check, so the Settings singleton must
        // exist before this runs.
        boolean checkedValue = Settings.getInstance().isMyInfoFilled();
        String title = "My Information";

        // The two build targets tested here show a different label. The checked state is
        // unaffected.
        if ((BuildConfig.APP_TARGET == App.AppTarget.DISNEY) || (BuildConfig.APP_TARGET == App.AppTarget.DEMO)) {
            title = "Update Billing Information";
        }

        return new HomeChecklistWidget.ItemViewData(title, checkedValue);
    }

    public static HomeChecklistWidget.ItemViewData createLoyaltyItemViewData() {

        // Short-circuits to false when the Loyalty singleton is missing, and the title switches
        // between the connected and not-connected wording.
        boolean checkedValue = (Loyalty.getInstance() != null) && Loyalty.getInstance().isLoggedIn();
        String title;

        if (checkedValue) {
            title = "Connected to Faithful 49";
        } else {
            title = "Connect to Faithful 49";
        }

        return new HomeChecklistWidget.ItemViewData(title, checkedValue);
    }

    public static HomeChecklistWidget.ItemViewData createTrackMeViewData() {

        // The Tracker singleton must exist, because it is dereferenced without a null check.
        boolean checkedValue = Tracker.getInstance().isOn();
        String title = "Track Me";

        return new HomeChecklistWidget.ItemViewData(title, checkedValue);
    }

    public static HomeChecklistWidget.ItemViewData createBluetoothItemViewData() {

        // Checked only if the radio is on. When the main activity exists it must also report BLE
        // support. Without that activity, the radio state alone decides.
        boolean checkedValue = Device.Bluetooth.isBluetoothOn();

        if (checkedValue) {
            if (MainActivity.getInstance() != null) {
                checkedValue = MainActivity.getInstance().isBLESupported();
            }
        }

        String title = "Bluetooth LE";

        return new HomeChecklistWidget.ItemViewData(title, checkedValue);
    }

    public static HomeChecklistWidget.ItemViewData createLocationServicesItemViewData() {

        boolean checkedValue = Device.Location.isLocationServicesOn();
        String title = "Location Services";

        return new HomeChecklistWidget.ItemViewData(title, checkedValue);
    }

    /**
     * Each constant carries the key used to match configuration strings. "unknown" maps to
     * UNKNOWN.
     */
    public enum HomeChecklistType {
        UNKNOWN("unknown"),

        TICKET("home_checklist_tickets"),
        PARKING("home_checklist_parking"),
        CREDIT_CARD("home_checklist_creditcard"),
        MY_INFO("home_checklist_myinfo"),
        LOYALTY("home_checklist_faithful49"),
        TRACK_ME("home_checklist_track_me"),
        BLUETOOTH("home_checklist_bluetooth"),
        LOCATION_SERVICES("home_checklist_location_services");

        private final String name;

        private HomeChecklistType(String name) {
            this.name = name;
        }

        /**
         * Matches case-insensitively against the keys, so "HOME_CHECKLIST_TICKETS" yields TICKET.
         * Null or unmatched input returns null, not UNKNOWN.
         */
        public static HomeChecklistType fromString(String s) {

            HomeChecklistType value = null;
            if (s != null) {
                for (HomeChecklistType v : values()) {
                    if (s.equalsIgnoreCase(v.name)) {
                        value = v;
                        break;
                    }
                }
            }

            return value;
        }
    }
}
