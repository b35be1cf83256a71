/*
 * A drop-down picker: a bordered face view shows the selected item's text next to an enabled or
 * disabled arrow icon, and a tap opens a PopupWindow below it that holds a PanelView list of the
 * items. Items, Item and Listener carry the data, while PanelView, ItemView and SplitterView build
 * the popup. A face click reaches showDropdown. A tapped ItemView goes back through the item click
 * listener to onItemSelected, which hands the item to the Listener or straight to setSelectedItem,
 * and setSelectedItem rewrites the face text. m_DropdownPopup is set only while a popup is open,
 * and the panel reads m_Items and m_SelectedItem at the moment it opens.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynetor.vncore.R;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

public class ComboBoxControl extends BaseView
{
    public static class Dropdown
    {
        /**
         * Pairs display text with a data value of any type. Items.findIndex matches on the data,
         * not on the text or on object identity.
         */
        public static class Item
        {
            protected String m_Text       = null;
            protected Object m_Data       = null;

            public Item() { }
            public Item(String text, Object data) { m_Text = text; m_Data = data;      }

            public String getText() { return m_Text;  }
            public Object getData() { return m_Data; }

            /**
             * Returns 0 for an Integer 0 and also for null or any other type, so a 0 result alone
             * can't tell these cases apart.
             */
            public int intData()    { return(( m_Data != null ) && ( m_Data instanceof Integer )) ? ((Integer)m_Data).intValue() : 0; }
            /**
             * Follows the same rule as intData: an Integer stored here gives 0, not its value,
             * because only a Long passes the type test.
             */
            public long longData()  { return(( m_Data != null ) && ( m_Data instanceof Long    )) ? ((Long)m_Data   ).longValue() : 0; }
        }

        public static class Items extends ArrayList<Item>
        {
            private static final long serialVersionUID = 1L;

            public Items(){}

            public Items(Item... items)
            {
                for ( Item item : items ) add(item);
            }

            /**
             * Returns null when nothing matches and leaves the match rule to findIndex.
             */
            public Item find(Object data)
            {
                int index = findIndex(data);

                return( index >= 0 ) ? get(index) : null;
            }

            /**
             * Scans in order and returns the first position whose data equals the argument by
             * equals. Items with null data never match. Example: data 7, 9, 7 searched for 7
             * returns 0.
             */
            public int findIndex(Object data)
            {
                for ( int itemIndex = 0; itemIndex < size(); itemIndex++ )
                {
                    Object itemData = get(itemIndex).getData();

                    if (( itemData != null ) && ( itemData.equals(data))) return itemIndex;
                }

                return -1;
            }
        }

        /**
         * Base callbacks meant to be overridden. The default onItemSelected is what makes a tap
         * change the face text, so an override that neither calls it nor calls setSelectedItem
         * leaves the selection unchanged.
         */
        public static class Listener
        {
            public void onShowDropdown(ComboBoxControl combo) {                           }
            public void onItemSelected(ComboBoxControl combo, Item item) { combo.setSelectedItem(item); }
        }

        /**
         * Popup content: a ListView that fills the panel, with four splitter views placed along
         * its edges as a border.
         */
        protected static class PanelView extends BaseView
        {
            /**
             * Bounds on how many rows the panel sizes itself for; onMeasure applies them.
             */
            public static int  m_MaxVisibleItemsCount = 10;
            public static int  m_MinVisibleItemsCount = 3;
            public static int  m_SplitterSize         = 1;

            protected ListView m_ListView             = null;
            protected View     m_TopSplitterView      = null;
            protected View     m_BottomSplitterView   = null;
            protected View     m_LeftSplitterView     = null;
            protected View     m_RightSplitterView    = null;
            protected int      m_BgColor              = Color.WHITE;
            protected BaseAdapter    m_ListAdaptor    = null;
            protected Items    m_Items                = null;
            protected View.OnClickListener  m_ItemClickListener = null;

            public PanelView(Context context, Items items, Item selectedItem, View.OnClickListener clickListener)
            {
                super(context);

                // Items at even positions, splitters between them at odd positions
                m_ListAdaptor = new BaseAdapter()
                {
                    class Type
                    {
                        public static final int Item      = 0;
                        public static final int Splitter  = 1;
                    }

                    // Example: 3 items give 5 rows (item, splitter, item, splitter, item). An
                    // empty list gives max(-1, 0) = 0 rows instead of a negative count.
                    @Override public int  getCount() { return Math.max(m_Items.size() * 2 - 1, 0); }
                    @Override public Object getItem (int position) { return null; }
                    @Override public long getItemId(int position) { return position; }

                    // Two view types let the ListView recycle item rows and splitter rows
                    // separately, so each convertView handed back should already be the right kind
                    // for its position.
                    @Override
                    public int getViewTypeCount ()
                    {
                        return 2;
                    }

                    @Override public int getItemViewType (int position)
                    {
                        return ( position % 2            == 0 )
                               ? Type.Item
                               : Type.Splitter;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        int typeIndex = ( position % 2 == 0 ) ? Type.Item : Type.Splitter;
                        View itemView = null;

                        if ( typeIndex == Type.Item     )
                        {
                            // A row position maps back to an item by halving: position 4 is item
                            // 2, and the odd positions 1 and 3 are splitters.
                            int index = position / 2;
                            // An index out of range yields a null item, which ItemView shows as
                            // empty text.
                            Item item     = (( index >= 0 ) && ( index < m_Items.size())) ? m_Items.get(index) : null;
                            // A recycled ItemView keeps its click listener, so only a newly
                            // created one is given the shared item click listener.
                            ItemView  iv  = ( convertView instanceof ItemView ) ? (ItemView)convertView : new ItemView(getContext(), m_ItemClickListener);

                            iv.setItem(item);
                            itemView = iv;
                        }

                        if ( typeIndex == Type.Splitter )
                        {
                            SplitterView   iv  = ( convertView instanceof SplitterView ) ? (SplitterView)convertView : new SplitterView (getContext());

                            itemView    = iv;
                        }

                        return itemView;
                    }
                };

                m_ListView = null;

                setBackgroundColor(m_BgColor);

                // These are assigned before setAdapter, after which the list may query the
                // adapter's count and views, and those methods read these fields.
                m_Items             = items;
                m_ItemClickListener = clickListener;

                m_ListView = new ListView(getContext());
                m_ListView.setBackgroundColor(m_BgColor);
                // The built-in divider is turned off because the adapter supplies its own
                // SplitterView rows between items.
                m_ListView.setDividerHeight(0);
                m_ListView.setDivider(null);
                m_ListView.setAdapter(m_ListAdaptor);
                addView(m_ListView);

                m_TopSplitterView     = Utils.Splitter.create(this, 0xFFAAAAAA);
                m_BottomSplitterView  = Utils.Splitter.create(this, 0xFFAAAAAA);
                m_LeftSplitterView    = Utils.Splitter.create(this, 0xFFAAAAAA);
                m_RightSplitterView   = Utils.Splitter.create(this, 0xFFAAAAAA);

                // The current selection is located by its data, not by reference, so an equal Item
                // from another Items instance still matches.
                Object selItemData  = ( selectedItem != null ) ? selectedItem.getData() : null;
                int selItemIndex    = ( selItemData  != null ) ? items.findIndex(selItemData) : -1;

                // Scrolls to the row just before the selected item's row, which is the splitter
                // above it. Index 2 sits at position 4, so the list is set to 3.
                if  (selItemIndex >= 0 ) m_ListView.setSelection(selItemIndex * 2 - 1);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                int contentMeasureWidth  = MeasureSpec.getSize(widthMeasureSpec);
                int contentMeasureHeight = MeasureSpec.getSize(heightMeasureSpec);

                // Example with 20 items and an offered height that fits 6 rows: min(min(20, 10),
                // max(6, 3)) = 6. If only 1 row fits, max(1, 3) = 3 rows are requested and the
                // height cap that follows trims them.
                int visibleItemsCount    = Math .min(Math.min(  m_Items.size(), m_MaxVisibleItemsCount),
                                                    Math.max(contentMeasureHeight / Screen.ddpY(ItemView.m_ContentHeight), m_MinVisibleItemsCount));

                // The height is rows times the item height plus one gap for each pair of
                // neighbouring rows, each gap at least 1 pixel. 6 rows give 6 item heights plus 5
                // gaps, and 0 rows give 0 because the gap count is clamped.
                int contentHeight        = ( Screen.ddpY(ItemView.m_ContentHeight) * visibleItemsCount ) +
                                             ( Math.max(visibleItemsCount - 1, 0 ) * Math.max(Screen.ddpY(SplitterView.m_SplitterSize), 1));

                // When the spec carries no height (size 0), the cap is skipped and the minimum of
                // 3 rows applies, still limited by the item count.
                if ( contentMeasureHeight > 0 ) contentHeight = Math.min(contentHeight, contentMeasureHeight);

                setMeasuredDimension(contentMeasureWidth, contentHeight);
            }

            @Override
            protected void doLayout(int contentWidth, int contentHeight)
            {
                super.doLayout(contentWidth, contentHeight);

                int x = 0;
                int y = 0;
                int w = contentWidth;
                int h = contentHeight;

                // The max with 1 keeps the border visible when scaling rounds the splitter size
                // down to 0.
                int splitterW = Math.max(Screen.ddpX(m_SplitterSize), 1);
                int splitterH = Math.max(Screen.ddpY(m_SplitterSize), 1);

                m_TopSplitterView   .layout(x,y                      ,x + w,y + splitterH);
                m_BottomSplitterView.layout(x,y + h - splitterH      ,x + w,y + h);
                m_LeftSplitterView  .layout(x,y                      ,x + splitterH,y + h);
                m_RightSplitterView .layout(x + w - splitterW,y      ,x + w,y + h);

                // The list is measured before layout so its rows are sized for this width. AT_MOST
                // lets it report less than the panel height, but it is laid out to the full
                // rectangle either way.
                m_ListView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                                   View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));

                m_ListView.layout (x, y, x + w, y + h);
            }
        }

        /**
         * One list row: a fixed scaled height, with the item text inset by the outer gutter on
         * both sides and centred vertically.
         */
        protected static class ItemView extends BaseView
        {
            /**
             * Shared by all rows and by PanelView.onMeasure, which multiplies it by the row count,
             * so the panel height and the real row height stay in step.
             */
            public static int  m_ContentHeight  = 45;
            public static int  m_OuterGutterX   = 10;

            protected Item     m_Item           = null;
            protected int      m_BgColor        = Color.WHITE;
            protected TextView m_TextView       = null;


            public ItemView(Context context)
            {
                super(context);

                setBackgroundColor(m_BgColor);

                m_TextView   = Utils.Label.create(this, "", 18, Color.BLACK, Font.Style.Regular);
            }

            /**
             * The listener is set on the whole row, so a tap anywhere on it passes this ItemView
             * to the combo's item click listener, which reads the item back through getItem.
             */
            public ItemView(Context context, View.OnClickListener clickListener)
            {
                this(context);

                setOnClickListener(clickListener);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                int contentWidth  = MeasureSpec.getSize(widthMeasureSpec);
                int contentHeight = Screen.ddpY(m_ContentHeight);

                setMeasuredDimension(contentWidth, contentHeight);
            }

            @Override
            protected void doLayout(int contentWidth, int contentHeight)
            {
                super.doLayout(contentWidth, contentHeight);

                int x = 0;
                int y = 0;
                int w = contentWidth;
                int h = contentHeight;

                int outerGutterX = Screen.ddpX(m_OuterGutterX);

                x  += outerGutterX;
                w   = Math.max(w - outerGutterX * 2, 0);

                // The width is limited to the space left inside the gutters. A height spec of 0 is
                // UNSPECIFIED with size 0, so the text takes its natural height.
                m_TextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);

                int textW = w;
                int textH = m_TextView.getMeasuredHeight();
                int textX = x;
                // Centring example: a 45 px row with text 25 px tall places the text at y = (45 -
                // 25) / 2 = 10.
                int textY = y + (h - textH) / 2;

                m_TextView.layout(textX, textY, textX + textW, textY + textH);
            }

            public ComboBoxControl.Dropdown.Item getItem() { return m_Item; }

            /**
             * Compares by reference, so binding a recycled row to the same Item again skips the
             * text update and the relayout.
             */
            public void setItem(ComboBoxControl.Dropdown.Item item)
            {
                if ( m_Item != item )
                {
                    m_Item = item;
                    updateItem();
                }
            }

            protected void updateItem()
            {
                // Re-runs the layout after setting the text so the new text is measured and
                // centred again.
                m_TextView.setText(( m_Item != null ) ? m_Item.getText() : null);

                doLayout();
            }
        }

        /**
         * Thin separator row: a horizontal gradient line, lighter in the middle than at the ends,
         * inset by the outer gutter and centred in the row.
         */
        protected static class SplitterView extends BaseView
        {
            /**
             * PanelView.onMeasure also reads this value for the height of each gap between rows.
             */
            public static int  m_SplitterSize  = 1;
            public static int  m_OuterGutterX  = 10;

            protected View m_SplitterView     = null;

            public SplitterView(Context context)
            {
                super(context);

                GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                          new int[] { 0xFFAAAAAA, 0xFFCACACA, 0xFFAAAAAA });

                m_SplitterView  = Utils.Splitter.create(this, grad);
            }

            public static SplitterView create(ViewGroup owner)
            {
                SplitterView   view  = new SplitterView(owner.getContext());

                owner.addView(view);

                return view;
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                int contentWidth  = MeasureSpec.getSize(widthMeasureSpec);
                int contentHeight = Math.max(Screen.ddpY(m_SplitterSize), 0);

                setMeasuredDimension(contentWidth, contentHeight);
            }

            @Override
            protected void doLayout(int contentWidth, int contentHeight)
            {
                super.doLayout(contentWidth, contentHeight);

                int x = 0;
                int y = 0;
                int w = contentWidth;
                int h = contentHeight;

                int outerGutterX = Screen.ddpX(m_OuterGutterX);
                int spH          = Math.max(Screen.ddpY(m_SplitterSize), 0);
                int spW          = Math.max(w - outerGutterX * 2, 0);

                // With spW = w - 2 * gutter, spX equals the gutter: a width of 200 and a gutter of
                // 10 give spW 180 and spX 10. If the gutters exceed the width, spW is 0 and the
                // line sits at the middle.
                int spX          = (w - spW) / 2;
                int spY          = (h - spH) / 2;

                m_SplitterView.layout(x + spX, y + spY, x + spX + spW, y + spY + spH);
            }
        }
    }


    /**
     * Set only while a popup is open. Both hideDropdown and the popup's dismiss listener clear it.
     */
    protected PopupWindow             m_DropdownPopup      = null;
    protected View                    m_TopSplitterView    = null;
    protected View                    m_BottomSplitterView = null;
    protected View                    m_LeftSplitterView   = null;
    protected View                    m_RightSplitterView  = null;

    /**
     * The items and the selection are independent: setSelectedItem accepts any Item, and replacing
     * the items leaves the selection in place.
     */
    protected Dropdown.Items          m_Items              = null;
    protected Dropdown.Listener       m_Listener           = null;
    protected Dropdown.Item           m_SelectedItem       = null;
    /**
     * Kept apart from View's own enabled state, because setEnabled below does not call the
     * superclass.
     */
    protected boolean                 m_Enabled            = true;


    /**
     * Text width bounds, converted through Screen.ddpX in onMeasure; 0 means no bound.
     */
    protected int                     m_MinTextW           = 0;
    protected int                     m_MaxTextW           = 0;

    protected int                     m_EnabledBgColor     = Color.WHITE;
    protected int                     m_DisabledBgColor    = 0xFFE0E0E0;
    protected int                     m_EnabledTextColor   = Color.BLACK;
    protected int                     m_DisabledTextColor  = 0xFF202020;

    /**
     * Public layout sizes, converted through Screen.ddpX or ddpY on every measure and layout.
     */
    public int                        m_ContentHeight      = 50;
    public int                        m_SplitterSize       = 1;
    public int                        m_InnerGutterX       = 5;
    public int                        m_OuterGutterX       = 10;

    /**
     * The control keeps receiving clicks while disabled because only m_Enabled changes, so this
     * check is what stops the dropdown from opening.
     */
    protected View.OnClickListener    m_ClickListenet      = new View.OnClickListener()
                                                             {
                                                                 @Override
                                                                 public void onClick(View  v)
                                                                 {
                                                                     if ( isEnabled() ) showDropdown();
                                                                 }
                                                             };

    /**
     * Hides the popup before reporting, so a listener that reopens it or calls getDropdownListView
     * never sees the old popup. Any view other than an ItemView reports a null item.
     */
    protected View.OnClickListener    m_ItemClickListenet  = new View.OnClickListener()
                                                             {
                                                                 @Override
                                                                 public void onClick(View  v)
                                                                 {
                                                                     hideDropdown();

                                                                     onItemSelected((v != null) && (v instanceof Dropdown.ItemView)
                                                                                    ? ((Dropdown.ItemView)v).getItem()
                                                                                    : null);
                                                                 }
                                                             };

    /**
     * Created as field initializers, so both views exist before the constructor body runs and
     * before updateEnabled styles them.
     */
    protected TextView                m_TextView           = Utils.Label.create(this, "", 18, Color.BLACK, Font.Style.Regular);
    protected ImageView               m_DropdownIconView   = Utils.Icon.create (this);


    public ComboBoxControl(Context context)
    {
        super(context);

        m_TopSplitterView     = Utils.Splitter.create(this, 0xFFAAAAAA);
        m_BottomSplitterView  = Utils.Splitter.create(this, 0xFFAAAAAA);
        m_LeftSplitterView    = Utils.Splitter.create(this, 0xFFAAAAAA);
        m_RightSplitterView   = Utils.Splitter.create(this, 0xFFAAAAAA);

        // Applies the colours and icon for the current enabled state to the views.
        updateEnabled();

        setOnClickListener(m_ClickListenet);
    }

    /**
     * Leaves the selection null, so the face stays blank until setSelectedItem is called.
     */
    public ComboBoxControl(Context context, Dropdown.Items items, Dropdown.Listener listener)
    {
        this(context);

        m_Items = items;

        setListener(listener);
    }

    public static ComboBoxControl create(ViewGroup owner, Dropdown.Items items, Dropdown.Listener listener)
    {
        ComboBoxControl comboFaceView = new ComboBoxControl(owner.getContext(), items, listener);

        owner.addView(comboFaceView);

        return comboFaceView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // measure(0, 0) is UNSPECIFIED in both directions and gives the unwrapped width of the
        // current text. The parent's specs are not used for the face size.
        m_TextView.measure(0, 0);

        int  textW         = m_TextView.getMeasuredWidth();

        if ( m_MinTextW > 0 ) textW = Math.max(textW, Screen.ddpX(m_MinTextW));
        if ( m_MaxTextW > 0 ) textW = Math.min(textW, Screen.ddpX(m_MaxTextW));

        m_DropdownIconView.measure(0, 0);

        int ddW            = m_DropdownIconView.getMeasuredWidth();
        int outerGutterX   = Screen.ddpX(m_OuterGutterX);
        int innerGutterX   = Screen.ddpX(m_InnerGutterX);

        // Example with gutters that scale to 10 px and 5 px, a text of 80 px and an icon of 24 px:
        // 10 + 80 + 5 + 24 + 10 = 129 px.
        int contentWidth   = outerGutterX + textW + innerGutterX + ddW + outerGutterX;
        int contentHeight  = Screen.ddpY(m_ContentHeight);

        setMeasuredDimension(contentWidth, contentHeight);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        super.doLayout(contentWidth, contentHeight);

        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        int splitterW = Math.max(Screen.ddpX(m_SplitterSize), 1);
        int splitterH = Math.max(Screen.ddpY(m_SplitterSize), 1);

        // The four border views frame the whole face, each at least 1 pixel thick.
        m_TopSplitterView   .layout(x,y                      ,x + w,y + splitterH);
        m_BottomSplitterView.layout(x,y + h - splitterH      ,x + w,y + h);
        m_LeftSplitterView  .layout(x,y                      ,x + splitterH,y + h);
        m_RightSplitterView .layout(x + w - splitterW,y      ,x + w,y + h);

        int outerGutterX = Screen.ddpX(m_OuterGutterX);
        int innerGutterX = Screen.ddpX(m_InnerGutterX);

        x  += outerGutterX;
        w   = Math.max(w - outerGutterX * 2, 0);

        m_DropdownIconView.measure(0, 0);

        int ddW = m_DropdownIconView.getMeasuredWidth();
        int ddH = m_DropdownIconView.getMeasuredHeight();
        // The icon is right-aligned inside the outer gutter and centred vertically. The text then
        // gets whatever width is left.
        int ddX = x + w - ddW;
        int ddY = y + (h - ddH) / 2;

        m_DropdownIconView.layout(ddX, ddY, ddX + ddW, ddY + ddH);

        // Example: a 200 px face with 10 px gutters, a 24 px icon and a 5 px inner gutter leaves
        // 200 - 20 - 24 - 5 = 151 px for the text, or 0 if the result is negative.
        w  -= ddW + innerGutterX;
        w   = Math.max(w, 0);

        m_TextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);

        int textW = w;
        int textH = m_TextView.getMeasuredHeight();
        int textX = x;
        int textY = y + (h - textH) / 2;

        m_TextView.layout(textX, textY, textX + textW, textY + textH);
    }

    protected void showDropdown()
    {
        // Closes any open popup first, so this control has at most one panel at a time.
        hideDropdown();

        Dropdown.PanelView dropdownPanel = new Dropdown.PanelView(getContext(), m_Items, m_SelectedItem, m_ItemClickListenet);

        // The panel is measured against the face width and the space below the face, and the popup
        // is then given exactly the measured size.
        dropdownPanel.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(getMaxDropdownHeight(), View.MeasureSpec.AT_MOST));

        m_DropdownPopup = new PopupWindow(getContext());
        m_DropdownPopup.setWidth(dropdownPanel.getMeasuredWidth());
        m_DropdownPopup.setHeight(dropdownPanel.getMeasuredHeight());
        m_DropdownPopup.setTouchable(true);
        m_DropdownPopup.setFocusable(true);
        m_DropdownPopup.setOutsideTouchable(false);
        m_DropdownPopup.setContentView(dropdownPanel);
        m_DropdownPopup.setBackgroundDrawable(new ColorDrawable(m_EnabledBgColor));

        // Also clears the field when the popup is dismissed without hideDropdown, so
        // getDropdownListView stops returning its list.
        m_DropdownPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
                                             {
                                                 @Override
                                                 public void onDismiss()
                                                 {
                                                     m_DropdownPopup = null;
                                                 }
                                             });

        m_DropdownPopup.showAsDropDown(this);

        // Runs after the popup is shown and stored, so the callback can reach the list through
        // getDropdownListView, for example to scroll it.
        if ( m_Listener != null ) m_Listener.onShowDropdown(this);
    }

    protected void hideDropdown()
    {
        // Clears the field directly as well as through the dismiss callback.
        if ( m_DropdownPopup != null ) { m_DropdownPopup.dismiss(); m_DropdownPopup = null; }
    }

    public ListView getDropdownListView()
    {
        // Returns null while no popup is open.
        View contentView = ( m_DropdownPopup != null ) ? m_DropdownPopup.getContentView() : null;
        Dropdown.PanelView panelView = (( contentView != null ) && ( contentView instanceof Dropdown.PanelView)) ? (Dropdown.PanelView)contentView : null;

        return panelView != null ? panelView.m_ListView : null;
    }

    protected int getMaxDropdownHeight()
    {
        // Gives the distance from the face's bottom edge to Screen.height(). Example: a face at
        // screen y 300 that is 50 px tall, with a height of 1920, gives 1920 - 350 = 1570. A face
        // lower than that gives 0.
        int[] xy = new int[] { 0,0 };

        getLocationOnScreen(xy);

        int y0 = xy[1] + getHeight();
        int y1 = Screen.height();

        return Math.max(y1 - y0, 0);
    }

    protected void onItemSelected(Dropdown.Item item)
    {
        // With a listener set, the listener decides the outcome. Only when there is no listener is
        // the selection changed here.
        if ( m_Listener != null ) m_Listener.onItemSelected(this, item);
             else                 setSelectedItem(item);
    }

    public Dropdown.Item getSelectedItem() { return m_SelectedItem; };

    /**
     * Compares by reference: passing the same Item again does nothing, while an equal but distinct
     * Item updates the text. A null item clears the face text.
     */
    public void setSelectedItem(Dropdown.Item item)
    {
        if ( m_SelectedItem != item )
        {
            m_SelectedItem = item;

            updateSelectedItem();
        }
    }

    protected void updateSelectedItem()
    {
        setText(( m_SelectedItem != null ) ? m_SelectedItem.getText() : null);
    }

    public boolean isEnabled() { return m_Enabled; }

    /**
     * Overrides View.setEnabled without calling it, so the view keeps delivering clicks and the
     * state lives only in m_Enabled.
     */
    @Override
    public void setEnabled(boolean value)
    {
        if ( m_Enabled != value )
        {
            m_Enabled = value;

            updateEnabled();
        }
    }

    protected void updateEnabled()
    {
        setBackgroundColor(m_Enabled ? m_EnabledBgColor  : m_DisabledBgColor  );
        m_TextView        .setTextColor  (m_Enabled ? m_EnabledTextColor: m_DisabledTextColor);
        m_DropdownIconView.setImageResource(m_Enabled ? R.drawable.dropdown_icon_enabled : R.drawable.dropdown_icon_disabled);
    }

    public String getText()
    {
       CharSequence  text = m_TextView.getText();

       return(text != null) ? text.toString() : null;
    }

    public void   setText(String text)
    {
        // Re-runs the layout so the new text is placed within the current text area.
        m_TextView.setText(text); doLayout();
    }

    public Dropdown.Items getItems()  { return m_Items;  }

    /**
     * Takes effect at the next showDropdown, since an open popup keeps the Items object it was
     * built with. The selection is not checked against the new items.
     */
    public void setItems(Dropdown.Items items)
    {
        m_Items = items;
    }

    public Dropdown.Listener getListener() {    return m_Listener; }

    public void setListener(Dropdown.Listener value)
    {
        m_Listener = value;
    }

    public int getMinTextWidth() { return m_MinTextW;   }

    /**
     * Only stored here; the value applies at the next measure pass.
     */
    public void setMinTextWidth(int value)
    {
        m_MinTextW = value;
    }

    public int getMaxTextWidth() { return m_MaxTextW;   }

    public void setMaxTextWidth(int value)
    {
        m_MaxTextW = value;
    }

}
