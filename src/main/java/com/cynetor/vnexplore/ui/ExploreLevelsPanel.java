/*
 * A popup panel that lists the available maps as levels under a heading and reports the one
 * tapped. Each activation rebuilds a display list: a heading row, then one entry row per map with
 * a thin spacer between entries, marking the map whose id matches the selected key and the map of
 * the current location. Item objects create their row views through create and fill them through
 * update. Clicks reach onClick, which passes an entry's map to the listener when one is set and
 * then closes the popup. A full-panel backdrop sits behind the inset list.
 */
package com.cynetor.vnexplore.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.meridian.location.MeridianLocation;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.R;

public class ExploreLevelsPanel extends ContentPanel
    implements
        View.OnClickListener
{

//////////////////////////////////////////////////////////
//
//  HeadingListItemView
//
//////////////////////////////////////////////////////////
public static class HeadingListItemView
    extends ListViewAdapter.ListItemView
{

//////////////////////////////////////////////////////////
//
//  Item
//
//////////////////////////////////////////////////////////
public static class Item
    extends ListViewAdapter.BaseDataType
{

//////////////////////////////////////////////////////////
//
//  Members
//
//////////////////////////////////////////////////////////
    public String m_Text;

    public Item(String text)
    {
        m_Text = text;
    }

    @Override
    public int getType()
    {
        // Type id 2 separates heading rows from entry rows, which return 3.
        return 2;
    }

    @Override
    public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
    {
        return new HeadingListItemView(context, listener);
    }

}

//////////////////////////////////////////////////////////
//
//  Members
//
//////////////////////////////////////////////////////////
protected TextView      m_TitleView;
protected int           m_OuterGutterX  = 10;

//////////////////////////////////////////////////////////
//
//  Methods
//
//////////////////////////////////////////////////////////
public HeadingListItemView(Context context, View.OnClickListener listener)
{
    super(context, 50);

    setOnClickListener(listener);

    m_TitleView = Utils.Label.create(this, "", 24, Color.WHITE, Font.Style.Bold);

    // Rounding only the top corners lets the heading cap the card; the last entry's rounded bottom
    // closes it.
    Drawables.setHorizontalGradient(this, 0xff555555, 0xff1d1f21, 5, Drawables.Rounding.TOP);
}

@Override
public void update(ListViewAdapter.BaseDataType data)
{
    // Data of any other type is ignored, so the label keeps its previous text.
    if (data != null && data instanceof Item)
    {
        Item thisItem = (Item) data;

        m_TitleView.setText(thisItem.m_Text);
    }
}

@Override
protected void doLayout(int contentWidth, int contentHeight)
{
    int     x = 0;
    int     y = 0;
    int     w = contentWidth;
    int     h = contentHeight;

    {
        int     outerGutterX = Screen.ddpX(m_OuterGutterX);

        x += outerGutterX;
        // If the two gutters exceed the content width, the width clamps to 0 instead of going
        // negative.
        w = Math.max(w - (outerGutterX * 2), 0);
    }

    {
        // Measuring with 0 specs (UNSPECIFIED) gives the label's natural height, which is centred:
        // h 100 and titleH 40 give titleY 30.
        m_TitleView.measure(0, 0);

        int     titleH = m_TitleView.getMeasuredHeight();
        int     titleY = y + ((h - titleH) / 2);

        m_TitleView.layout(x, titleY, x + w, titleY + titleH);
    }
}

}

//////////////////////////////////////////////////////////
//
//  EntryListItemView
//
//////////////////////////////////////////////////////////
public static class EntryListItemView
    extends ListViewAdapter.ListItemView
{

//////////////////////////////////////////////////////////
//
//  Item
//
//////////////////////////////////////////////////////////
public static class Item
    extends ListViewAdapter.BaseDataType
{

//////////////////////////////////////////////////////////
//
//  Members
//
//////////////////////////////////////////////////////////
public Meridian.MeridianMap	m_Map;
/**
 * True when the map id equals the panel's selected key, ignoring case.
 */
public boolean      m_IsCurrent;
/**
 * True when the map id equals the id of the current location's map.
 */
public boolean      m_IsLocation;
/**
 * Set by buildContent after construction, only on the final entry.
 */
public boolean      m_IsLast;

    public Item(Meridian.MeridianMap map, boolean isCurrent, boolean isLocation)
{
    m_Map = map;
    m_IsCurrent = isCurrent;
    m_IsLocation = isLocation;
    m_IsLast = false;
}

@Override
public int getType()
{
    return 3;
}

@Override
public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
{
    return new EntryListItemView(context, listener);
}

}

//////////////////////////////////////////////////////////
//
//  Members
//
//////////////////////////////////////////////////////////
protected Item          m_Item;
protected TextView      m_TitleView;
protected TextView      m_CurrentView;
protected ImageView     m_IconView;
protected int           m_OuterGutterX = 10;
protected int           m_InnerGutterY = 3;

//////////////////////////////////////////////////////////
//
//  Methods
//
//////////////////////////////////////////////////////////
public EntryListItemView(Context context, View.OnClickListener listener)
{
    super(context, 70);

    setOnClickListener(listener);

    m_TitleView = Utils.Label.create(this, "", 22, Color.BLACK, Font.Style.Bold);
    m_CurrentView = Utils.Label.create(this, "", 18, 0xff7f7f7f, Font.Style.Bold);
    m_IconView = Utils.Icon.create(this, R.drawable.location_marker);
}

public Meridian.MeridianMap getMap()
{
    // Null until update has received an Item.
    return (m_Item != null ? m_Item.m_Map : null);
}

@Override
public void update(ListViewAdapter.BaseDataType data)
{
    if (data != null && data instanceof Item)
    {
        m_Item = (Item) data;

        m_TitleView.setText(m_Item.m_Map.getName());

        // The location label wins when both flags are set; when neither is set, the old text stays
        // but the label is hidden below.
        if (m_Item.m_IsLocation)
        {
          m_CurrentView.setText("You are here");
        }
        else if (m_Item.m_IsCurrent)
        {
          m_CurrentView.setText("Current map");
        }

        m_CurrentView.setVisibility(m_Item.m_IsLocation || m_Item.m_IsCurrent ? VISIBLE : GONE);
        m_IconView.setVisibility(m_Item.m_IsLocation ? VISIBLE : GONE);

        // The else branch replaces any rounded background this view may keep from an earlier
        // update.
        if (m_Item.m_IsLast)
        {
          // round the bottom corners of the last entry
          Drawables.setRounded(this, Color.WHITE, 5, Drawables.Rounding.BOTTOM);
        }
        else
        {
          setBackgroundColor(Color.WHITE);
        }
    }
}

@Override
protected void doLayout(int contentWidth, int contentHeight)
{
    int     x = 0;
    int     y = 0;
    int     w = contentWidth;
    int     h = contentHeight;

    {
        int     outerGutterX = Screen.ddpX(m_OuterGutterX);
        int     innerGutterY = Screen.ddpY(m_InnerGutterY);

        x += outerGutterX;
        w = Math.max(w - (outerGutterX * 2), 0);

        m_TitleView.measure(0, 0);
        int     titleH = m_TitleView.getMeasuredHeight();
        int     titleY;

        // With a status line, title and status are centred as one block: h 100, titleH 40, gap 5,
        // curH 25 give titleY 15 and curY 60.
        if (m_Item != null && (m_Item.m_IsCurrent || m_Item.m_IsLocation))
        {
            m_CurrentView.measure(0, 0);
            int     curH = m_CurrentView.getMeasuredHeight();
            int     curY;

            titleY = y + ((h - (titleH + innerGutterY + curH)) / 2);
            curY = titleY + titleH + innerGutterY;

            int     curX = x;

            if (m_Item.m_IsLocation)
            {
                // The marker icon is a square as tall as the status text, which is shifted right
                // by that size plus the gap.
                m_IconView.layout(curX, curY, curX + curH, curY + curH);
                curX += curH + innerGutterY;
            }

            m_CurrentView.layout(curX, curY, curX + m_CurrentView.getMeasuredWidth(), curY + curH);
        }
        else
        {
            // With no item yet, or no status, the title alone is centred.
            titleY = y + ((h - titleH) / 2);
        }

        m_TitleView.layout(x, titleY, x + w, titleY + titleH);
    }
}

}

//////////////////////////////////////////////////////////
//
//  Listener
//
//////////////////////////////////////////////////////////
public interface Listener
{
    /**
     * Called from onClick with the map of the tapped entry row.
     */
    public void     onSelectMap(Meridian.MeridianMap map);
}

//////////////////////////////////////////////////////////
//
//  Members
//
//////////////////////////////////////////////////////////
protected View      			m_Back;
protected ListView  			m_ListView;
protected ListViewAdapter		m_ListAdaptor;
protected Listener              m_Listener;
/**
 * Compared with map ids ignoring case; null matches no map, so no entry is marked current.
 */
protected String                m_MapKey;

//////////////////////////////////////////////////////////
//
//  Methods
//
//////////////////////////////////////////////////////////
public ExploreLevelsPanel(Context context)
{
    super(context, 0);

    m_ListAdaptor = new ListViewAdapter(context, 5);

    m_Back = new View(context);
    m_Back.setOnClickListener(this);
    addView(m_Back);

    m_ListView = new ListView(context);
    m_ListView.setBackgroundColor(getBackgroundColor());
    m_ListView.setAdapter(m_ListAdaptor);
    // Dividers are off because buildContent inserts its own spacer rows between entries.
    m_ListView.setDividerHeight(0);
    addView(m_ListView);

    m_MapKey = null;
    m_Listener = null;
}

public ExploreLevelsPanel(Context context, String selectedMapKey, Listener listener)
{
    this(context);

    m_MapKey = selectedMapKey;
    m_Listener = listener;
}

@Override
protected void doLayout(int contentWidth, int contentHeight)
{
    int     w = contentWidth;
    int     h = contentHeight;
    // The list is inset by a fifteenth of the width on each side and a fifth of the height top and
    // bottom: 1080x1920 gives a 936x1152 list at (72, 384).
    int     x = w / 15;
    int     y = h / 5;

    // back panel
    m_Back.layout(0, 0, w, h);

    // list panel
    h -= (y * 2);
    w -= (x * 2);

    m_ListView.measure(
        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
    m_ListView.layout(x, y, x + w, y + h);
}

@Override
public void activate()
{
    super.activate();

    // Rebuilding on each activation picks up the current maps and location every time the popup
    // opens.
    buildContent();
}

@Override
public void deactivate()
{
    super.deactivate();
}

protected void buildContent()
{
    EntryListItemView.Item  lastItem = null;
    ListViewAdapter.DisplayDataList dataList = new ListViewAdapter.DisplayDataList(this);

    MeridianLocation    location = (Meridian.getInstance() != null ? Meridian.getInstance().getLocation() : null);
    String  locationKey = "";

    if (location != null)
    {
        locationKey = location.getMap().getId();
    }

    dataList.add(new HeadingListItemView.Item("CHOOSE A LEVEL"));

    if (Meridian.getInstance() != null && Meridian.getInstance().getMaps() != null)
    {
        for (Meridian.MeridianMap map : Meridian.getInstance().getMaps())
        {
            // The spacer goes only between entries; lastItem is null on the first pass, so none
            // comes before the first map.
            if (lastItem != null)
            {
                dataList.add(new ListViewAdapter.SpacingListItemView.Item(2, 0xffe2e4e5));
            }

            // lastItem keeps the latest entry so the last one can be flagged after the loop.
            dataList.add(lastItem = new EntryListItemView.Item(map, map.getId().equalsIgnoreCase(m_MapKey), map.getId().equalsIgnoreCase(locationKey)));
        }
    }

    if (lastItem != null)
    {
        // With no maps only the heading shows, and no entry gets rounded corners.
        lastItem.m_IsLast = true;
    }

    m_ListAdaptor.Update(dataList);

    doLayout();
}

@Override
public void onClick(View v)
{
    // Heading rows and the backdrop also end up here; only entry rows notify the listener, but
    // every click closes the popup.
    if (m_Listener != null && v instanceof EntryListItemView)
    {
        m_Listener.onSelectMap(((EntryListItemView)v).getMap());
    }

    closePopupPanel();
}

}
