/*
 * Wraps a TextView supplied by the caller in a panel that sizes itself to the text plus horizontal
 * and vertical gutters and an optional minimum size, and centers the text vertically. Only the
 * two-argument constructor attaches the TextView, which onMeasure, doLayout and the text methods
 * all use. create adds the panel to the parent, after setting its background color when one is
 * given.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class TextIndicatorControl extends BaseView
{
	// Members
	public TextView m_TextView = null;
	/**
	 * Gutters and minimums are converted by Screen.ddpX and ddpY when used; their setters don't
	 * lay out again.
	 */
	public int m_TextGutterX = 10;
	public int m_TextGutterY = 0;
	public int m_MinWidth = 0;
	public int m_MinHeight = 0;


	// Construction
	public TextIndicatorControl (Context context)
	{
		super (context);
	}
	public TextIndicatorControl (Context context, TextView textView)
	{
		this (context);

		m_TextView = textView;
		addView (textView);
	}

	public static TextIndicatorControl create (ViewGroup parent,
		TextView view)
	{
		TextIndicatorControl tic = new TextIndicatorControl (parent.getContext (), view);
		parent.addView (tic);
		return tic;
	}
	public static TextIndicatorControl create (ViewGroup parent,
		TextView view, int bgColor)
	{
		TextIndicatorControl tic = new TextIndicatorControl (parent.getContext (), view);
		tic.setBackgroundColor (bgColor);
		parent.addView (tic);
		return tic;
	}


	// UI implementation
	@Override
	protected void onMeasure (int widthSpec, int heightSpec)
	{
		int w, h, tw, th;

		w = MeasureSpec.getSize (widthSpec);
		// tw and th hold the parent's measure modes here, passed on unchanged to the text view.
		tw = MeasureSpec.getMode (widthSpec);
		w = Math.max (w - Screen.ddpX (m_TextGutterX * 2), 0);

		h = MeasureSpec.getSize (heightSpec);
		th = MeasureSpec.getMode (heightSpec);
		h = Math.max (h - Screen.ddpY (m_TextGutterY * 2), 0);

		m_TextView.measure (MeasureSpec.makeMeasureSpec (w, tw),
			MeasureSpec.makeMeasureSpec (h, th));
		w = m_TextView.getMeasuredWidth ();
		// A gutter is added only when the text has width, so an empty text measures to zero unless
		// a minimum is set.
		if (w > 0)
			w += Screen.ddpX (m_TextGutterX * 2);
		if (m_MinWidth > 0)
			w = Math.max (w, Screen.ddpX (m_MinWidth));
		h = m_TextView.getMeasuredHeight ();
		if (h > 0)
			h += Screen.ddpY (m_TextGutterY * 2);
		if (m_MinHeight > 0)
			h = Math.max (h, Screen.ddpY (m_MinHeight));

		setMeasuredDimension (w, h);
	}
	@Override
	protected void doLayout (int w, int h)
	{
		int x = 0, y = 0;

		int tw = Math.max (w - Screen.ddpX (m_TextGutterX * 2), 0);
		int th = Math.max (h - Screen.ddpY (m_TextGutterY * 2), 0);
		// The text is measured again in the area inside the gutters and centered vertically; with
		// the default zero vertical gutter, h 50 and a measured height of 20 give y 15.
		m_TextView.measure (MeasureSpec.makeMeasureSpec (tw, MeasureSpec.AT_MOST),
			MeasureSpec.makeMeasureSpec (th, MeasureSpec.AT_MOST));
		th = m_TextView.getMeasuredHeight ();

		x += Screen.ddpX (m_TextGutterX);
		w = Math.max (w - Screen.ddpX (m_TextGutterX * 2), 0);
		y += ((h - th) / 2);

		m_TextView.layout (x, y, x + w, y + th);
	}


	// Properties
	public String getText ()
	{
		CharSequence text = m_TextView.getText ();
		return ((text != null) ? text.toString () : null);
	}
	public void setText (String text)
	{
		CharSequence oldText = m_TextView.getText ();
		// Compares the old and new text as strings, and only on a change sets the text and lays
		// out again, so repeated equal updates skip the layout pass.
		if (!Utils.Str.equals ((oldText != null) ? oldText.toString () : null, text))
		{
			m_TextView.setText (text);

			doLayout ();
		}
	}
	public void clear ()
		{ m_TextView.setText (""); }

	public TextView getTextView ()
		{ return m_TextView; }

	public int getTextGutterX ()
		{ return m_TextGutterX; }
	public void setTextGutterX (int value)
		{ m_TextGutterX = value; }

	public int getTextGutterY ()
		{ return m_TextGutterY; }
	public void setTextGutterY (int value)
		{ m_TextGutterY = value; }

	public void setTextGutter (int x, int y)
		{ m_TextGutterX = x; m_TextGutterY = y; }

	public int getMinWidth ()
		{ return m_MinWidth; }
	public void setMinWidth (int value)
		{ m_MinWidth = value; }

	public int getMinHeight ()
		{ return m_MinHeight; }
	public void setMinHeight (int value)
		{ m_MinHeight = value; }

	public void setMinSize (int w, int h)
		{ m_MinWidth = w; m_MinHeight = h; }
}
