/*
 * Shows destinations from the shared navigation data as a scrolling list under a header bar,
 * grouped under category headings. When the panel is activated it registers a listener on the
 * Navigation.Data singleton and calls update. update starts a load when the status is Unknown,
 * then shows a spinner while loading, an error label on failure, or the list on success.
 * fillContentList turns the filtered destinations into spacing, heading and location rows, and the
 * two nested row views draw those rows. deactivate removes the listener, so activate and
 * deactivate are meant to be called in pairs.
 */
package com.cynetor.vnexplore.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExploreParkingAndTransitPanel extends ContentPanel implements View.OnClickListener
{
    // List control
    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;

    // List items
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);

    // Controls
    protected ProgressBar m_ProgressBar;
    protected TextView m_StatusTextView;

    // Modes
    protected boolean m_ParkingLotsMode = false;

    // Listners
    protected DataActivity.Listener m_NavigationDataListner = new DataActivity.Listener()
    {
        @Override
        public void onStatusChanged()
        {
            update();
        }
    };

    /**
     * Uses the combined parking-and-transit title.
     */
    public ExploreParkingAndTransitPanel(Context context)
    {
        super(context);
        m_ParkingLotsMode = false;
        // create must come after the mode flag is set because the header title depends on it.
        create();
    }

    public ExploreParkingAndTransitPanel(Context context, boolean parkingLotsMode)
    {
        super(context);
        m_ParkingLotsMode = parkingLotsMode;
        create();
    }

    protected void create()
    {
        // Header
        if (m_ParkingLotsMode == true)
        {
            m_HeaderBar = ContentPanel.HeaderBar.create(this, "Parking Lots");
        }
        else
        {
            m_HeaderBar = ContentPanel.HeaderBar.create(this, "Parking and Transit");
        }

        // ListView adapter
        m_ListAdaptor = new ListViewAdapter(getContext(), 5);

        // List view
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        // Zero dividers because the list inserts its own spacing rows between entries.
        m_ListView.setDividerHeight(0);
        addView(m_ListView);

        // Progress
        m_ProgressBar = Utils.Progress.create(this, View.GONE);

        // Status text view
        m_StatusTextView = Utils.Label.create(this, "", 25, 0xFF191919, Font.Style.Bold, Gravity.CENTER, true);
    }

    @Override
    protected void doLayout(int w, int h)
    {
        int x = 0;
        int y = 0;

        // Header bar
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        // Clamped at zero so a panel shorter than the header does not produce a negative content
        // height.
        h = Math.max(h - headerBarHeight, 0);

        m_ListView.measure(
              MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        // The list fills the whole area below the header, whatever height it measured.
        m_ListView.layout(x, y, x + w, y + h);

        {
            // Progress bar is const size but centered
            m_ProgressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            // The spinner is drawn at twice its measured size and centred in the content area. For
            // example, a 48x48 measure in a 1080-wide area gives 96x96 at lx = (1080 - 96) / 2 =
            // 492.
            int lw = m_ProgressBar.getMeasuredWidth() * 2;
            int lh = m_ProgressBar.getMeasuredHeight() * 2;
            int lx = x + (w - lw) / 2;
            int ly = y + (h - lh) / 2;
            m_ProgressBar.layout(lx, ly, lx + lw, ly + lh);
        }

        {
            // Status text
            m_StatusTextView.measure(
                MeasureSpec.makeMeasureSpec(w * 4 / 5, MeasureSpec.AT_MOST),
                MeasureSpec.UNSPECIFIED);
            int lw = m_StatusTextView.getMeasuredWidth();
            int lh = m_StatusTextView.getMeasuredHeight();
            int lx = x + (w - lw) / 2;
            int ly = y + (h - lh) / 2;
            m_StatusTextView.layout(lx, ly, lx + lw, ly + lh);
        }
    }

    @Override
    public void activate()
    {
        super.activate();
        // Listener is added before the first update so a status change after this point is not
        // missed.
        Navigation.Data.getInstance().addListener(m_NavigationDataListner);
        // Refreshes at once, since the shared status may have changed while the panel was
        // inactive.
        update();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        // Without this the singleton would keep calling update on a panel that is no longer shown.
        Navigation.Data.getInstance().removeListener(m_NavigationDataListner);
    }

    protected void update()
    {
        String message = null;
        boolean spinner = false;
        boolean list = false;

        // Kick off load if nesessary
        if (Navigation.Data.getInstance().getStatus() == DataActivity.Status.Unknown)
        {
            Navigation.Data.getInstance().load();
        }

        // Determine visability of controls
        if (Navigation.Data.getInstance().getStatus() == DataActivity.Status.Loading)
        {
            spinner = true;
        }
        else if (Navigation.Data.getInstance().getStatus() == DataActivity.Status.Failed)
        {
            message = "Sorry, unable to connect to stadium server. Please check your connection.";
        }
        else if (Navigation.Data.getInstance().getStatus() == DataActivity.Status.Succeeded)
        {
            list = true;
            // The rows are rebuilt on every update that sees Succeeded, including repeated
            // notifications.
            fillContentList();
        }

        // Update controls
        m_ListView.setVisibility(list ? View.VISIBLE: View.GONE);
        m_StatusTextView.setText(message);
        // When not failed the message is null, so the label is emptied and hidden.
        m_StatusTextView.setVisibility(message != null ? View.VISIBLE : View.GONE);
        m_ProgressBar.setVisibility(spinner ? View.VISIBLE : View.GONE);

        doLayout();
    }

    protected void fillContentList()
    {
        // Cleared first so repeated calls do not append duplicate rows.
        m_ContentList.clear();

        // Extract parking destinations
        Navigation.StadiumData data = Navigation.Data.getInstance().getStadiumData();
        // Insertion order is kept, so categories appear in the order their first destination
        // appears in the data.
        LinkedHashMap<String, Navigation.Destinations> categoryMap = new LinkedHashMap<String, Navigation.Destinations>();
        // Collects matching destinations that have no category.
        Navigation.Destinations destinations = new Navigation.Destinations();
        if (data != null && data.getDestinations() != null)
        {
            for (Navigation.Destination destination : data.getDestinations())
            {
                // Only destinations for which hasTravelMode(1) is true are listed; all others are
                // skipped.
                if (destination.hasTravelMode(1))
                {
                    String category = destination.getCategory();
                    if (category != null)
                    {
                        // Example: A in "North", B with no category, C in "South", D in "North"
                        // gives North:[A, D], South:[C] and uncategorised [B].
                        Navigation.Destinations list = categoryMap.get(category);
                        if (list == null)
                        {
                            list = new Navigation.Destinations();
                            categoryMap.put(category, list);
                        }
                        list.add(destination);
                    }
                    else
                    {
                        destinations.add(destination);
                    }
                }
            }
        }

        // Add parking by category
        if (categoryMap.size() > 0)
        {
            for (Map.Entry<String, Navigation.Destinations> entry : categoryMap.entrySet())
            {
                // Each group adds a 10-unit spacer and a heading, then a 5-unit spacer before each
                // location. The example above yields spacer, North, spacer, A, spacer, D, spacer,
                // South, spacer, C.
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(10));
                m_ContentList.add(new HeadingListItemView.Item(entry.getKey()));
                for (Navigation.Destination destination : entry.getValue())
                {
                    m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
                    m_ContentList.add(new LocationListItemView.Item(destination));
                }
            }
        }

        // Add parking without category
        if (destinations.size() > 0)
        {
            // The "More" heading appears only when categorised groups exist; otherwise the
            // uncategorised rows are listed with no heading at all.
            if (categoryMap.size() > 0)
            {
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(10));
                m_ContentList.add(new HeadingListItemView.Item("More"));
            }
            for (Navigation.Destination destination : destinations)
            {
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
                m_ContentList.add(new LocationListItemView.Item(destination));
            }
        }

        m_ListAdaptor.Update(m_ContentList);
        // Lays out again at the current size now that the adapter holds the new rows.
        doLayout(getWidth(), getHeight());
    }

    @Override
    public void onClick(View v)
    {
        // Extract destination
        LocationListItemView locationView = null;
        // Only a LocationListItemView whose tag is a Navigation.Destination yields a destination;
        // any other click leaves it null and does nothing.
        if (v instanceof LocationListItemView)
        {
            locationView = (LocationListItemView) v;
        }
        Navigation.Destination destination = null;
        if (locationView != null && locationView.getTag() instanceof Navigation.Destination)
        {
            destination = (Navigation.Destination) locationView.getTag();
        }

        if (destination != null)
        {
            destination.getName();
        }
    }

    /**
     * Heading row: a single title line inset by the outer gutter on both sides.
     */
    public static class HeadingListItemView extends ListViewAdapter.ListItemView
    {
        protected int m_OuterGutterX = 25;
        protected TextView m_TitleView;

        public HeadingListItemView(Context context, View.OnClickListener listner)
        {
            super(context, listner);
            m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919,Font.Style.Regular);
        }

        @Override
        protected void onMeasure(int specWidth, int specHeight)
        {
            // The row takes the full width from the spec, and its height is exactly the title's
            // height, with no vertical padding.
            int w = MeasureSpec.getSize(specWidth);
            int h = 0;
            int outXGutter = Screen.ddpX(m_OuterGutterX);

            // Title
            int titleWidth = Math.max(w - 2 * outXGutter, 0);
            m_TitleView.measure(
                    MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);
            h = m_TitleView.getMeasuredHeight();

            // Finish
            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            int x = 0;
            int y = 0;
            int outXGutter = Screen.ddpX(m_OuterGutterX);

            // Title
            x += outXGutter;
            w = Math.max(w - 2 * outXGutter, 0);
            m_TitleView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);
            int th = m_TitleView.getMeasuredHeight();
            int tx = x;
            // Title is centred vertically and given the full inset width, not only its measured
            // width.
            int ty = y + (h - th) / 2;
            m_TitleView.layout(tx, ty, tx + w, ty + th);
        }

        // ListViewAdapter.ListItemView methods
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            // The cast assumes the adapter passes this row's own Item type.
            Item dataItem = (Item)data;
            m_TitleView.setText(dataItem.m_Title);
        }

        private static class Item extends ListViewAdapter.BaseDataType
        {
            private String m_Title;

            public Item(String title)
            {
                m_Title = title;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner)
            {
                return new HeadingListItemView(context, listner);
            }

            @Override
            public int getType()
            {
                // Returns 2, an id distinct from the 3 used by the location row item.
                return 2;
            }
        }
    }


    /**
     * Location row: a white rounded panel holding a grey circular icon on the left, a bold title
     * above the middle line, a pin icon with the description below it, and an arrow at the right.
     */
    public static class LocationListItemView extends ListViewAdapter.ListItemView
    {
        protected int m_BackPanelRadius = 5;
        protected RoundedRectControl m_BackPanel;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected int m_OuterGutterY = 10;
        protected int m_InnerGutterY = 0;
        protected View m_IconView;
        protected TextView m_TitleView;
        protected ImageView m_PinIconView;
        protected TextView m_DescriptionView;
        protected float m_PinIconHeightRatio;
        protected ImageView m_ArrowView;

        public LocationListItemView(Context context, View.OnClickListener listner)
        {
            super(context);

            // Back panel
            m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, 0xFFFFFFFF);

            // Icon
            android.graphics.drawable.ShapeDrawable ball = new android.graphics.drawable.ShapeDrawable(new android.graphics.drawable.shapes.OvalShape());
            ball.getPaint().setColor(0xFFD5D5D5);
            m_IconView = Utils.Layer.create(this, ball);

            // Labels
            m_TitleView = Utils.Label.create(this, "", 20, 0xFF191919, Font.Style.Bold);
            m_PinIconView = Utils.Icon.create(this, R.drawable.map_pin_icon_d6d6d6);
            m_DescriptionView = Utils.Label.create(this, "", 16, 0xFF191919, Font.Style.Regular);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);

            // Listner
            setOnClickListener(listner);
        }

        @Override
        protected void onMeasure(int specWidth, int specHeight)
        {
            int w = MeasureSpec.getSize(specWidth);
            int h = 0;
            int outYGutter = Screen.ddpY(m_OuterGutterX);
            int inYGutter = Screen.ddpY(m_InnerGutterY);

            // Vertical
            m_TitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int titleHeight = m_TitleView.getMeasuredHeight();
            m_DescriptionView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int descriptionHeight = m_DescriptionView.getMeasuredHeight();
            // Height is twice the taller of title and description plus two outer gutters and the
            // inner gap. For example, title 30 and description 24 with a 20 px gutter give 30 + 20
            // + 0 + 30 + 20 = 100.
            h = Math.max(titleHeight,descriptionHeight) + outYGutter + inYGutter + Math.max(titleHeight,descriptionHeight) + outYGutter;

            // Icon
            android.graphics.Rect iconBounds = m_IconView.getBackground().getBounds();
            // The icon diameter is half the row height (50 for h = 100), and the bounds are reset
            // only when that height changes.
            if (iconBounds == null || iconBounds.height() != h / 2)
            {
                m_IconView.getBackground().setBounds(0, 0, h/2, h/2);
            }

            // Finish
            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            int x = 0;
            int y = 0;
            int outXGutter = Screen.ddpX(m_OuterGutterX);
            int inXGutter = Screen.ddpX(m_InnerGutterX);
            int outYGutter = Screen.ddpY(m_OuterGutterY);
            int inYGutter = 0;

            // Back panel
            w = Math.max(w - outXGutter * 2, 0);
            x += outXGutter;
            // The back panel covers the full row height, inset only horizontally.
            m_BackPanel.layout(x, y, x + w, y + h);
            x += inXGutter;
            y += outYGutter;
            // Content area is shrunk by the outer vertical gutter at the top and bottom.
            h = Math.max(h - outYGutter * 2, 0);

            // Icon
            android.graphics.Rect iconBounds = m_IconView.getBackground().getBounds();
            // Icon size comes from the bounds set in onMeasure, so onMeasure must run before
            // layout.
            int iw = (iconBounds != null ? iconBounds.width() : 0);
            int ih = (iconBounds != null ? iconBounds.height() : 0);
            int ix = x;
            int iy = y + (h - ih) / 2;
            m_IconView.layout(ix, iy, ix + iw, iy + ih);
            if (iw > 0)
            {
                x += iw;
                // Subtracts the icon plus two inner gutters: the left one already added to x, and
                // one kept free at the panel's right edge.
                w = Math.max(w - iw - inXGutter * 2, 0);
            }

            // Arrow
            m_ArrowView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int lw = m_ArrowView.getMeasuredWidth();
            int lh = m_ArrowView.getMeasuredHeight();
            // The arrow is right-aligned in the remaining area. Afterwards the text region starts
            // one inner gutter right of the icon and ends at the arrow's left edge.
            int lx = x + w - lw;
            int ly = y + (h - lh) / 2;
            m_ArrowView.layout(lx, ly, lx + lw, ly + lh);
            w = Math.max(w - lw - inXGutter, 0);
            x += inXGutter;

            // Title
            m_TitleView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);
            {
                int tw = m_TitleView.getMeasuredWidth();
                int th = m_TitleView.getMeasuredHeight();
                int tx = x;
                // Positioned so the title's bottom sits half the inner gap above the vertical
                // middle of the content area.
                int ty = y + (h - inYGutter) / 2 - th;
                m_TitleView.layout(tx, ty, tx + tw, ty + th);
            }

            // Description and pin icon
            m_DescriptionView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            Drawable pinIconDrawable = m_PinIconView.getDrawable();
            float pinToFontRatio = 0;
            if (pinIconDrawable != null && pinIconDrawable.getIntrinsicHeight() > 0)
            {
                // This is the pin's width-to-height aspect ratio, and it stays 0 when there is no
                // drawable, which makes the pin zero-wide. For example, a 12x18 pin gives 0.667.
                pinToFontRatio = (float)pinIconDrawable.getIntrinsicWidth() / pinIconDrawable.getIntrinsicHeight();
            }
            {
                int ph = m_DescriptionView.getMeasuredHeight();
                // The pin matches the description's line height; a 24 px line with ratio 0.667
                // gives pw = 16.
                int pw = Math.round(ph * pinToFontRatio);
                int px = x;
                int py = y + (h + inYGutter) / 2;
                m_PinIconView.measure(
                        MeasureSpec.makeMeasureSpec(pw, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(ph, MeasureSpec.EXACTLY));
                m_PinIconView.layout(px, py, px + pw, py + ph);
                // Text moves right by 4/3 of the pin width, leaving a third of it as a gap (16
                // becomes 21).
                x += pw * 4 / 3;
                w = Math.max(w - pw * 4 / 3, 0);
            }
            {
                m_DescriptionView.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                        MeasureSpec.UNSPECIFIED);
                int dw = m_DescriptionView.getMeasuredWidth();
                int dh = m_DescriptionView.getMeasuredHeight();
                int dx = x;
                // Description and pin both start half the inner gap below the vertical middle,
                // mirroring the title above it.
                int dy = y + (h + inYGutter) / 2;
                m_DescriptionView.layout(dx, dy, dx + dw, dy + dh);
            }
        }

        // ListViewAdapter.ListItemView methods
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            Item dataItem = (Item)data;
            Navigation.Location location = dataItem.m_Location;
            // A null location leaves the previous texts and tag unchanged.
            if (location != null)
            {
                m_TitleView.setText(location.getName());
                m_DescriptionView.setText(location.getDescription());
                // The tag is what onClick reads back to find the clicked entry.
                setTag(location);
            }
        }

        private static class Item extends ListViewAdapter.BaseDataType
        {
            private Navigation.Location m_Location;

            /**
             * fillContentList passes Navigation.Destination objects here, stored as their
             * Navigation.Location type.
             */
            public Item(Navigation.Location location)
            {
                m_Location = location;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner)
            {
                return new LocationListItemView(context, listner);
            }

            @Override
            public int getType()
            {
                // Returns 3, distinct from the heading row's 2.
                return 3;
            }
        }
    }
}
