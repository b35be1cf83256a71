/*
 * Provides the base front face of a game-day card: a grey panel, a white rounded back panel inset
 * by outer gutter ratios, and an info button in the top-right corner inside the inner gutters.
 * Subclasses draw their own content by overriding layoutContent, which receives the rectangle left
 * after both gutters. Tapping the info button pushes the card's back view, built by
 * Card.createBackView, as a popup on the panel stack. The stack must therefore be set through
 * setPanelStack before the button is tapped. The panel and card show/hide callbacks keep two
 * visibility flags current.
 */
package com.cynetor.stadium.ui.gameday;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.gameday.cards.Card;
import com.cynetor.vncore.ui.controls.ImageButtonControl;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.utils.Screen;

import java.util.ArrayList;

public class CardContentPanel extends ContentPanel
{
	protected int cardType = 0;
	/**
	 * Fractions of the panel size removed from each side; for example, width 1000 and ratio 0.05
	 * give x = 50 and w = 900.
	 */
	private double outsideGutterXRatio = 0.0;
	private double outsideGutterYRatio = 0.0;
	private double insideGutterXRatio = 0.0;
	private double insideGutterYRatio = 0.0;
	
	protected static final int backPaneRounding = 10;
	protected static final int infoButtonSize = 50;
	
	protected RoundedRectControl backPanel;
	protected ImageButtonControl infoButton;
	
	protected boolean cardShown = false;
	protected boolean panelShown = false;
	
	/**
	 * The single-argument constructor runs first and creates the views, so cardType is still 0
	 * while they are built.
	 */
	protected CardContentPanel(final Context context, final int cardType)
	{
		this(context);
		
		this.cardType = cardType;
	}

	protected CardContentPanel(final Context context)
	{
		super(context);
		
		setBackgroundColor(0xff454545);
		backPanel = RoundedRectControl.create(this, backPaneRounding, Color.WHITE);
		infoButton = ImageButtonControl.create(this, R.drawable.card_info_button, infoClickListener);
	}

	// ====================================== Layout methods =======================================

	@Override
	protected void doLayout(final int width,final int height)
	{
		int x = 0,y = 0,w = width, h = height;

		final int outsideGutterX = (int)(w * outsideGutterXRatio);
		x += outsideGutterX;
		w = Math.max(w - outsideGutterX * 2, 0);
		final int outsideGutterY = (int)(h * outsideGutterYRatio);
		y += outsideGutterY;
		h = Math.max(h - outsideGutterY * 2, 0);

		backPanel.layout(x, y, x + w, y + h);

		final int insideGutterX = (int)(w * insideGutterXRatio);
		x += insideGutterX;
		w = Math.max(w - insideGutterX * 2, 0);
		// The vertical inner gutter is computed from the width after the horizontal inner gutter
		// has already been removed.
		final int insideGutterY = (int)(w * insideGutterYRatio);
		y += insideGutterY;
		h = Math.max(h - insideGutterY * 2, 0);

		// The button keeps a fixed density-based size in the top-right corner of the inner area,
		// and subclass content shares that area.
		final int buttonWidth = Screen.ddpX(infoButtonSize);
		final int buttonHeight = Screen.ddpY(infoButtonSize);
		final int buttonX = x + w - buttonWidth;
		final int buttonY = y;
		infoButton.layout(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight);

		layoutContent(x, y, w, h);
	}

	/**
	 * Empty here; subclasses place their own views within this rectangle, which already excludes
	 * both gutters.
	 */
	protected void layoutContent(final int x,final int y,final int w,final int h)
	{

	}

	// ==================================== Info button methods ====================================

	protected OnClickListener infoClickListener = new OnClickListener()
	{

		@Override
		public void onClick(final View v)
		{
			didInfo();
		}
	};

	protected void didInfo()
	{
		// Uses m_ContentStack, which setPanelStack assigns.
		m_ContentStack.showPopupPanel(Card.createBackView(getContext(), cardType));
	}

	// ===================================== Subclass methods ======================================

	protected String getCardTitle()
	{
		return Card.getTitle(cardType);
	}

	public int getCardType()
	{
		return cardType;
	}

	// ========================================= Accessors =========================================

	public void setOutsideGutterXRatio(final double ratio)
	{
		// A layout pass runs only when the ratio actually changes, so setting the same value again
		// does nothing.
		if(outsideGutterXRatio != ratio)
		{
			outsideGutterXRatio = ratio;

			doLayout();
		}
	}

	public void setOutsideGutterYRatio(final double ratio)
	{
		if(outsideGutterYRatio != ratio)
		{
			outsideGutterYRatio = ratio;

			doLayout();
		}
	}

	// ========================================= Lifecycle =========================================

	public void setPanelStack(final ContentPanelStack stack)
	{
		m_ContentStack = stack;
	}

	public void onPanelWillShow(){}
	public void onPanelDidShow()
	{
		// panelShown is true from onPanelDidShow until onPanelWillHide; cardShown likewise runs
		// from onCardWillShow to onCardWillHide.
		panelShown = true;
	}
	public void onPanelWillHide()
	{
		panelShown = false;
	}
	public void onPanelDidHide(){}

	public void onCardWillShow()
	{
		cardShown = true;
	}

	public void onCardDidShow(){}

	public void onCardWillHide()
	{
		cardShown = false;
	}

	public void onCardDidHide(){}

	/**
	 * The base list holds one null item, so a caller iterating it still sees exactly one entry.
	 */
	public static ArrayList<?> getAvailableSourceItems()
	{
		final ArrayList<Object> sourceItems = new ArrayList<Object>();

		sourceItems.add(null);

		return sourceItems;
	}

	/**
	 * This base version creates no panel and always returns null.
	 */
	public static CardContentPanel createInstance(final Context context, final Object sourceItem)
	{
		return null;
	}

	/**
	 * This base version treats every source item as a match.
	 */
	public boolean isSourceOf(final Object sourceItem)
	{
		return true;
	}

	public static class List extends ArrayList<CardContentPanel>
	{
		private static final long serialVersionUID = 1L;

		public List()
		{
			super();
		}

		/**
		 * Adds the panels in argument order, keeping duplicates and null entries as given.
		 */
		public List(final CardContentPanel ... cardViews)
		{
			super();

			for(CardContentPanel cardView : cardViews)
			{
				add(cardView);
			}
		}
	}
}
