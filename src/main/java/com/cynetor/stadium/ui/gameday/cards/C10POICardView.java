/*
 * Points-of-interest card built on DummyCardView with a fixed title and the POI card type;
 * createInstance ignores its source item.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.ui.gameday.CardContentPanel;

public class C10POICardView extends DummyCardView
{
	public C10POICardView(Context context)
	{
		super(context, "Points Of Interest", Card.Type.POI);
	}

	static public CardContentPanel createInstance(Context context, Object sourceItem)
	{
		return new C10POICardView(context);
	}
}
