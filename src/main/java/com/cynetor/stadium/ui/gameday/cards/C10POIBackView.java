/*
 * Back side of the POI card, passing the label "POI" to DummyBackView.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

public class C10POIBackView extends DummyBackView
{
	public C10POIBackView(Context context)
	{
		super(context, "POI");
	}
}
