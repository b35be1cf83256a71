/*
 * Shows an express pickup info panel: a header with a back button, then a list holding an image
 * loaded from m_Url, two explanatory paragraphs and a Continue button, separated by spacer rows.
 * create() builds the list data once. Each row kind has a private Item that creates its view, and
 * a view that fills itself from that Item in update. Continue reaches doExit(true) through onClick
 * and calls Listener.onComplete, while the header back button and the device back key call
 * Listener.onCancel. With no listener, Continue and the header button pop the panel, and the back
 * key falls to the base class.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class FoodExpressPickupInfoPanel extends ContentPanel implements View.OnClickListener {

    ////////////////////////////////////////////////////////////////////////////////
    // Statics...
    protected static final int  OuterGutterX	= 20;
    protected static final int  OuterGutterY	= 20;
    protected static final int  InnerGutterY    = 10;

    ////////////////////////////////////////////////////////////////////////////////
    // Tags...
    public static class Tag
    {
        /**
         * Stored as view tags on button rows and read back in onClick. Only Continue is set by the
         * rows built here, and any other Integer tag is treated as a cancel.
         */
        public static final int Unknwon	    = 0;
        public static final int Continue	= 1;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Members...
    protected Listener                  m_Listener = null;

    /**
     * Height as a fraction of width, used by onMeasure; a 1080-wide panel measures round(1080 ×
     * 0.75) = 810 tall.
     */
    protected float				        m_ContentHeightRatio = 0.75f;

    protected ListView 			        m_ListView;
    protected ListViewAdapter 	        m_ListAdaptor;
    /**
     * Built with this panel, whose onClick handles the Integer tags that button rows set on
     * themselves.
     */
    ListViewAdapter.DisplayDataList     m_ContentList = new ListViewAdapter.DisplayDataList(this);

    /**
     * Image URL for the top row. It must be set before create() runs, because create() copies it
     * into the tout item; the one-argument constructor leaves it null.
     */
    protected String                    m_Url;

    ////////////////////////////////////////////////////////////////////////////////
    // Construction...

    public FoodExpressPickupInfoPanel(Context context) {

        super(context);

        create();
    }

    /**
     * The URL is assigned before create() because create() reads it. Setting the listener
     * afterwards is enough, since handlers read m_Listener only when they are invoked.
     */
    public FoodExpressPickupInfoPanel(Context context, String url, Listener listener) {

        super(context);

        m_Url = url;

        create();

        setListener(listener);
    }

    /**
     * Fills the list once from top to bottom: tout image, spacer, two detail paragraphs each
     * followed by a spacer, the Continue button, and a 25-unit bottom spacer. The header back
     * button is wired to m_CancelClickListener, which is already set here because field
     * initialisers run before the constructor body calls create(). Update hands the list to the
     * adapter, and notifyDataSetChanged makes the ListView request its rows again.
     */
    protected void create()
    {
        m_HeaderBar = HeaderBar.create(this, "Express Pickup");
        ((WidgetHeaderBar)m_HeaderBar).backBtnListener = m_CancelClickListener;

        m_ListAdaptor = new ListViewAdapter(getContext(), 11);

        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);

        ListViewAdapter.DisplayDataList	data = m_ContentList;

        // Tout...
        data.add(new PrimaryToutListItemView.Item(m_Url));
        data.add(new ListViewAdapter.SpacingListItemView.Item(5));

        String detail = "Unlike take-out, Express Pickup orders are prepared fresh whenever you scan your QR code at the stand.";
        data.add(new DetailListItemView.Item(detail));
        data.add(new ListViewAdapter.SpacingListItemView.Item(5));

        detail = "We authorize your card when you place your order, but orders that are not picked up will be canceled at end of the event without charge.";
        data.add(new DetailListItemView.Item(detail));
        data.add(new ListViewAdapter.SpacingListItemView.Item(5));

        // Continue...
        data.add(new PopupButtonListItemView.Item(Tag.Continue, "Continue"));
        data.add(new ListViewAdapter.SpacingListItemView.Item(25));

        m_ListAdaptor.Update(data);
        m_ListAdaptor.notifyDataSetChanged();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Events
    public void activate() {

        super.activate();
    }

    public void deactivate() {

        super.deactivate();

    }

    /**
     * With a listener, the back key counts as a cancel and is reported as handled; without one,
     * the base class decides.
     */
    @Override
    public boolean onBackPressed()
    {
        boolean	bHandled;

        if (m_Listener != null)
        {
            m_Listener.onCancel(this);
            bHandled = true;
        }
        else
            bHandled = super.onBackPressed();

        return bHandled;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Layout

    ///////////////////////////////////////////////////////////////////////
    // Use Android view sizing and layout pattern...
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Width comes from the spec; the height ignores the spec and is derived from the width
        // through m_ContentHeightRatio, rounded to the nearest pixel.
        int	contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int	contentHeight = Math.round(contentWidth * m_ContentHeightRatio);

        setMeasuredDimension(contentWidth,  contentHeight);
    }

    /**
     * The header sits on top at its scaled content height, and the list fills the rest, clamped at
     * 0. The list is measured to the exact width and at most the remaining height, but it is laid
     * out to the full remaining height. Example: a 1080×810 panel with a 60 px header gives the
     * list 1080×750 starting at y 60.
     */
    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // HEADER
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;

        h = Math.max(h - headerBarHeight, 0);

        if (m_ListView != null)
        {
            m_ListView.measure(	MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            m_ListView.layout(x, y, x + w, y + h);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Listener
    public Listener getListener()
    {
        return m_Listener;
    }
    public void setListener(Listener listener)
    {
        m_Listener = listener;
    }


    ///////////////////////////////////////////////////////////////////////////
    // onClick...
    @Override
    public void onClick(View view)
    {
        Object		oTag;

        // Views with no tag or a non-Integer tag are ignored. Tag.Continue goes to doExit(true),
        // and any other Integer, including Tag.Unknwon, goes to doExit(false).
        if ((oTag = view.getTag()) != null && oTag instanceof Integer)
        {
            int	iTag = (Integer)oTag;

            if (iTag == Tag.Continue)
            {
                doExit(true);
            }
            else
                doExit(false);
        }
    }

    /**
     * Routes to the listener when one is set. Otherwise both outcomes just pop this panel, the
     * same end result the default Listener gives.
     */
    protected void doExit(boolean bContinue)
    {
        if (m_Listener != null)
        {
            if (bContinue)
            {
                m_Listener.onComplete(this);
            }
            else
            {
                m_Listener.onCancel(this);
            }
        }
        else
        {
            popContentPanel();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Members


    protected View.OnClickListener m_CancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Takes the same cancel path as doExit(false) and serves the header's back button.
            if (m_Listener != null)
                m_Listener.onCancel(FoodExpressPickupInfoPanel.this);
            else
                popContentPanel();
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Listener Implementation...
    public static class Listener
    {
        /**
         * The default onComplete pops the panel, and onCancel and onDone both delegate to it. A
         * subclass that overrides only onComplete therefore also changes what cancel, the header
         * button and the back key do.
         */
        protected void onComplete	(FoodExpressPickupInfoPanel panel)
        {
            panel.popContentPanel();
        }
        protected void onCancel		(FoodExpressPickupInfoPanel panel)
        {
            onComplete(panel);
        }
        protected void onDone		(FoodExpressPickupInfoPanel panel)
        {
            onComplete(panel);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Implementation...
    public static class PopupButtonListItemView extends ListViewAdapter.ListItemView
    {
        ////////////////////////////////////////////////////////////////////////////////
        // Members...
        protected View                              m_BackPanel;
        protected TextView                          m_TextView;

        protected int                               m_BackPanelRadius = 5;
        /**
         * Fixed row height, passed through Screen.ddpY in onMeasure, so the height does not depend
         * on the title.
         */
        protected int                               m_ContentH = 60;
        protected int                               m_OutsideGutterX = 20;
        protected int                               m_InnerGutterX = 15;


        ////////////////////////////////////////////////////////////////////////////////
        // Construction...
        public PopupButtonListItemView(Context context, String title, View.OnClickListener listener)
        {
            // The listener here is the one given to Item.create. A click passes this row to the
            // listener, and update sets the row's tag to the item's tag.
            super(context);

            m_BackPanel = Utils.Layer.create(this);
            Drawables.setGradient(m_BackPanel, 0xFF2996C7, 0xFF0D87BF, GradientDrawable.Orientation.LEFT_RIGHT, m_BackPanelRadius);
            m_TextView = Utils.Label.create(this, title, 24, 0xFFFFFFFF, Font.Style.Book, Gravity.CENTER);

            setOnClickListener(listener);
        }

        public void setTitle(String title) {

            m_TextView.setText(title);

        }

        public void setTitle(Spanned title) {

            m_TextView.setText(title);

        }

        ///////////////////////////////////////////////////////////////////////
        // Callbacks...
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(m_ContentH);

            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * The background panel is inset by the outside gutter on both sides, and the label spans
         * the same width, centred vertically. Example: width 1080 with a gutter scaling to 40 puts
         * both the panel and the label at x 40 to 1040.
         */
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
            x += outsideGutterX;
            w = Math.max(w - (outsideGutterX * 2), 0);
            m_BackPanel.layout(x, y, x + w, y + h);

            m_TextView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
            int titleH = m_TextView.getMeasuredHeight();
            int titleY = (h - titleH) / 2;

            m_TextView.layout(x, titleY, x + w, titleY + titleH);
        }

        ///////////////////////////////////////////////////////////////////////
        // Update the views...
        @Override
        public void update(ListViewAdapter.BaseDataType		data)
        {
            // Copies the item's tag onto this view so onClick can tell which button was pressed,
            // e.g. Tag.Continue; data of any other type leaves the row unchanged.
            if (data != null && data instanceof Item)
            {
                Item		item = (Item)data;

                setTag(item.m_Tag);
                m_TextView.setText(item.m_Title);
                doLayout();
            }
        }

        ///////////////////////////////////////////////////////////////////////
        // ListItem view item...
        private static class Item extends ListViewAdapter.BaseDataType {

            ///////////////////////////////////////////////////////////////
            // Members...
            public int 		m_Tag;
            public String	m_Title;

            ///////////////////////////////////////////////////////////////
            // Construction...
            public Item(int tag, String title)
            {
                m_Tag = tag;
                m_Title = title;
            }

            ///////////////////////////////////////////////////////////////
            // BaseDataType implementation
            @Override
            public int getType()
            {
                // This type number differs from the detail item (4) and the tout item (6) in this
                // panel, so each row kind has its own type.
                return 5;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
            {
                // The row starts with this item's title, and update later sets the title again
                // along with the tag.
                return new PopupButtonListItemView(context, m_Title, listener);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // ListItem View

    public static class DetailListItemView extends ListViewAdapter.ListItemView {

        ////////////////////////////////////////////////////////////////////////////////
        // Members...

        protected TextView	m_TitleView;
        protected int 		m_OutsideGutterX = 20;

        ////////////////////////////////////////////////////////////////////////////////
        // ListItemView Implementation...
        public DetailListItemView(Context context)
        {
            super(context);

            m_TitleView = Utils.Label.create(this, "", 20, 0xFF595959, Font.Style.Book, true);
        }

        ///////////////////////////////////////////////////////////////////////
        // Use Android view sizing and layout pattern...
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // The row height is the label's height when measured at most as wide as the row minus
            // both gutters. Example: 1080 wide with gutters scaling to 40 measures the label at up
            // to 1000.
            int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);

            int outsideGutterX = Screen.ddpX(m_OutsideGutterX);

            int maxTitleW = Math.max(contentWidth - (outsideGutterX * 2), 0);

            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(maxTitleW, View.MeasureSpec.AT_MOST), 0);
            int contentHeight = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * The label is measured again at the exact inset width so it fills the space between the
         * gutters, and it is placed at its own measured height rather than contentHeight.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;

            int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
            x += outsideGutterX;
            w = Math.max(w - (outsideGutterX * 2), 0);

            m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();

            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }

        ///////////////////////////////////////////////////////////////////////
        // Update the view...
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data != null && data instanceof Item)
            {
                Item item = (Item) data;

                m_TitleView.setText(item.m_Title);

                // Passes the row's current size so the label is re-measured and placed for the new
                // text right away.
                doLayout(getWidth(), getHeight());
            }
        }

        ///////////////////////////////////////////////////////////////////////
        // ListItem view item...
        private static class Item extends ListViewAdapter.BaseDataType {

            ///////////////////////////////////////////////////////////////
            // Members...
            public String	m_Title;

            ///////////////////////////////////////////////////////////////
            // Construction...
            public Item(String title)
            {
                m_Title = title;
            }

            ///////////////////////////////////////////////////////////////
            // BaseDataType implementation
            @Override
            public int getType()
            {
                return 4;
            }

            @Override
            public ListViewAdapter.ListItemView	create	(Context context, View.OnClickListener listener)
            {
                return new DetailListItemView(context);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // ListItem View

    public static class PrimaryToutListItemView extends ListViewAdapter.ListItemView	{

        ///////////////////////////////////////////////////////////////////////
        // Members...

        protected ImageControl 		m_ImageControl;

        ///////////////////////////////////////////////////////////////////////
        // Construction...
        public PrimaryToutListItemView(Context context)
        {
            super(context);

            setBackgroundColor(0xFF777777);

            // m_ContentHeight belongs to the base list item; this row sets it to 225, and
            // onMeasure scales it through Utils.AppView.getViewHeight and Screen.ddpY.
            m_ContentHeight = 225;

            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
        }

        ///////////////////////////////////////////////////////////////////////
        // Use Android view sizing and layout pattern...
        @Override
        protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
        {
            int	contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int	contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void	doLayout	(int contentWidth, int contentHeight)
        {
            int	x = 0;
            int	y = 0;
            int	w = contentWidth;
            int	h = contentHeight;

            // The image is forced to fill the row exactly, and the CENTER_CROP scale type set at
            // creation crops the picture instead of letterboxing it.
            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_ImageControl.layout(x, y, x + w, y + h);
        }

        ///////////////////////////////////////////////////////////////////////
        // Update the view...
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            // instanceof is false for null, so a null item is ignored without a separate check.
            if (data instanceof Item)
            {
                Item toutItem = (Item)data;

                m_ImageControl.update(toutItem.m_Url);

                doLayout();
            }
        }

        ///////////////////////////////////////////////////////////////////////
        // ListItem view item...
        private static class Item extends ListViewAdapter.BaseDataType {

            ///////////////////////////////////////////////////////////////
            // Members...
            public String	m_Url;

            ///////////////////////////////////////////////////////////////
            // Construction...
            public Item(String url)
            {
                m_Url = url;
            }

            ///////////////////////////////////////////////////////////////
            // BaseDataType implementation
            @Override
            public int getType()
            {
                return 6;
            }

            @Override
            public ListViewAdapter.ListItemView	create	(Context context, View.OnClickListener listener)
            {
                // No URL is passed here; the image is set only in update, from the item's m_Url.
                return new PrimaryToutListItemView(context);
            }
        }
    }
}
