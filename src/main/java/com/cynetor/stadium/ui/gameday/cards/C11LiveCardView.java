/*
 * Live card built on DummyCardView with a fixed title and the Live card type; createInstance
 * ignores its source item.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.ui.gameday.CardContentPanel;

public class C11LiveCardView extends DummyCardView
{
	public C11LiveCardView(Context context)
	{
		super(context, "Live", Card.Type.Live);
	}

	static public CardContentPanel createInstance(Context context, Object sourceItem)
	{
		return new C11LiveCardView(context);
	}
}
