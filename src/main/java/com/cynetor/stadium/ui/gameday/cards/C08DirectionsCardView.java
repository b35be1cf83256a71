/*
 * Builds the game-day card for getting to the venue: a background image above three tappable rows
 * for driving directions, public transit and parking purchase. The constructor gives each row its
 * own layer holding a splitter, icon, label and arrow. layoutContent stacks the rows up from the
 * bottom edge and then calls layoutDirections, layoutTransit and layoutPurchase to place each
 * row's children. Those methods read the layer's size, so they must run after the layer itself is
 * laid out. Tapping Directions or Transit hides the game-day panel and sends a Navigation command
 * with drive or transit mode. Tapping Purchase opens the parking screen only when available events
 * exist, and shows an alert otherwise.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.data.tickets.AvailableEvent;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class C08DirectionsCardView extends CardContentPanel
{
    /**
     * Closes the game-day panel first, then hands the main panel a Navigation command with a
     * drive-mode route spec and a null third argument.
     */
    protected OnClickListener m_DirectionsListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
            MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(
                    MainPanel.CommandEntry.Navigation, new Navigation.RouteSpec(Navigation.TravelMode.Drive), null);
        }
    };

    /**
     * Same sequence as the directions listener, differing only in the transit travel mode.
     */
    protected OnClickListener m_TransitListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
            MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(
                    MainPanel.CommandEntry.Navigation, new Navigation.RouteSpec(Navigation.TravelMode.Transit), null);
        }
    };

    protected OnClickListener m_PurchaseListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Parking is offered only when the returned list is non-null and non-empty; otherwise
            // the game-day panel stays open and an alert is shown instead.
            final AvailableEvent.List available = Tickets.getInstance().getAvailableEvents(2);

            if ((available != null) && (available.size() > 0))
            {
                MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
                MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Parking);
            }
            else
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(C08DirectionsCardView.this.getContext());
                String title = String.format("No parking passes available for purchase at this time.");
                alert.setTitle(title);

                // The OK handler is empty, so the button only closes the dialog through the
                // standard dismissal.
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });

                alert.show();
            }
        }
    };

    /**
     * Background artwork with center-crop scaling, so it fills whatever area layoutContent leaves
     * above the rows without distortion.
     */
    protected ImageView m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);

    // directions
    protected ViewGroup m_DirectionsLayer;
    /**
     * Each row's splitter, icon, label and arrow are children of that row's layer, so the row
     * layout methods position them relative to the layer's own origin.
     */
    protected View m_DirectionsSplitter;
    protected ImageView m_DirectionsIcon;
    protected TextView m_DirectionsLabel;
    protected ImageView m_DirectionsArrow;

    // transit
    protected ViewGroup m_TransitLayer;
    protected View m_TransitSplitter;
    protected ImageView m_TransitIcon;
    protected TextView m_TransitLabel;
    protected ImageView m_TransitArrow;

    // purchase
    protected ViewGroup m_PurchaseLayer;
    protected View m_PurchaseSplitter;
    protected ImageView m_PurchaseIcon;
    protected TextView m_PurchaseLabel;
    protected ImageView m_PurchaseArrow;

    public C08DirectionsCardView(Context context)
    {
        super(context, Card.Type.Directions);

        m_BackImageView.setImageResource(R.drawable.card_getting_there);

        // Row text shrinks on smaller screens: 20 by default, 18 on medium and 16 on small; the
        // medium check runs first.
        int fontSize = 20;

        if(Screen.isMedium())
            fontSize = 18;
        else if(Screen.isSmall())
            fontSize = 16;


        // Directions

        m_DirectionsLayer = BaseView.create(this, m_DirectionsListener);
        // All three rows share the same splitter color, label color, font style and the font size
        // computed above.
        m_DirectionsSplitter = Utils.Splitter.create(m_DirectionsLayer, 0xffa5acaf);
        m_DirectionsIcon = Utils.Icon.create(m_DirectionsLayer, R.drawable.gdp_directions_to_stadium_45x45);
        m_DirectionsLabel = Utils.Label.create(m_DirectionsLayer, "Get Directions", fontSize, 0xff191919, Font.Style.Book);
        m_DirectionsArrow = Utils.Icon.create(m_DirectionsLayer, R.drawable.next_indicator_g_05x13);

        // Transit

        m_TransitLayer = BaseView.create(this, m_TransitListener);
        m_TransitSplitter = Utils.Splitter.create(m_TransitLayer, 0xffa5acaf);
        m_TransitIcon = Utils.Icon.create(m_TransitLayer, R.drawable.card_getting_there_icon);
        m_TransitLabel = Utils.Label.create(m_TransitLayer, "Public Transit", fontSize, 0xff191919, Font.Style.Book);
        m_TransitArrow = Utils.Icon.create(m_TransitLayer, R.drawable.next_indicator_g_05x13);

        // Purchase

        m_PurchaseLayer = BaseView.create(this, m_PurchaseListener);
        m_PurchaseSplitter = Utils.Splitter.create(m_PurchaseLayer, 0xffa5acaf);
        m_PurchaseIcon = Utils.Icon.create(m_PurchaseLayer, R.drawable.card_getting_there_purchase_icon);
        m_PurchaseLabel = Utils.Label.create(m_PurchaseLayer, "Purchase Parking", fontSize, 0xff191919, Font.Style.Book);
        m_PurchaseArrow = Utils.Icon.create(m_PurchaseLayer, R.drawable.next_indicator_g_05x13);

    }


    //
    // static constructor
    //
    public static CardContentPanel createInstance(Context context, Object sourceItem)
    {
        // sourceItem is ignored; this card's content does not depend on it.
        return new C08DirectionsCardView(context);
    }


    @Override
    protected void layoutContent(int x, int y, int w, int h)
    {
        // Base layout runs first, then the rows are placed from the bottom edge upward: Directions
        // lowest, Transit above it, Purchase on top.
        super.layoutContent(x, y, w, h);

        int paneGutterX = Screen.ddpX(6);
        int paneGutterY = Screen.ddpY(6);

        // Row height in unscaled units: 40 by default, 50 on medium and 80 on large screens,
        // converted through Screen.ddpY below.
        int buttonH = 40;

        if(Screen.isMedium())
            buttonH = 50;
        else if(Screen.isLarge())
            buttonH = 80;


        // Directions

        int directionsH = Screen.ddpY(buttonH);
        // With h = 600 and a converted row height of 60, Directions starts at y+540, Transit at
        // y+480 and Purchase at y+420.
        int directionsY = y + h - directionsH;

        m_DirectionsLayer.layout(x, directionsY, x + w, directionsY + directionsH);
        // Must follow the layer's layout call because layoutDirections reads the layer's new width
        // and height.
        layoutDirections();

        // Transit

        int transitH = Screen.ddpY(buttonH);
        int transitY = y + h - directionsH - transitH;

        m_TransitLayer.layout(x, transitY, x + w, transitY + transitH);
        layoutTransit();

        // Purchase

        int purchaseH = Screen.ddpY(buttonH);
        int purchaseY = y + h - directionsH - transitH - purchaseH;

        m_PurchaseLayer.layout(x, purchaseY, x + w, purchaseY + purchaseH);
        layoutPurchase();

        // Back
        int remainingH = Math.max(h - directionsH - transitH - purchaseH, 0);

        // The background takes the height left above the rows, inset by the gutter on the left,
        // right and top; in the example above remainingH is 420, so backH is 420 minus one
        // vertical gutter, and Math.max keeps sizes at zero when the rows overflow the card.
        int backX = x + paneGutterX;
        int backW = Math.max(w - (paneGutterX * 2), 0);
        int backY = y + paneGutterY;
        int backH = Math.max(remainingH - paneGutterY, 0);
        m_BackImageView.layout(backX, backY, backX + backW, backY + backH);

    }

    /**
     * Places the Directions row's children: a splitter along the top, then inside a gutter inset
     * an icon scaled to the inner height, a right-aligned arrow and a vertically centered label
     * between them. Coordinates start at 0,0 because the children belong to the layer.
     */
    protected void layoutDirections()
    {
        int x = 0;
        int y = 0;
        int w = m_DirectionsLayer.getWidth();
        int h = m_DirectionsLayer.getHeight();

        // splitter
        int splitterH = Math.max(Screen.ddpY(1), 1);
        // The divider is at least one pixel tall even when the scaled value rounds to zero.
        m_DirectionsSplitter.layout(x, y, x + w, y + splitterH);

        //
        // relayout frame
        //
        int paneGutterX = Screen.ddpX(6);
        int paneGutterY = Screen.ddpY(6);
        // Inner and outer gutters are 3% of the full layer width, taken before the pane gutter is
        // removed; a 400-pixel row gives 12 pixels each.
        int innerGutterX = (int) (w * 0.03);
        int outerGutterX = (int) (w * 0.03);

        y += paneGutterY;
        h = Math.max(h - (paneGutterY * 2), 0);

        x += paneGutterX;
        w = Math.max(w - (paneGutterX * 2), 0);


        // icon
        m_DirectionsIcon.measure(0, 0);
        // The preceding zero measure spec is UNSPECIFIED, which gives the icon its natural size;
        // it is then scaled to the inner height keeping its aspect ratio, so a 45x45 icon in a
        // 48-pixel row becomes 48x48. A zero measured height skips the division and leaves the
        // icon with no width.
        int iconW, iconH;
        if (m_DirectionsIcon.getMeasuredHeight() > 0)
        {
            iconW = m_DirectionsIcon.getMeasuredWidth() * h / m_DirectionsIcon.getMeasuredHeight();
            iconH = h;
        }
        else
        {
            iconW = 0;
            iconH = h;
        }
        // Because iconH is h in both branches, this offset is zero and the icon sits flush against
        // the gutter.
        int iconOffset = (h - iconH) / 2;

        x += iconOffset;
        y += iconOffset;

        m_DirectionsIcon.layout(x, y, x + iconW, y + iconH);



        // arrow

        x += (iconW + innerGutterX);
        // The remaining width runs from the label start to the right gutter, less one outer
        // gutter; the arrow is placed at its natural size against the right end of that span and
        // centered vertically.
        w = Math.max(w - iconOffset - iconW - innerGutterX - outerGutterX, 0);

        m_DirectionsArrow.measure(0, 0);
        int arrowW = m_DirectionsArrow.getMeasuredWidth();
        int arrowH = m_DirectionsArrow.getMeasuredHeight();

        int arrowX = x + w - arrowW;
        int arrowY = y + (h - arrowH) / 2;

        m_DirectionsArrow.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);


        // label

        w = Math.max(w - arrowW - innerGutterX - outerGutterX, 0);

        // AT_MOST specs let the label shrink to its text, but never beyond the inner height or the
        // width left after the arrow and two more gutters.
        int labelWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        int labelHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);

        m_DirectionsLabel.measure(labelWidthSpec, labelHeightSpec);

        int textH = m_DirectionsLabel.getMeasuredHeight();
        // The label is centered on its measured height but is laid out across the full remaining
        // width.
        int textY = y + (h - textH) / 2;

        m_DirectionsLabel.layout(x, textY, x + w, textY + textH);
    }

    /**
     * Same steps as layoutDirections, applied to the Transit row's layer and children.
     */
    protected void layoutTransit()
    {
        int x = 0;
        int y = 0;
        int w = m_TransitLayer.getWidth();
        int h = m_TransitLayer.getHeight();

        // splitter
        int splitterH = Math.max(Screen.ddpY(1), 1);
        m_TransitSplitter.layout(x, y, x + w, y + splitterH);

        //
        // relayout frame
        //
        int paneGutterX = Screen.ddpX(6);
        int paneGutterY = Screen.ddpY(6);
        int innerGutterX = (int) (w * 0.03);
        int outerGutterX = (int) (w * 0.03);

        y += paneGutterY;
        h = Math.max(h - (paneGutterY * 2), 0);

        x += paneGutterX;
        w = Math.max(w - (paneGutterX * 2), 0);


        // icon
        m_TransitIcon.measure(0, 0);
        int iconW, iconH;
        if (m_TransitIcon.getMeasuredHeight() > 0)
        {
            iconW = m_TransitIcon.getMeasuredWidth() * h / m_TransitIcon.getMeasuredHeight();
            iconH = h;
        }
        else
        {
            iconW = 0;
            iconH = h;
        }
        int iconOffset = (h - iconH) / 2;

        x += iconOffset;
        y += iconOffset;

        m_TransitIcon.layout(x, y, x + iconW, y + iconH);


        // arrow

        x += (iconW + innerGutterX);
        w = Math.max(w - iconOffset - iconW - innerGutterX - outerGutterX, 0);

        m_TransitArrow.measure(0, 0);
        int arrowW = m_TransitArrow.getMeasuredWidth();
        int arrowH = m_TransitArrow.getMeasuredHeight();

        int arrowX = x + w - arrowW;
        int arrowY = y + (h - arrowH) / 2;

        m_TransitArrow.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);


        // label

        w = Math.max(w - arrowW - innerGutterX - outerGutterX, 0);

        int labelWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        int labelHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);

        m_TransitLabel.measure(labelWidthSpec, labelHeightSpec);

        int textH = m_TransitLabel.getMeasuredHeight();
        int textY = y + (h - textH) / 2;

        m_TransitLabel.layout(x, textY, x + w, textY + textH);
    }

    /**
     * Same steps as layoutDirections for the Purchase row, except that its splitter is laid out
     * with zero height, so no divider line shows above this topmost row.
     */
    protected void layoutPurchase()
    {
        int x = 0;
        int y = 0;
        int w = m_PurchaseLayer.getWidth();
        int h = m_PurchaseLayer.getHeight();

        // splitter
        m_PurchaseSplitter.layout(x, y, x + w, 0);

        //
        // relayout frame
        //
        int paneGutterX = Screen.ddpX(6);
        int paneGutterY = Screen.ddpY(6);
        int innerGutterX = (int) (w * 0.03);
        int outerGutterX = (int) (w * 0.03);

        y += paneGutterY;
        h = Math.max(h - (paneGutterY * 2), 0);

        x += paneGutterX;
        w = Math.max(w - (paneGutterX * 2), 0);


        // icon
        m_PurchaseIcon.measure(0, 0);
        int iconW, iconH;
        if (m_PurchaseIcon.getMeasuredHeight() > 0)
        {
            iconW = m_PurchaseIcon.getMeasuredWidth() * h / m_PurchaseIcon.getMeasuredHeight();
            iconH = h;
        }
        else
        {
            iconW = 0;
            iconH = h;
        }
        int iconOffset = (h - iconH) / 2;

        x += iconOffset;
        y += iconOffset;

        m_PurchaseIcon.layout(x, y, x + iconW, y + iconH);


        // arrow

        x += (iconW + innerGutterX);
        w = Math.max(w - iconOffset - iconW - innerGutterX - outerGutterX, 0);

        m_PurchaseArrow.measure(0, 0);
        int arrowW = m_PurchaseArrow.getMeasuredWidth();
        int arrowH = m_PurchaseArrow.getMeasuredHeight();

        int arrowX = x + w - arrowW;
        int arrowY = y + (h - arrowH) / 2;

        m_PurchaseArrow.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);


        // label

        w = Math.max(w - arrowW - innerGutterX - outerGutterX, 0);

        int labelWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        int labelHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);

        m_PurchaseLabel.measure(labelWidthSpec, labelHeightSpec);

        int textH = m_PurchaseLabel.getMeasuredHeight();
        int textY = y + (h - textH) / 2;

        m_PurchaseLabel.layout(x, textY, x + w, textY + textH);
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
}
