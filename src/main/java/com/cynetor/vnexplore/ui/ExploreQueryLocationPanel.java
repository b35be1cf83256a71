/*
 * Shows a panel that asks the user to pick a location source when position cannot be determined.
 * It holds a header, a "Select your location" bar, option rows chosen by bits of an allowed-types
 * mask, and a Cancel label. Each row and the Cancel label carries an Integer tag, and onClick uses
 * that tag to report a location to the listener, push a seat or map panel, or pop this panel when
 * no listener is set. Map choices return through didSelectPOI, which also stores the placemark as
 * the saved location. The listener receives a seat's MeridianLocation, the saved location, a
 * Placemark, or null for cancel and back.
 */
package com.cynetor.vnexplore.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.ui.panels.SeatPanel;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.R;

@SuppressLint("ViewConstructor")
public class ExploreQueryLocationPanel extends ContentPanel implements View.OnClickListener, ExploreMapsPanel.Listener
{


    /**
     * The argument is typed Object because several different location types (or null) arrive here,
     * so receivers must check its runtime type.
     */
    public interface Listener
    {
        public void didQueryLocation(Object point);
    }

    /**
     * Values are stored as view tags; Unknwon is the fallback for a view with no Integer tag, and
     * because it matches no case in onClick, such a click is ignored.
     */
    public static class Tag
    {
        public static final int Unknwon = -1;
        public static final int MySeat = 0;
        public static final int LastPOI = 1;
        public static final int SelectPOI = 2;
        public static final int Cancel = 3;
    }

    protected LinearLayout m_Content;
    /**
     * Bitmask read by buildContent: value 1 adds the seat row and value 2 adds the
     * point-of-interest rows, so 3 shows both and 0 shows only the header, the bar and Cancel.
     */
    protected int m_AllowedTypes;
    protected Listener m_Listener;


    /**
     * m_AllowedTypes must be assigned before buildContent, which reads it; seat and saved-location
     * labels are also read only here, so they do not refresh later.
     */
    public ExploreQueryLocationPanel(Context context,
                                     int allowedTypes)
    {
        super(context);

        m_AllowedTypes = allowedTypes;
        m_Listener = null;

        buildContent();
    }

    public ExploreQueryLocationPanel(Context context,
                                     int allowedTypes,
                                     Listener listrer)
    {
        // buildContent never touches m_Listener, so assigning it after the delegated constructor
        // has already built the rows is fine.
        this(context, allowedTypes);
        m_Listener = listrer;
    }

    @Override
    public void activate()
    {
        super.activate();

    }

    @Override
    public void deactivate()
    {
        super.deactivate();
    }

    @Override
    protected void doLayout(int width, int height)
    {
        int l = 0, t = 0, r = width, b = height;

        // The content layout fills the whole panel with exact specs; since l and t are 0, l + r
        // and t + b equal width and height.
        m_Content.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        m_Content.layout(l, t, l + r, t + b);
    }

    @Override
    public void onClick(View view)
    {
        Object oTag = view.getTag();

        int tag = Tag.Unknwon;

        if (oTag != null && oTag instanceof Integer)
        {
            tag = ((Integer)oTag).intValue();
        }

        switch (tag)
        {
            case Tag.MySeat:
            {
                // With a listener, a stored seat is reported at once; with none stored, the seat
                // panel is pushed and the result arrives through m_SeatListener.onSave; without a
                // listener the panel simply pops.
                if (m_Listener != null)
                {
                    Seat location = Stadium.getInstance().getSeat();

                    if (location != null)
                    {
                        m_Listener.didQueryLocation(location.getMeridianLocation());
                    }
                    else
                    {
                        SeatPanel.SeatPanelData data = new SeatPanel.SeatPanelData(
                                "Seat Location",
                                "Select your seat to be used as your current location",
                                "",
                                "Section or suite",
                                "Save My Location", true, true,
                                "explore");

                        pushContentPanel(new SeatPanel(getContext(), data, m_SeatListener));
                    }
                }
                else
                {
                    popContentPanel();
                }
            }
            break;

            case Tag.LastPOI:
            {
                if (m_Listener != null)
                {
                    // This row is only built when a saved location existed at construction, so
                    // this normally reports that stored location.
                    m_Listener.didQueryLocation(Meridian.getInstance().getSavedLocation());
                }
                else
                {
                    popContentPanel();
                }
            }
            break;

            case Tag.SelectPOI:
            {
                // Unlike the other cases this ignores m_Listener; this panel is the map panel's
                // listener, so the choice comes back in didSelectPOI.
                pushContentPanel(new ExploreMapsPanel(getContext(), this));
            }
            break;

            case Tag.Cancel:
            {
                if (m_Listener != null)
                {
                    m_Listener.didQueryLocation(null);
                }
                else
                {
                    popContentPanel();
                }
            }
            break;
        }
    }

    /**
     * The seat panel is only pushed from the branch where m_Listener is non-null, so onSave calls
     * it without checking; if no seat exists after saving, nothing is reported.
     */
    SeatPanel.Listener m_SeatListener = new SeatPanel.Listener()
    {
        @Override
        protected void onComplete(SeatPanel panel)
        {
            closePanel();
        }

        @Override
        protected void onSave(SeatPanel panel)
        {
            Seat location = Stadium.getInstance().getSeat();

            if (location != null)
            {
                MeridianLocation mlocation = location.getMeridianLocation();
                m_Listener.didQueryLocation(mlocation);
            }
        }
    };

    @Override
    public void didSelectPOI(Placemark poi)
    {
        // Storing the placemark first means the next panel built shows a "Use <name>" row for it.
        Meridian.getInstance().setSavedLocation(new Meridian.Location(poi));

        if (m_Listener != null)
        {
            m_Listener.didQueryLocation(poi);
        }
        else
        {
            popContentPanel();
        }
    }


    @Override
    public boolean onBackPressed()
    {
        // Back is reported as null, the same as Cancel, before the base class handles the press.
        if (m_Listener != null)
        {
            m_Listener.didQueryLocation(null);
        }

        return super.onBackPressed();
    }


    /**
     * A white row with a title on the left and a next indicator on the right; its Integer tag
     * selects the onClick case.
     */
    static public class LineItem extends BaseView
    {
        protected TextView m_Title;
        protected ImageView m_Indicator;

        /**
         * Gutters are unscaled units, converted through Screen.ddpX and Screen.ddpY wherever they
         * are used.
         */
        protected int m_OuterGutterX = 10;
        protected int m_OuterGutterY = 15;

        public LineItem(Context context, String title, int tag, OnClickListener listener)
        {
            super(context);

            setBackgroundColor(0xffffffff);

            m_Title = Utils.Label.create(this, title, 24, 0xff595959, Font.Style.Book);
            m_Indicator = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);

            setTag(Integer.valueOf(tag));
            setOnClickListener(listener);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = 0;

            // Children may use the width minus a gutter on each side; the height spec 0 is
            // UNSPECIFIED, so each child takes its natural height.
            w = Math.max(w - Screen.ddpX(m_OuterGutterX)*2, 0);
            m_Title.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);

            m_Indicator.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);

            w = MeasureSpec.getSize(widthMeasureSpec);
            // Row height is the taller child plus a vertical gutter above and below, e.g. a 40 px
            // title with 15 px gutters gives 70.
            h = Math.max(
                    m_Title.getMeasuredHeight(),
                    m_Indicator.getMeasuredHeight());

            h += Screen.ddpY(m_OuterGutterY)*2;

            setMeasuredDimension(w, h);
        }


        @Override
        protected void doLayout(int width, int height)
        {

            // title and indicator are centered vertically.
            int l = 0, t = 0, r = width, b = height;

            // title
            l += Screen.ddpX(m_OuterGutterX);
            // r becomes the title width: the full width minus three gutters (left, gap, right) and
            // the indicator; with width 400, gutter 10 and indicator 8, the title spans 10 to 372
            // and the indicator 382 to 390.
            r = Math.max(r - Screen.ddpX(m_OuterGutterX)*3 - m_Indicator.getMeasuredWidth(), 0);
            int h = m_Title.getMeasuredHeight();
            // Centres the title vertically; the indicator below uses the same formula.
            int top = t + (height - h)/2;
            m_Title.layout(l, top, l + r, top + h);

            // indicator
            h = m_Indicator.getMeasuredHeight();
            top = t + (height - h)/2;
            // The indicator's right edge sits one gutter in from the row's right edge.
            m_Indicator.layout(width - Screen.ddpX(m_OuterGutterX) - m_Indicator.getMeasuredWidth(), top, width - Screen.ddpX(m_OuterGutterX), top + h);
        }


    }

    /**
     * Builds the panel's views once, top to bottom, in display order.
     */
    protected void buildContent()
    {
        int ygutter = Screen.ddpX(15);
        int xgutter = Screen.ddpX(10);

        m_Content = new LinearLayout(getContext());
        m_Content.setOrientation(LinearLayout.VERTICAL);
        m_Content.setPadding(xgutter, Screen.ddpX(30), xgutter, 0);
        addView(m_Content);

        // header
        Utils.Label.create(
                m_Content,
                "Unable to determine your location: please select an option below to assist us in directing you to your desired destination.",
                24,
                0xff191919,
                Font.Style.Book,
                Gravity.LEFT, true);

        // Spacing views separate the sections; their argument sets the gap size.
        m_Content.addView(new ListItem.Spacing(getContext(), 15));

        // choose
        TextView address = Utils.Label.create(
                m_Content,
                "Select your location",
                24,
                0xffffffff,
                Font.Style.Book,
                Gravity.LEFT, true);
        address.setPadding(xgutter, ygutter, xgutter, ygutter);
        Drawables.setHorizontalGradient(address, 0xff555555, 0xff1d1f21, 5, Drawables.Rounding.TOP);

        // the last view in the list gets the rounded bottom
        View last = address;

        // bit 1: seat
        if((m_AllowedTypes & 1) != 0)
        {
            // Defaults to "Select Seat" and switches to the seat's short form only when a seat
            // with an aisle uuid is stored.
            String pointOne = "Select Seat";
            Seat location = Stadium.getInstance().getSeat();
            if (location != null && location.getAisleUuid() != null)
            {
                pointOne = String.format("My Seat: %s", location.toShortString());
            }

            last = new LineItem(getContext(), pointOne, Tag.MySeat, this);
            m_Content.addView(last);
        }

        // bit 2: point of interest
        if((m_AllowedTypes & 2) != 0)
        {
            if (Meridian.getInstance().getSavedLocation() != null)
            {
                String pointTwo = String.format("Use %s", Meridian.getInstance().getSavedLocation().getPlacemark().getName());

                // last starts as the section bar, so it is never null here and a spacing always
                // goes before each new row.
                if (last != null)
                {
                    m_Content.addView(new ListItem.Spacing(getContext(), 2));
                }
                last = new LineItem(getContext(), pointTwo, Tag.LastPOI, this);
                m_Content.addView(last);
            }

            String pointThree = "Select a Point of Interest";

            if (last != null)
            {
                m_Content.addView(new ListItem.Spacing(getContext(), 3));
            }
            last = new LineItem(getContext(), pointThree, Tag.SelectPOI, this);
            m_Content.addView(last);
        }

        if (last != null)
        {
            // Only the final view gets the rounded bottom; with no rows allowed, last is still the
            // section bar and receives this call.
            Drawables.setRounded(last, 0xffffffff, 5, Drawables.Rounding.BOTTOM);
        }

        m_Content.addView(new ListItem.Spacing(getContext(), 10));


        // cancel
        TextView cancel = Utils.Label.create(
                m_Content,
                "Cancel",
                24,
                0xffffffff,
                Font.Style.Book,
                Gravity.CENTER, true);
        cancel.setPadding(xgutter, ygutter, xgutter, ygutter);
        Drawables.setHorizontalGradient(cancel, 0xff2996c7, 0xff0d87bf, 5, Drawables.Rounding.ALL);
        // The Cancel tag routes this label's clicks to the Cancel case in onClick.
        cancel.setTag(Integer.valueOf(Tag.Cancel));
        cancel.setOnClickListener(this);
    }

}
