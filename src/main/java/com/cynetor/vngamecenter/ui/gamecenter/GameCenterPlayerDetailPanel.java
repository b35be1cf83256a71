/*
 * Shows one player's detail card as a scrolling list under a header bar, fetched by the player key
 * passed to the constructor. Each activation or resume sends a JSON request for that key; the
 * response's "_source" object becomes the shared static player, and updateContent rebuilds the row
 * list from it. The nested row views each render one kind of row: a headshot, a name and badge
 * block, two-column stat pairs, and plain HTML lines. Rows carry an Integer tag, and clicks on
 * rows tagged with Tag.bio open a separate panel holding the long biography.
 */
package com.cynetor.vngamecenter.ui.gamecenter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONObject;

/**
 * A content panel that owns the list view and its data list, and acts as the click listener passed
 * to each row view the adapter creates.
 */
public class GameCenterPlayerDetailPanel extends ContentPanel implements View.OnClickListener
{
    /**
     * Integer codes stored as view tags on rows, which onClick reads to decide what a tap does.
     */
    public static class Tag
    {
        /**
         * Default tag, which onClick ignores, so rows carrying it do nothing when tapped.
         */
        public static final int Unknwon = 0;
        public static final int bio     = 1;
    }

    /**
     * Static, so it is shared by every instance of this panel. ColumnPlayerDetailListItemView
     * reads it directly instead of reading its Item.
     */
    protected static Game.Player m_Player;
    /**
     * Horizontal margin in unscaled units, converted with Screen.ddpX by each row view's measure
     * and layout code.
     */
    protected static int m_OuterGutterX = 20;
    /**
     * Player key appended to the request URL. It stays null when the single-argument constructor
     * is used.
     */
    protected String m_Key;

    /**
     * The single data list handed to the adapter. updateContent clears and refills this same
     * object rather than replacing it.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);

    /**
     * Holds the in-flight request. didLoadFull sets it back to null when any response arrives.
     */
    protected Http.JsonRequest m_Request = null;

    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;


    public GameCenterPlayerDetailPanel(Context context)
    {
        super(context);

        m_HeaderBar = HeaderBar.create(this, "Player Detail");

        m_ListAdaptor = new ListViewAdapter(getContext(), 7);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(Color.WHITE);
        // The adapter is attached before any rows exist, so the list starts empty until a load
        // succeeds.
        m_ListView.setAdapter(m_ListAdaptor);

        m_ListView.setDividerHeight(0);
        addView(m_ListView);

        ListViewAdapter.DisplayDataList data = m_ContentList;
        m_ListAdaptor.Update(data);
    }

    public GameCenterPlayerDetailPanel(Context context, String key)
    {
        // Runs the full view setup first, then records the key that loadFullContent will use.
        this(context);

        m_Key = key;
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0, y = 0,
                w = contentWidth,
                h = contentHeight;

        // Header height is scaled from its unscaled content height. For example, with a content
        // height of 1000 and a header of 120, the list gets y = 120 and h = 880. If the header is
        // taller than the content, h is clamped to 0.
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);

        // Width is fixed, and height is capped at the space left under the header.
        m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);
    }

    @Override
    public void activate()
    {
        super.activate();
        // The listener is registered before loading, so a game-data change that arrives while the
        // request is pending still rebuilds the rows.
        Game.getInstance().addListener(m_GameDataListner);
        // setup data
        loadFullContent();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        // Mirrors the registration in activate, so an inactive panel stops receiving game changes.
        Game.getInstance().removeListener(m_GameDataListner);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Fetches the player again on resume, so the card reflects any server change made while
        // paused.
        loadFullContent();
    }

    /**
     * Any game-data change rebuilds the rows from the current static player. It does not refetch.
     */
    Game.Listener m_GameDataListner = new Game.Listener()
    {
        @Override
        public void onGameChanged()
        {
            updateContent();
        }
    };

    /**
     * Builds the rows top to bottom: optional headshot, name block, two stat pairs, optional short
     * bio and optional "Read More" link, then trailing space. Spacing items between rows are part
     * of the list. It is skipped entirely when no player has loaded yet.
     */
    protected void updateContent()
    {
        if (m_Player != null)
        {
            // Clearing first keeps repeated calls from game changes and reloads from stacking
            // duplicate rows.
            m_ContentList.clear();
            ListViewAdapter.DisplayDataList data = m_ContentList;

            // The headshot row and its spacer are added only when a headshot URL exists, so the
            // image row never receives a null URL from here.
            if (m_Player.getHeadShot() != null)
            {
                data.add(new PlayerImageListItemView.Item(m_Player.getHeadShot()));
                data.add(new ListViewAdapter.SpacingListItemView.Item(10));
            }

            data.add(new ColumnPlayerDetailListItemView.Item());
            data.add(new ListViewAdapter.SpacingListItemView.Item(10));

            String dob = "";
            int age = m_Player.getAge();
            // A positive age is shown as a number. Otherwise the raw birth-date string fills the
            // AGE cell, so an age of 0 shows the birth date instead of "0".
            if (age > 0)
                dob = String.valueOf(age);
            else
                dob = m_Player.getBirthDate();

            // Two-column rows with spanned set, so the bold labels in the HTML are rendered.
            // Tag.Unknwon makes them ignore taps.
            data.add(new ColumnDetailListItemView.Item("<font color='#000000'><b>HT </b></font>" + m_Player.getHeight(), "<font color='#000000'><b>AGE </b></font>" + dob, true, Tag.Unknwon));
            data.add(new ListViewAdapter.SpacingListItemView.Item(3));
            data.add(new ColumnDetailListItemView.Item("<font color='#000000'><b>WT </b></font>" + m_Player.getWeigth(), "<font color='#000000'><b>EXP </b></font>" + m_Player.getExperience(), true, Tag.Unknwon));

            // The BIO heading and the short bio text are added together, only when a short bio is
            // present.
            if (m_Player.getShortBio() != null)
            {
                data.add(new ListViewAdapter.SpacingListItemView.Item(10));
                data.add(new DetailListItemView.Item("<font color='#000000'><b>BIO</b></font>", true, Tag.Unknwon));

                data.add(new DetailListItemView.Item(m_Player.getShortBio(), true, Tag.Unknwon));
            }

            // The only row tagged Tag.bio. Tapping it reaches playerFullBio through onClick and
            // onTag.
            if (m_Player.getLongBio() != null)
                data.add(new DetailListItemView.Item("<br><font color='#AA0000'>Read More ></font>", true, Tag.bio));

            data.add(new ListViewAdapter.SpacingListItemView.Item(35));

            // Pushes the refilled list to the adapter so the list view redraws its rows.
            m_ListAdaptor.Update(data);

        }

        // The panel is laid out again with its current size even when no player has loaded.
        doLayout(getWidth(), getHeight());
    }

    /**
     * Requests the player card. It needs both a cluster host from the current environment and a
     * user auth provider, and silently does nothing if either is missing.
     */
    protected void loadFullContent()
    {
        Environments.Environment env = Environments.getInstance().getEnvironment();
        String esClusterHost = env != null ? env.getESClusterHost() : null;

        OAuth userAuth = User.getInstance().getUserAuthProvider();
        if (esClusterHost != null && userAuth != null)
        {
            // The host is concatenated directly before the path, so any separator between them
            // must already be part of the host string. A null key becomes the text "null" in the
            // path.
            String loadUrl = String.format("%snfl/player_cards/%s", esClusterHost, m_Key);

            // The listener only forwards to didLoadFull. No error listener is passed here.
            m_Request = new Http.JsonRequest(loadUrl, userAuth, new Response.Listener<Http.ObjectQueryResponse>() {
                @Override
                public void onResponse(Http.ObjectQueryResponse response)
                {
                    didLoadFull(response);
                }
            });

            // Add the request to the RequestQueue.
            Requests.getInstance().getQueue().add(m_Request);
        }
    }

    /**
     * Turns a response into the shared player. Anything other than a non-null 200 response with a
     * "_source" object leaves the previous player and rows in place.
     */
    protected void didLoadFull(Http.ObjectQueryResponse response)
    {
        m_Request = null;
        if (response != null && response.getResponseCode() == 200)
        {
            JSONObject o = response.getObject();
            if (o != null)
            {
                JSONObject doc = null;
                // The player fields are read from the "_source" sub-object, not from the top-level
                // JSON.
                if (o != null)
                    doc = o.optJSONObject("_source");

                if (doc != null)
                {
                    Game.Player player = new Game.Player(doc);
                    if (player != null)
                    {
                        // Because m_Player is static, replacing it here changes the player seen by
                        // every instance of this panel and by every name-block row.
                        m_Player = player;
                        updateContent();
                    }
                }
            }
        }
    }

    /**
     * Routes a row tap using the row's view tag. The row views store it as an Integer in their
     * update methods.
     */
    @Override
    public void onClick(View _v)
    {
        Object o = _v.getTag();
        int tag = Tag.Unknwon;
        // A missing or non-Integer tag falls back to Tag.Unknwon and is ignored.
        if (o != null && o instanceof Integer)
            tag = ((Integer)o).intValue();
        if (tag != Tag.Unknwon)
            onTag(tag);
    }

    /**
     * Dispatches tag codes. Only Tag.bio has an action, and any other code is a no-op.
     */
    protected void onTag(int tag)
    {
        switch (tag)
        {
            case Tag.bio:
                playerFullBio();
                break;
        }
    }

    /**
     * Opens a new panel with the long biography pushed on top of this one, only when a player is
     * loaded and the long bio is non-empty.
     */
    protected void playerFullBio()
    {
        if (m_Player != null && m_Player.getLongBio().length() > 0)
        {
            ContentPanel panel = new GameCenterPlayerBioPanel(getContext(), m_Player.getLongBio());
            pushContentPanel(panel);
        }
    }

    /********************* ListItemView classes *****************************/

    public static class PlayerImageListItemView extends ListViewAdapter.ListItemView
    {
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected int m_InnerGutterY = 5;

        protected ImageControl m_ImageControl;

        protected int m_InfoElementsHeight = 0;

        /**
         * Taps on the image row are forwarded to the panel's listener.
         */
        public PlayerImageListItemView(Context context, OnClickListener clickListener)
        {
            super(context);

            setOnClickListener(clickListener);
            setBackgroundColor(-5919569);

            // Unscaled row height. onMeasure converts it with Utils.AppView.getViewHeight and
            // Screen.ddpY.
            m_ContentHeight = 200;

            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.FIT_CENTER);
        }

        /**
         * The width comes from the parent and the height is fixed, so the image size does not
         * depend on the picture.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // leave width alone
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));
            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * The image control fills the whole row, and FIT_CENTER scales the picture inside it.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0, y = 0,
                    w = contentWidth,
                    h = contentHeight;
            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_ImageControl.layout(x, y, x + w, y + h);
        }

        /**
         * Binds an Item. Data of any other type is ignored, which keeps the previous content of a
         * recycled view.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data instanceof Item == false)
                return;

            Item toutItem = (Item) data;

            // A null URL leaves whatever image the control already shows.
            if (toutItem.m_ImageUrl != null)
                m_ImageControl.update(toutItem.m_ImageUrl);

            doLayout();
        }

        /**
         * Row data that creates PlayerImageListItemView. Its type value differs from the other
         * rows' types in this file.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
            public String m_ImageUrl;

            public Item(String imageUrl)
            {
                m_ImageUrl = imageUrl;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener clickListener)
            {
                return new PlayerImageListItemView(context, clickListener);
            }

            @Override
            public int getType()
            {
                return 2;
            }
        }
    }

    public static class DetailListItemView extends ListViewAdapter.ListItemView
    {
        protected int m_ContentH = 100;

        protected TextView m_TitleView;

        /**
         * A single text row whose height follows its text. It passes taps to the panel when its
         * tag is not Tag.Unknwon.
         */
        public DetailListItemView(Context context, OnClickListener clickListener)
        {
            super(context);

            setOnClickListener(clickListener);

            m_TitleView = Utils.Label.create(this,
                    "", 22, -10921639, Font.Style.Book, Gravity.LEFT|Gravity.CENTER_VERTICAL, true);


        }

        /**
         * Measures the label at the row width minus both gutters with unbounded height. The row's
         * height is exactly the label's height, so long bios wrap onto more lines and grow the
         * row.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // leave width alone
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec),
            // inner gutter
            outerGutterX = Screen.ddpX(GameCenterPlayerDetailPanel.m_OuterGutterX),
            w = contentWidth;

            // For a 400-wide row with a scaled gutter of 20, the label is 360 wide. Rows narrower
            // than two gutters give it width 0 instead of a negative value.
            w =  Math.max(w - outerGutterX * 2, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int titleH = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(contentWidth, titleH);
        }

        /**
         * Repeats the measurement from onMeasure because the width here may differ, then places
         * the label starting one gutter in from the left edge.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0, y = 0,
            // inner gutter
            w = contentWidth,
            // margins
            outerGutterX = Screen.ddpX(GameCenterPlayerDetailPanel.m_OuterGutterX);
            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }

        /**
         * Binds an Item. Spanned titles are parsed as HTML so the font tags and <br> take effect,
         * while others show as plain text.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data == null || data instanceof Item == false)
                return;

            Item item = (Item) data;
            if (item.m_Spanned == true)
            {
                m_TitleView.setText(Html.fromHtml(item.m_Title));
            }
            else
                m_TitleView.setText(item.m_Title);

            // The tag set here is what the panel's onClick reads to decide whether this row is
            // actionable.
            setTag(Integer.valueOf(item.m_Tag));

            // Lays out again right away because the new text may change the label's measured
            // height.
            doLayout(getWidth(), getHeight());
        }

        /**
         * Row data for one text line. It holds the title, whether to parse it as HTML, and its
         * click tag.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
            public String  m_Title;
            public boolean m_Spanned;
            public int     m_Tag;


            public Item(String title, boolean spanned, int tag)
            {
                m_Title = title;
                m_Spanned = spanned;
                m_Tag = tag;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener clickListener)
            {
                return new DetailListItemView(context, clickListener);
            }

            @Override
            public int getType()
            {
                return 3;
            }
        }
    }

    public static class ColumnDetailListItemView extends ListViewAdapter.ListItemView
    {
        protected int m_ContentH = 50;
        protected int m_BackPanelRadius = 0;


        protected View m_BackPanel1;
        protected TextView m_TitleView1;
        protected View m_BackPanel2;
        protected TextView m_TitleView2;


        /**
         * A fixed-height row with two equal cells, each a background panel with a label laid over
         * it.
         */
        public ColumnDetailListItemView(Context context, OnClickListener clickListener)
        {
            super(context);

            setOnClickListener(clickListener);

            m_BackPanel1 = RoundedRectControl.create(this, m_BackPanelRadius, -5919569);


            m_TitleView1 = Utils.Label.create(this,
                    "", 22, -10921639, Font.Style.Book, Gravity.LEFT|Gravity.CENTER_VERTICAL);


            m_BackPanel2 = RoundedRectControl.create(this, m_BackPanelRadius, -5919569);


            m_TitleView2 = Utils.Label.create(this,
                    "", 22, -10921639, Font.Style.Book, Gravity.LEFT|Gravity.CENTER_VERTICAL);

        }

        /**
         * Height is fixed from m_ContentH and does not depend on the label text.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // leave width alone
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * Splits the width into two cells separated by one fifth of the gutter. Each label is
         * inset by a full gutter on both sides of its own cell.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0, y = 0,
                    // inner gutter
                    w = contentWidth,
                    h = contentHeight,
                    // margins
                    outerGutterX = Screen.ddpX(GameCenterPlayerDetailPanel.m_OuterGutterX);
            // For example, with a width of 400 and a scaled gutter of 20, each cell is (400 - 4) /
            // 2 = 198. The first cell spans 0 to 198 and the second spans 202 to 400.
            w = (w - (outerGutterX / 5)) / 2;

            m_BackPanel1.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            m_BackPanel1.layout(x, y, x + w, y + h);

            // The text inset is measured from each cell's left edge, so the label of the first
            // cell runs from 20 to 178 in that example.
            int textx = outerGutterX;
            m_TitleView1.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int tH = m_TitleView1.getMeasuredHeight();
            // Centers the first label vertically. For example, h = 50 and a label height of 30
            // give tY = 10. The second label reuses the same tY and tH.
            int tY = (h - tH) / 2;
            m_TitleView1.layout(x + textx, tY, x + w - textx, tY + tH);

            // Steps past the first cell and the small gap to the left edge of the second cell.
            x += (w + outerGutterX / 5);

            m_BackPanel2.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            m_BackPanel2.layout(x, y, x + w, y + h);
            m_TitleView2.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            m_TitleView2.layout(x + textx, tY, x + w - textx, tY + tH);
        }

        /**
         * Fills both cells in the same way, either both parsed as HTML or both as plain text, and
         * stores one tag for the whole row.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data == null || data instanceof Item == false)
                return;

            Item item = (Item) data;
            if (item.m_Spanned == true)
            {
                m_TitleView1.setText(Html.fromHtml(item.m_Title1));
                m_TitleView2.setText(Html.fromHtml(item.m_Title2));
            }
            else
            {
                m_TitleView1.setText(item.m_Title1);
                m_TitleView2.setText(item.m_Title2);
            }

            setTag(Integer.valueOf(item.m_Tag));

            doLayout(getWidth(), getHeight());
        }

        /**
         * Row data for a two-cell row. It holds both cell texts, a shared HTML flag and a click
         * tag.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
            public String  m_Title1;
            public String  m_Title2;

            public boolean m_Spanned;
            public int     m_Tag;


            public Item(String title1, String title2, boolean spanned, int tag)
            {
                m_Title1 = title1;
                m_Title2 = title2;
                m_Spanned = spanned;
                m_Tag = tag;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener clickListener)
            {
                return new ColumnDetailListItemView(context, clickListener);
            }

            @Override
            public int getType()
            {
                return 4;
            }
        }
    }

    public static class ColumnPlayerDetailListItemView extends ListViewAdapter.ListItemView
    {
        protected int m_ContentH = 80;
        protected int m_BackPanelRadius = 5;

        protected TextView m_TitleView1;
        protected TextView m_TitleView2;
        protected TextView m_TitleView3;
        protected View m_BackPanel1;
        protected View m_BackPanel2;
        protected TextView m_TitleViewPos;
        protected TextView m_TitleViewJersey;

        /**
         * Takes no click listener, so taps on this name-block row never reach the panel.
         */
        public ColumnPlayerDetailListItemView(Context context)
        {
            super(context);

            m_TitleView1 = Utils.Label.create(this,
                    "", 22, -15132391, Font.Style.Book, Gravity.LEFT|Gravity.CENTER_VERTICAL, true);

            m_TitleView2 =  Utils.Label.create(this, "", 22, -10921639, Font.Style.Book, Gravity.LEFT|Gravity.CENTER_VERTICAL, true);

            m_TitleView3 =  Utils.Label.create(this, "", 22, -10921639, Font.Style.Book, Gravity.LEFT|Gravity.CENTER_VERTICAL, true);

            m_BackPanel1 = RoundedRectControl.create(this, m_BackPanelRadius, -9699328);

            m_BackPanel2 = RoundedRectControl.create(this, m_BackPanelRadius, -5636096);

            m_TitleViewPos =  Utils.Label.create(this,
                    "",20, Color.WHITE, Font.Style.Regular, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

            m_TitleViewJersey = Utils.Label.create(this,
                    "",24, Color.WHITE, Font.Style.Bold, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        }

        /**
         * Height is fixed from m_ContentH regardless of the three text lines.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // leave width alone
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * Stacks the name, birth-date and college lines as one block centered vertically. A
         * position and jersey badge is placed over the right part of the row at the same height as
         * that block.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0,
                    // inner gutter
                    w = contentWidth,
                    h = contentHeight,
                    // margins
                    outerGutterX = Screen.ddpX(GameCenterPlayerDetailPanel.m_OuterGutterX);
            // For a width of 400 and a scaled gutter of 20, the text starts at x = 20 and is 360
            // wide.
            x += outerGutterX;
            w = Math.max(w - (outerGutterX * 2), 0);


            m_TitleView1.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int tH1 = m_TitleView1.getMeasuredHeight();

            m_TitleView2.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int tH2 = m_TitleView2.getMeasuredHeight();

            m_TitleView3.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int tH3 = m_TitleView3.getMeasuredHeight();

            // Total height of the three lines, used both to center the text block and to size the
            // badge.
            int tH = tH1 + tH2 + tH3;
            int tY = (h - tH) / 2;

            m_TitleView1.layout(x, tY, x + w, tY + tH1);
            tY += tH1;

            m_TitleView2.layout(x, tY, x + w, tY + tH2);
            tY += +tH2;

            m_TitleView3.layout(x, tY, x + w, tY + tH3);



            // The badge's x is computed from w alone, without the gutter offset. With w = 360, x =
            // 270 and the badge is w / 7 = 51 wide.
            x = w - w/4;
            tY = (h - tH) / 2;

            // The upper badge panel and the position label cover the full height of the text
            // block.
            m_BackPanel1.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_BackPanel1.layout(x, tY, x + (w/7), tY + tH);

            m_TitleViewPos.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            m_TitleViewPos.layout(x, tY, x + (w/7), tY + tH);

            // The lower panel starts one name-line height down and covers the remaining birth-date
            // and college height. It sits inside the lower part of the upper panel's rectangle.
            tY += tH1;
            tH -= tH1;
            m_BackPanel2.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            m_BackPanel2.layout(x, tY, x + (w/7), tY + tH);

            m_TitleViewJersey.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int jH = m_TitleViewJersey.getMeasuredHeight();
            // The jersey label is centered vertically within the lower panel.
            int jY = tY + (tH - jH) / 2;
            m_TitleViewJersey.layout(x, jY, x + (w/7), jY + jH);
        }

        /**
         * Ignores the Item's contents apart from its type, and reads the shared static player.
         * This relies on updateContent adding this row only while a player is set.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data == null || data instanceof Item == false)
                return;

            // The name is wrapped in bold HTML, and the birth-date and college lines are shrunk
            // with <small>.
            m_TitleView1.setText(Html.fromHtml("<b>" + m_Player.getFirstName() + " " + m_Player.getLastName() + "</b>"));
            m_TitleView2.setText(Html.fromHtml("<small>(" + m_Player.getBirthDate() + ")</small>"));
            m_TitleView3.setText(Html.fromHtml("<small><b>College: </b>" + m_Player.getCollege() + "</small>"));

            m_TitleViewPos.setText(m_Player.getPosition());
            m_TitleViewJersey.setText(m_Player.getJersey());

            doLayout(getWidth(), getHeight());
        }

        /**
         * Empty row data whose only role is to give the adapter this row's type and its view.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {

            public Item()
            {

            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener clickListener)
            {
                // The click listener is dropped here, matching the single-argument constructor.
                return new ColumnPlayerDetailListItemView(context);
            }

            @Override
            public int getType()
            {
                return 5;
            }
        }
    }
}
