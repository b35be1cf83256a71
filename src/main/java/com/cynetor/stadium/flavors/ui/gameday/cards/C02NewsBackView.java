/*
 * Back face of a news card: a header with a title and subtitle above a scrolling body that holds
 * one detail label. Content comes either from a JSON object, read by key with white text and sizes
 * 24, 20 and 20 as defaults, or from a News.NewsItem. Each data constructor applies its source
 * once, and the plain constructor leaves every label empty. layoutContent centres both titles
 * within the header height and gives all remaining height to the scroll view.
 */
package com.cynetor.stadium.flavors.ui.gameday.cards;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.stadium.ui.gameday.CardBackContentPanel;
import com.cynetor.stadium.ui.gameday.cards.Card;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vngamecenter.data.News;

import org.json.JSONObject;

public class C02NewsBackView extends CardBackContentPanel {

    protected News.NewsItem m_NewsItem;
    protected JSONObject m_ContentData;
    protected TextView m_TitleView;
    protected TextView m_SubTitleView;
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected TextView m_DetailView;

    /**
     * The detail label is placed in a vertical LinearLayout that is the scroll view's only child,
     * so long content scrolls.
     */
    public C02NewsBackView(Context context) {
        super(context, Card.Type.News);

        m_TitleView = Utils.Label.create(this, "", 24, Color.WHITE, Font.Style.Bold, Gravity.LEFT, true);
        m_SubTitleView = Utils.Label.create(this, "", 20, Color.WHITE, Font.Style.Book, Gravity.LEFT, true);
        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);
        m_DetailView = Utils.Label.create(m_ContentLayoutView, "", 20, Color.WHITE, Font.Style.Book, true);
    }

    public C02NewsBackView(Context context, JSONObject contentData) {
        this(context);

        m_ContentData = contentData;
        updateContent();
    }

    public C02NewsBackView(Context context, News.NewsItem entry) {
        this(context);

        m_NewsItem = entry;
        updateContentItem();
    }

    /**
     * Both titles are measured AT_MOST the width minus m_CloseButtonHeight, keeping that much
     * width free at the right of the header.
     */
    @Override
    protected void layoutContent(int x, int y, int w, int h) {
        super.layoutContent(x, y, w, h);

        int contentGutterX = Screen.ddpX(0);

        x += contentGutterX; w = Math.max(w-contentGutterX*2, 0);
        int closeButtonH = m_CloseButtonHeight;

        m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w-closeButtonH, View.MeasureSpec.AT_MOST), 0);
        int TitleW = m_TitleView.getMeasuredWidth(), TitleH = m_TitleView.getMeasuredHeight();
        m_SubTitleView.measure(View.MeasureSpec.makeMeasureSpec(w-closeButtonH, View.MeasureSpec.AT_MOST), 0);
        int subTitleW = m_SubTitleView.getMeasuredWidth(), subTitleH = m_SubTitleView.getMeasuredHeight();

        int titleGutterY = Screen.ddpY(4);
        int titlesH = m_HeaderHeight;

        // Centres the title, gap and subtitle as one block in the header; a 100-pixel header with
        // a 30-pixel title, 4-pixel gap and 20-pixel subtitle starts 23 pixels down.
        int titleY = y + (titlesH-(TitleH+titleGutterY+subTitleH))/2, titleX = x;
        m_TitleView.layout(titleX, titleY, titleX + TitleW, titleY + TitleH);
        titleY += TitleH+titleGutterY;
        m_SubTitleView.layout(titleX, titleY, titleX + subTitleW, titleY + subTitleH);

        // The body gets whatever height is left below the header, floored at 0.
        y += titlesH; h = Math.max(h-titlesH-Screen.ddpY(0), 0);

        titleX = x;
        m_ContentScrollView.layout(titleX, y, titleX + w, y + h);
        // Measured at the exact width with unspecified height, then placed at 0,0 in the scroll
        // view's own coordinates, so its full height can scroll.
        m_ContentLayoutView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    /**
     * Every value falls back to its default when the JSON is null or a key is missing: null text,
     * white, and sizes 24, 20 and 20.
     */
    protected void updateContent() {
        m_TitleView.setText(m_ContentData != null ? Utils.JSON.optString(m_ContentData, "back_title", null) : null);
        m_TitleView.setTextColor(m_ContentData != null ? Utils.JSON.optHexColor(m_ContentData, "back_title_color", Color.WHITE) : Color.WHITE);
        Utils.Label.setTextSize(m_TitleView, m_ContentData != null ? Utils.JSON.optInt(m_ContentData, "back_title_size", 24) : 24);
        m_SubTitleView.setText(m_ContentData != null ? Utils.JSON.optString(m_ContentData, "back_subtitle", null) : null);
        m_SubTitleView.setTextColor(m_ContentData != null ? Utils.JSON.optHexColor(m_ContentData, "back_subtitle_color", Color.WHITE) : Color.WHITE);
        Utils.Label.setTextSize(m_SubTitleView, m_ContentData != null ? Utils.JSON.optInt(m_ContentData, "back_subtitle_size", 20) : 20);
        m_DetailView.setText(m_ContentData != null ? Utils.JSON.optString(m_ContentData, "back_content", null) : null);
        m_DetailView.setTextColor(m_ContentData != null ? Utils.JSON.optHexColor(m_ContentData, "back_content_color", Color.WHITE) : Color.WHITE);
        Utils.Label.setTextSize(m_DetailView, m_ContentData != null ? Utils.JSON.optInt(m_ContentData, "back_content_size", 20) : 20);
    }

    /**
     * Requires m_NewsItem to be set, which the NewsItem constructor does just before calling this.
     */
    protected void updateContentItem() {
        m_TitleView.setText(m_NewsItem.getBackTitle());
        m_TitleView.setTextColor(m_NewsItem.getBackTitleColor());
        Utils.Label.setTextSize(m_TitleView, m_NewsItem.getBackTitleSize());

        m_SubTitleView.setText(m_NewsItem.getBackSubTitle());
        m_SubTitleView.setTextColor(m_NewsItem.getBackSubTitleColor());
        Utils.Label.setTextSize(m_SubTitleView, m_NewsItem.getBackSubTitleSize());

        // The leading newline puts a blank line above the body text.
        m_DetailView.setText("\n" + m_NewsItem.getBackContent());
        m_DetailView.setTextColor(m_NewsItem.getBackContentColor());
        Utils.Label.setTextSize(m_DetailView, m_NewsItem.getBackContentSize());
    }
}
