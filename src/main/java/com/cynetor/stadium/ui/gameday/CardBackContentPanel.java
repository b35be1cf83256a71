/*
 * Draws the back of a game-day card as a popup panel: a translucent dark overlay, a black border
 * layer, a black content layer, a close button, a title and a subtitle. doLayout insets the border
 * and content layers and then hands the inner rectangle to layoutContent, which places the close
 * button, title and subtitle. Activating the panel reports a page view under
 * getAnalyticsPanelName. Closing it reports a page view for the card's front view class and then
 * dismisses the popup.
 */
package com.cynetor.stadium.ui.gameday;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.gameday.cards.Card;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.ui.controls.ImageButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;

public class CardBackContentPanel extends ContentPanel
{
	/**
	 * Border width in density units; doLayout clamps the converted value to at least 1 pixel, so
	 * zero still gives a 1-pixel inset.
	 */
	protected static final int m_BorderSize = 0;
	
	protected static final int m_OuterGutterX = 0;
	protected static final int m_OuterGutterY = 0;
	protected static final int m_OutsideGutterX = 0;
	protected static final int m_OutsideGutterY = 0;

	/**
	 * Sized to the full area inside the outer gutters; the content layer drawn over it is inset by
	 * the border.
	 */
	protected View m_ContentBorder;
	protected View m_ContentLayer;
	
	protected ImageButtonControl m_CloseButton;
	protected TextView m_TitleLabel;
    protected TextView m_SubTitle;
	
	/**
	 * Card type id, passed to Card.getCardViewClass when the close button reports analytics.
	 */
	protected int m_CardType = 0;
	
	private static final double m_HeaderBarHeightRatio = 0.55;
	protected int m_HeaderHeight = 100;
	protected int m_CloseButtonHeight = 50;
	
	/**
	 * The 0xa0 alpha on the panel background dims whatever lies under the popup, while both inner
	 * layers are opaque black.
	 */
	public CardBackContentPanel(Context context, int cardType)
	{
		super(context);
		
		m_CardType = cardType;
		setBackgroundColor(0xa0000000);
		
		m_ContentBorder = Utils.Layer.create(this, 0xff000000);
		m_ContentLayer = Utils.Layer.create(this, 0xff000000);
        m_CloseButton = ImageButtonControl.create(this, R.drawable.card_close_button, m_CloseClickListener);
        m_TitleLabel = Utils.Label.create(this, "", (Screen.isSmall() ? 18 : 24), Color.WHITE, Font.Style.Book);
        m_SubTitle = Utils.Label.create(this, "", (Screen.isSmall() ? 18 : 24), 0xffaa0000, Font.Style.Book, true);

        m_CloseButton.setBackgroundColor(Color.BLACK);
	}

	OnClickListener m_CloseClickListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// The page view goes to the front view's simple class name, since closing returns to
			// it; unknown card types skip the analytics call.
			final Class<?> viewClass = Card.getCardViewClass(m_CardType);
			if(null != viewClass)
			{
				final String viewName = viewClass.getSimpleName();
				Analytics.getInstance().sendLyfecyclePageView(viewName);
			}			
			closePopupPanel();
		}
	};

	@Override
	protected void onMeasure(final int widthMeasureSpec,final int heightMeasureSpec)
	{
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		// For example, height 800 gives a header of 440 and a close button of 264, but
		// layoutContent later replaces both values.
		m_HeaderHeight = (int)(height * m_HeaderBarHeightRatio);
		m_CloseButtonHeight = (int)(m_HeaderHeight * 0.6);
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void doLayout(final int width,final int height)
	{
		int x = 0,y = 0,w = width, h = height;
		
		final int outsideGutterX = Screen.ddpX(m_OuterGutterX);
		x += outsideGutterX;
		w = Math.max(w - outsideGutterX * 2, 0);
		final int outsideGutterY = Screen.ddpY(m_OuterGutterY);
		y += outsideGutterY;
		h = Math.max(h - outsideGutterY * 2, 0);
		
		m_ContentBorder.layout(x, y, x + w, y + h);
		
		// With zero gutters and border, the content layer sits 1 pixel inside each edge of the
		// border layer.
		final int borderW = Math.max(Screen.ddpX(m_BorderSize),1);
		x += borderW;
		w = Math.max(w - borderW * 2, 0);
		final int borderH = Math.max(Screen.ddpX(m_BorderSize),1);
		y += borderH;
		h = Math.max(h - borderH * 2, 0);

		m_ContentLayer.layout(x, y, x + w, y + h);
		
		layoutContent(x,y,w,h);
	}
	
	protected void layoutContent(final int x,final int y,final int w,final int h)
	{
		// Equal header and button heights make cx zero, so the button sits flush in the top-right
		// corner; for example, w 1000 and button 60 put its left edge at x + 940.
		m_CloseButtonHeight = Screen.ddpX(60);
		m_HeaderHeight = Screen.ddpX(60);
		
		final int cx = (m_HeaderHeight - m_CloseButtonHeight) / 2;
		
		m_CloseButton.layout(x + w - m_CloseButtonHeight - cx, y + cx, x + w - m_CloseButtonHeight - cx + m_CloseButtonHeight, y + cx + m_CloseButtonHeight);
		CyneTorLog.d(this, "CloseButton size" + (x + w - m_CloseButtonHeight - cx) + ":" + (x + w - m_CloseButtonHeight - cx) + ":" + (x + w - m_CloseButtonHeight - cx) + ":" + (m_CloseButtonHeight) + ":" + (y + cx) + ":" + (m_CloseButtonHeight));
		
		// The title gets no width limit, so a long title can run under the close button.
		m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),MeasureSpec.UNSPECIFIED);
		m_TitleLabel.layout(x, y + cx, (x + m_TitleLabel.getMeasuredWidth()), y + cx + m_TitleLabel.getMeasuredHeight());

		// The subtitle is limited to the width left of the close button so it wraps before the
		// button, and it sits 10 pixels below the title.
		m_SubTitle.measure(MeasureSpec.makeMeasureSpec(((x + w - m_CloseButtonHeight - cx)-x), MeasureSpec.AT_MOST),MeasureSpec.UNSPECIFIED);
		m_SubTitle.layout(x, y + cx + m_TitleLabel.getMeasuredHeight()+10, x + m_SubTitle.getMeasuredWidth(), y + cx + m_TitleLabel.getMeasuredHeight() + 10 + m_SubTitle.getMeasuredHeight());
	}
	
	@Override
	public void activate()
	{
		super.activate();
		
		final String backViewName = getAnalyticsPanelName();
		Analytics.getInstance().sendLyfecyclePageView(backViewName);
	}
	
	@Override
	public void deactivate()
	{
		super.deactivate();
	}
}
