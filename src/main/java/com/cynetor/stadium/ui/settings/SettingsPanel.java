/*
 * Shows a scrollable settings screen under a header bar: read-only labels for the app version,
 * environment name, user UUID, device UUID and user token, a GameDay status dropdown, a test-data
 * checkbox and a Widget2 demo view. The status dropdown both reads and writes the status held by
 * the EventActivity singleton. activate() pulls the current status into the dropdown each time the
 * panel is shown, and picking an item pushes it back. doLayout(w, h) stacks the header bar over
 * the scroll view, and the scroll view's vertical LinearLayout holds every row in the order the
 * constructor adds them.
 */
package com.cynetor.stadium.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.EventActivity;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.ui.controls.ComboBoxControl;
import com.cynetor.vncore.ui.controls.widgets2.Widget2;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Device;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class SettingsPanel extends ContentPanel
{
    /**
     * Gutters are in ddp units and are turned into pixels through Screen.ddpX/ddpY only at layout
     * time, so the same constants work on any screen density.
     */
    protected static final int m_OuterGutterX = 10; // ddp
    protected static final int m_OuterGutterY = 10; // ddp
    protected static final int m_MenuButtonSize = 50; // ddp

    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;

    protected TextView m_verLabel;
    protected TextView m_envLabel;
    protected TextView m_envVLabel;
    protected TextView m_userLabel;
    protected TextView m_userVLabel;
    protected TextView m_deviceLabel;
    protected TextView m_deviceVLabel;
    protected TextView m_tokenLabel;
    protected TextView m_tokenVLabel;

    protected TextView m_gameDayStatusLabel;
    protected ComboBoxControl m_gameDayStatusCombo;

    /**
     * The selection is applied in three steps: mark the item in the combo, store its integer
     * status in EventActivity, then lay the panel out again so the new row content is measured.
     */
    protected ComboBoxControl.Dropdown.Listener m_GameDayStatusListener = new ComboBoxControl.Dropdown.Listener()
    {
        public void onItemSelected(final ComboBoxControl control, final ComboBoxControl.Dropdown.Item item)
        {
            m_gameDayStatusCombo.setSelectedItem(item);
            EventActivity.getInstance().setEventStatus(item.intData());
            doLayout();
        }
    };

    /**
     * All child views are created here once; later code only lays them out or refreshes the status
     * selection, so a new row must be added here and in the desired order.
     */
    public SettingsPanel(final Context context)
    {
        super(context);

        m_HeaderBar = ContentPanel.HeaderBar.create(this, "Settings");

        // The LinearLayout sits inside the ScrollView so rows taller than the screen can scroll;
        // doLayout positions both views by hand.
        m_ContentScrollView = new ScrollView(getContext());

        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(10), Screen.ddpY(10), Screen.ddpX(10), Screen.ddpY(10));
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);

        m_ContentScrollView.addView(m_ContentLayoutView);

        addView(m_ContentScrollView);

        // An empty or missing version resource shows as "Dev" rather than a bare "Version: "
        // label.
        String ver = getContext().getResources().getString(R.string.app_version);
        if ((ver == null) || (ver.length() == 0))
        {
            ver = "Dev";
        }

        m_verLabel = Utils.Label.create(m_ContentLayoutView, "Version: " + ver, 20, Color.BLACK, Font.Style.Regular, true);

        m_envLabel = Utils.Label.create(m_ContentLayoutView, "Environment:", 20, Color.BLACK, Font.Style.Regular, true);
        // Each value label falls back to "" when the source returns null, so no label is created
        // with null text.
        m_envVLabel = Utils.Label.create(m_ContentLayoutView, (Environments.getInstance().getEnvironment().getName() != null)?Environments.getInstance().getEnvironment().getName():"",20, Color.BLACK, Font.Style.Regular, true);

        m_userLabel = Utils.Label.create(m_ContentLayoutView, "User:", 20, Color.BLACK, Font.Style.Regular, true);
        m_userVLabel = Utils.Label.create(m_ContentLayoutView,(User.getInstance().getUserUUID()) != null? User.getInstance().getUserUUID():"", 20, Color.BLACK, Font.Style.Regular, true);

        m_deviceLabel = Utils.Label.create(m_ContentLayoutView, "Device:", 20, Color.BLACK, Font.Style.Regular, true);
        m_deviceVLabel = Utils.Label.create(m_ContentLayoutView, (Device.getDeviceUUID() != null)? Device.getDeviceUUID():"", 20, Color.BLACK, Font.Style.Regular, true);

        m_tokenLabel = Utils.Label.create(m_ContentLayoutView, "Token:", 20, Color.BLACK, Font.Style.Regular, true);
        m_tokenVLabel = Utils.Label.create(m_ContentLayoutView, (User.getInstance().getUserToken() != null)? User.getInstance().getUserToken():"", 20, Color.BLACK, Font.Style.Regular, true);

        // The items are built before the combo exists; the initial selection is set later in
        // activate(), not here.
        m_gameDayStatusLabel = Utils.Label.create(m_ContentLayoutView, "GameDay Status:", 20, Color.BLACK, Font.Style.Regular);
        ComboBoxControl.Dropdown.Items items = getGameDayStatusItems();
        m_gameDayStatusCombo = ComboBoxControl.create(m_ContentLayoutView, items, m_GameDayStatusListener);

        // The checkbox writes straight to the Settings singleton on every click, so no save step
        // exists for this option.
        CheckBox testDataChb = new CheckBox(context);
        testDataChb.setText("Use Test In App data");
        testDataChb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = testDataChb.isChecked();
                Settings.getInstance().setUsingTestData(isChecked);
            }
        });
        // Setting the initial state after the listener is attached does not fire it, because a
        // click listener reacts only to clicks, not to setChecked.
        testDataChb.setChecked(Settings.getInstance().isUsingTestData());
        m_ContentLayoutView.addView(testDataChb);

        TestView testView = new TestView(getContext());
        m_ContentLayoutView.addView(testView);
    }

    /**
     * Runs each time the panel is shown and re-reads the status, so a change made elsewhere in
     * EventActivity appears in the dropdown.
     */
    public void activate()
    {
        super.activate();

        final int status = EventActivity.getInstance().getStatus();
        m_gameDayStatusCombo.setSelectedItem(m_gameDayStatusCombo.getItems().find(status));

        doLayout();
    }

    public void deactivate()
    {
        super.deactivate();
    }

    /**
     * Header bar first, then the scroll view inset by the gutters on all sides. Example: w=1080,
     * h=1920, header 150 px, 10 ddp = 30 px; header fills 0..150, and the scroll view spans x
     * 30..1050 and y 180..1890. Math.max keeps sizes at 0 rather than negative when the panel is
     * smaller than the header plus gutters.
     */
    protected void doLayout(final int w, final int h)
    {
        int x = 0;
        int y = 0;
        int nW = w;
        int nH = h;

        final int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);

        m_HeaderBar.layout(x, y, x + nW, y + headerBarHeight);
        y += headerBarHeight;
        nH = Math.max(nH - headerBarHeight, 0);

        x += Screen.ddpX(m_OuterGutterX);
        nW = Math.max(nW - 2 * Screen.ddpX(m_OuterGutterX), 0);
        y += Screen.ddpY(m_OuterGutterY);
        nH = Math.max(nH - 2 * Screen.ddpY(m_OuterGutterY), 0);

        m_ContentScrollView.layout(x, y, x + nW, y + nH);

        // The content is measured at the exact scroll-view width but unbounded height, so its
        // height is the sum of its rows and can exceed nH, which is what lets the ScrollView
        // scroll.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(nW, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        // Coordinates are relative to the ScrollView, so the content starts at its origin.
        m_ContentLayoutView.layout(0, 0, nW, m_ContentLayoutView.getMeasuredHeight());
    }


    /**
     * Returns fifteen items, five phases times three locations (Unknown, Parking, Stadium), each
     * carrying its EventActivity.Status integer that the listener and activate() use to match and
     * store status.
     */
    protected ComboBoxControl.Dropdown.Items getGameDayStatusItems()
    {
        final Game.GameSummary summary = Game.getInstance().getSummary();
        final int eventStarted = (summary != null) ? summary.getQuarter() : 0;

        return new ComboBoxControl.Dropdown.Items
                (
                        new ComboBoxControl.Dropdown.Item("BeforeEvent / Unknown", Integer.valueOf(EventActivity.Status.BeforeEventUnknown)),
                        new ComboBoxControl.Dropdown.Item("BeforeEvent / Parking", Integer.valueOf(EventActivity.Status.BeforeEventParking)),
                        new ComboBoxControl.Dropdown.Item("BeforeEvent / Stadium", Integer.valueOf(EventActivity.Status.BeforeEventStadium)),

                        new ComboBoxControl.Dropdown.Item("PreEvent / Unknown", Integer.valueOf(EventActivity.Status.PreEventUnknown)),
                        new ComboBoxControl.Dropdown.Item("PreEvent / Parking", Integer.valueOf(EventActivity.Status.PreEventParking)),
                        new ComboBoxControl.Dropdown.Item("PreEvent / Stadium", Integer.valueOf(EventActivity.Status.PreEventStadium)),

                        new ComboBoxControl.Dropdown.Item("Event / Unknown", Integer.valueOf(EventActivity.Status.EventUnknown)),
                        new ComboBoxControl.Dropdown.Item("Event / Parking", Integer.valueOf(EventActivity.Status.EventParking)),
                        new ComboBoxControl.Dropdown.Item("Event / Stadium", Integer.valueOf(EventActivity.Status.EventStadium)),

                        new ComboBoxControl.Dropdown.Item("Intermission / Unknown", Integer.valueOf(EventActivity.Status.IntermissionUnknown)),
                        new ComboBoxControl.Dropdown.Item("Intermission / Parking", Integer.valueOf(EventActivity.Status.IntermissionParking)),
                        new ComboBoxControl.Dropdown.Item("Intermission / Stadium", Integer.valueOf(EventActivity.Status.IntermissionStadium)),

                        new ComboBoxControl.Dropdown.Item("PostEvent / Unknown", Integer.valueOf(EventActivity.Status.PostEventUnknown)),
                        new ComboBoxControl.Dropdown.Item("PostEvent / Parking", Integer.valueOf(EventActivity.Status.PostEventParking)),
                        new ComboBoxControl.Dropdown.Item("PostEvent / Stadium", Integer.valueOf(EventActivity.Status.PostEventStadium))
                );
    }

    /**
     * Green test view hosting a three-level Widget2 tree: a blue root, a magenta child, and under
     * it a white and a red grandchild, each built from size, position, padding and rounding
     * values.
     */
    private class TestView extends BaseView {

        Widget2 widget;

        /**
         * Each section reuses the same local variables; every Widget2 is constructed before the
         * variables are overwritten for the next one.
         */
        public TestView(Context context) {
            super(context);
            this.setBackgroundColor(Color.GREEN);


            //ROOT Widget
            Widget2.SizeValue sw = new Widget2.SizeValue(Widget2.SizeType.PARENT_RATIO, 1.0);
            Widget2.SizeValue sh = new Widget2.SizeValue(Widget2.SizeType.PARENT_RATIO, 0.5);
            Widget2.Size wz = new Widget2.Size(sw, sh);

            Widget2.PositionValue pix = new Widget2.PositionValue(Widget2.PositionType.NONE, 0.0, Widget2.PositionAlignment.NONE);
            Widget2.PositionValue piy = new Widget2.PositionValue(Widget2.PositionType.NONE, 0.0, Widget2.PositionAlignment.NONE);
            Widget2.Position wpi = new Widget2.Position(pix,piy);

            Widget2.PaddingValue pl = new Widget2.PaddingValue(Widget2.PaddingType.FIXED, 15.0);
            Widget2.PaddingValue pt = new Widget2.PaddingValue(Widget2.PaddingType.FIXED, 15.0);
            Widget2.PaddingValue pr = new Widget2.PaddingValue(Widget2.PaddingType.FIXED, 15.0);
            Widget2.PaddingValue pb = new Widget2.PaddingValue(Widget2.PaddingType.FIXED, 15.0);
            Widget2.Padding wp = new Widget2.Padding(pl,pt,pr,pb);

            Widget2.Rounding r = new Widget2.Rounding(Drawables.Rounding.TOP, 5);
            widget = new Widget2(getContext(), wz, wpi, wp, Color.BLUE, r, Widget2.Visibility.VISIBLE);
            addView(widget);

            //CHILD Widget
            sw = new Widget2.SizeValue(Widget2.SizeType.PARENT_RATIO, 0.75);
            sh = new Widget2.SizeValue(Widget2.SizeType.PARENT_RATIO, 0.5);
            wz = new Widget2.Size(sw, sh);

            pix = new Widget2.PositionValue(Widget2.PositionType.NONE, 0.0, Widget2.PositionAlignment.LEFT);
            piy = new Widget2.PositionValue(Widget2.PositionType.NONE, 0.0, Widget2.PositionAlignment.BOTTOM);
            wpi = new Widget2.Position(pix,piy);

            pl = new Widget2.PaddingValue(Widget2.PaddingType.FIXED, 15.0);
            pt = new Widget2.PaddingValue(Widget2.PaddingType.FIXED, 15.0);
            pr = new Widget2.PaddingValue(Widget2.PaddingType.FIXED, 15.0);
            pb = new Widget2.PaddingValue(Widget2.PaddingType.FIXED, 15.0);
            wp = new Widget2.Padding(pl,pt,pr,pb);

            r = new Widget2.Rounding(Drawables.Rounding.ALL, 5);
            Widget2 child1 = new Widget2(getContext(), wz, wpi, wp, Color.MAGENTA, r, Widget2.Visibility.VISIBLE);
            // Children are attached through addWidget on their parent Widget2; only the root is
            // added as an Android child view of TestView.
            widget.addWidget(child1);


            //CHILD of CHILD Widget
            sw = new Widget2.SizeValue(Widget2.SizeType.ASPECT_RATIO, 1.0);
            sh = new Widget2.SizeValue(Widget2.SizeType.PARENT_RATIO, 1.0);
            wz = new Widget2.Size(sw, sh);

            pix = new Widget2.PositionValue(Widget2.PositionType.FIXED, 0.0, Widget2.PositionAlignment.NONE);
            piy = new Widget2.PositionValue(Widget2.PositionType.FIXED, 0.0, Widget2.PositionAlignment.NONE);
            wpi = new Widget2.Position(pix,piy);

            pl = new Widget2.PaddingValue(Widget2.PaddingType.NONE, 0.0);
            pt = new Widget2.PaddingValue(Widget2.PaddingType.NONE, 0.0);
            pr = new Widget2.PaddingValue(Widget2.PaddingType.NONE, 0.0);
            pb = new Widget2.PaddingValue(Widget2.PaddingType.NONE, 0.0);
            wp = new Widget2.Padding(pl,pt,pr,pb);

            r = new Widget2.Rounding(Drawables.Rounding.BOTTOM_LEFT, 5);
            Widget2 child2 = new Widget2(getContext(), wz, wpi, wp, Color.WHITE, r, Widget2.Visibility.VISIBLE);
            child1.addWidget(child2);


            //second CHILD of CHILD Widget

            sw = new Widget2.SizeValue(Widget2.SizeType.FIXED, 70);
            sh = new Widget2.SizeValue(Widget2.SizeType.PARENT_RATIO, 1.0);
            wz = new Widget2.Size(sw, sh);

            pix = new Widget2.PositionValue(Widget2.PositionType.NONE, 0.0, Widget2.PositionAlignment.CENTER);
            piy = new Widget2.PositionValue(Widget2.PositionType.NONE, 0.0, Widget2.PositionAlignment.CENTER);
            wpi = new Widget2.Position(pix,piy);

            pl = new Widget2.PaddingValue(Widget2.PaddingType.NONE, 0.0);
            pt = new Widget2.PaddingValue(Widget2.PaddingType.NONE, 0.0);
            pr = new Widget2.PaddingValue(Widget2.PaddingType.NONE, 0.0);
            pb = new Widget2.PaddingValue(Widget2.PaddingType.NONE, 0.0);
            wp = new Widget2.Padding(pl,pt,pr,pb);

            r = new Widget2.Rounding(Drawables.Rounding.NONE, 0);
            Widget2 child3 = new Widget2(getContext(), wz, wpi, wp, Color.RED, r, Widget2.Visibility.VISIBLE);
            child1.addWidget(child3);

        }

        /**
         * Takes whatever width the parent offers but always reports a fixed 400 px height, so the
         * view keeps a set size inside the vertical list.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = 400;
            setMeasuredDimension(w, h);
        }

        /**
         * The root widget is measured to exactly the size TestView was given and placed at its
         * top-left corner.
         */
        @Override
        protected void doLayout(int w, int h) {
            widget.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            int wWidth = widget.getMeasuredWidth();
            int wHeight = widget.getMeasuredHeight();
            widget.layout(0, 0, wWidth, wHeight);
        }
    }
}
