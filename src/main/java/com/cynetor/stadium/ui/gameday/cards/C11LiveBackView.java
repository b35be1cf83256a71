/*
 * Back side of the Live card, passing the label "Live" to DummyBackView.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

public class C11LiveBackView extends DummyBackView
{
	public C11LiveBackView(Context context)
	{
		super(context, "Live");
	}
}
