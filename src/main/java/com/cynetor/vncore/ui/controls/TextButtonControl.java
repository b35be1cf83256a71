/*
 * Draws a text button: a solid background, a label and four thin border strips, with colors, font
 * and gravity taken from per-state style data. Each Style.Data field treats zero as unset, so a
 * state entry overrides only what it sets, and merge fills the rest from the base definition. init
 * stores the text and the style data and builds the child views once. setStyle and setText later
 * restyle or relabel those same views and lay them out again. onMeasure sizes the button from the
 * label plus padding, and doLayout puts the border strips on the edges and centers the label
 * inside the padding.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class TextButtonControl extends BaseView
{
	// Types
	public static class Style
	{
		/**
		 * A state is an index into the per-state style array; Unknown, like any index outside that
		 * array, selects the base style definition unmerged.
		 */
		public static final int Unknown = -1;
		public static final int Normal = 0;
		public static final int Disabled = 1;
		public static final int Highlighted = 2;

		/**
		 * Number of states from Normal to Highlighted, matching the three entries of
		 * DefaultStyleDef.
		 */
		public static final int Count = 3;


		/**
		 * Holds one style; a zero field means unset, and the defaulting getters and merge then
		 * take the fallback instead, so a zero value such as a fully transparent color always
		 * yields the fallback.
		 */
		public static class Data
		{
			protected int m_BgColor;
			protected int m_BorderColor;
			protected int m_TextColor;
			protected int m_FontStyle;
			protected int m_FontSize;
			protected int m_Gravity;


			public Data (int bgColor, int borderColor, int textColor)
				{ init (bgColor, borderColor, textColor, 0, 0, 0); }
			public Data (int bgColor, int borderColor, int textColor, int fontStyle)
				{ init (bgColor, borderColor, textColor, fontStyle, 0, 0); }
			public Data (int bgColor, int borderColor, int textColor, int fontStyle, int fontSize)
				{ init (bgColor, borderColor, textColor, fontStyle, fontSize, 0); }
			public Data (int bgColor, int borderColor, int textColor, int fontStyle, int fontSize, int gravity)
				{ init (bgColor, borderColor, textColor, fontStyle, fontSize, gravity); }
			public Data (Data data)
				{ init (data); }
			/**
			 * Builds a style whose set fields come from primary and whose unset fields come from
			 * defaults.
			 */
			public Data (Data primary, Data defaults)
				{ merge (primary, defaults); }


			public void init (int bgColor, int borderColor, int textColor, int fontStyle, int fontSize, int gravity)
			{
				m_BgColor = bgColor;
				m_BorderColor = borderColor;
				m_TextColor = textColor;
				m_FontStyle = fontStyle;
				m_FontSize = fontSize;
				m_Gravity = gravity;
			}
			/**
			 * Copies every field as is, zeros included, unlike merge.
			 */
			public void init (Data data)
			{
				m_BgColor = data.getBgColor ();
				m_BorderColor = data.getBorderColor ();
				m_TextColor = data.getTextColor ();
				m_FontStyle = data.getFontStyle ();
				m_FontSize = data.getFontSize ();
				m_Gravity = data.getGravity ();
			}
			/**
			 * Per field, a nonzero primary value wins and a zero one takes the value from
			 * defaults; font style instead combines both, as getFontStyle(int) shows.
			 */
			public void merge (Data primary, Data defaults)
			{
				m_BgColor = primary.getBgColor (defaults.getBgColor ());
				m_BorderColor = primary.getBorderColor (defaults.getBorderColor ());
				m_TextColor = primary.getTextColor (defaults.getTextColor ());
				m_FontStyle = primary.getFontStyle (defaults.getFontStyle ());
				m_FontSize = primary.getFontSize (defaults.getFontSize ());
				m_Gravity = primary.getGravity (defaults.getGravity ());
			}

			public int getBgColor ()
				{ return m_BgColor; }
			public int getBgColor (int defaultValue)
				{ return (m_BgColor != 0) ? m_BgColor : defaultValue; }
			public void setBgColor (int value)
				{ m_BgColor = value; }

			public int getBorderColor ()
				{ return m_BorderColor; }
			public int getBorderColor (int defaultValue)
				{ return (m_BorderColor != 0) ? m_BorderColor : defaultValue; }
			public void setBorderColor (int value)
				{ m_BorderColor = value; }

			public int getTextColor ()
				{ return m_TextColor; }
			public int getTextColor (int defaultValue)
				{ return (m_TextColor != 0) ? m_TextColor : defaultValue; }
			public void setTextColor (int value)
				{ m_TextColor = value; }

			public int getFontStyle ()
				{ return m_FontStyle; }
			/**
			 * The font style is OR-ed onto the base rather than replacing it, so flags from the
			 * defaults survive; with m_FontStyle at 0 the base comes back unchanged.
			 */
			public int getFontStyle (int baseValue)
				{ return (m_FontStyle != 0) ? (baseValue | m_FontStyle) : baseValue; }
			public void setFontStyle (int value)
				{ m_FontStyle = value; }

			public int getFontSize ()
				{ return m_FontSize; }
			public int getFontSize (int defaultValue)
				{ return (m_FontSize != 0) ? m_FontSize : defaultValue; }
			public void setFontSize (int value)
				{ m_FontSize = value; }

			public int getGravity ()
				{ return m_Gravity; }
			public int getGravity (int defaultValue)
				{ return (m_Gravity != 0) ? m_Gravity : defaultValue; }
			public void setGravity (int value)
				{ m_Gravity = value; }
		}
	}


	// Constants
	protected static final int BaseBgColor = Color.BLACK;
	protected static final int BaseBorderColor = 0xFF808080;
	protected static final int BaseTextColor = Color.WHITE;
	protected static final int BaseFontStyle = Font.Style.Regular;
	protected static final int BaseFontSize = 20;
	protected static final int BaseGravity = Gravity.CENTER;


	// Data
	protected static final Style.Data BaseStyleDef =
		new Style.Data (BaseBgColor, BaseBorderColor, BaseTextColor,
			BaseFontStyle, BaseFontSize, BaseGravity);
	/**
	 * Entries are indexed by Style.Normal, Disabled and Highlighted; font size and gravity stay
	 * zero so they come from the base definition, and only the highlighted entry adds the bold
	 * flag on top of the base font style.
	 */
	protected static final Style.Data[] DefaultStyleDef =
	{
		new Style.Data (0xFF585A60, 0xFF656D74, 0xFFF0F0F0, 0, 0),
		new Style.Data (0xFF3F4245, 0xFF5A6167, 0xFF7C7F81, 0, 0),
		new Style.Data (0xFF585A60, 0xFF656D74, 0xFFF0F0F0, Font.Style.Bold, 0),
	};


	// Members
	protected View m_TopSplitterView = null;
	protected View m_BottomSplitterView = null;
	protected View m_LeftSplitterView = null;
	protected View m_RightSplitterView = null;
	protected TextView m_TextView;
	/**
	 * Current state, used as the index into m_StyleDefs.
	 */
	protected int m_Style = Style.Normal;

	protected CharSequence m_Text;
	/**
	 * Base style: the fallback for every unset field of a state entry, and the whole style when
	 * the state has no entry.
	 */
	protected Style.Data m_StyleDef;
	/**
	 * Per-state overrides; init sets this to a non-null array.
	 */
	protected Style.Data[] m_StyleDefs;

	/**
	 * Padding, splitter size and minimum sizes are converted by Screen.ddpX and ddpY when used;
	 * their setters don't lay out again, so a change takes effect on the next measure and layout.
	 */
	protected int m_PaddingX = 20;
	protected int m_PaddingY = 10;
	protected int m_SplitterSize = 1;
	protected int m_MinWidth = 0;
	protected int m_MinHeight = 0;

	/**
	 * When positive, these replace the measured size outright, even when that is below the
	 * minimum.
	 */
	protected int m_ContentHeight = 0;
	protected int m_ContentWidth = 0;


	// Construction
	public TextButtonControl (Context context)
	{
		super (context);

		// Starts from the base constants with the standard three-state table.
		init ("",
			new Style.Data (BaseBgColor, BaseBorderColor, BaseTextColor,
				BaseFontStyle, BaseFontSize, BaseGravity),
			DefaultStyleDef);
	}
	public TextButtonControl (Context context, CharSequence text,
			int fontSize, int fontStyle)
	{
		super (context);

		init (text,
			new Style.Data (BaseBgColor, BaseBorderColor, BaseTextColor,
				fontStyle, fontSize, BaseGravity),
			DefaultStyleDef);
	}
	public TextButtonControl (Context context, CharSequence text,
			int fontSize, int fontStyle, int gravity)
	{
		super (context);

		init (text,
			new Style.Data (BaseBgColor, BaseBorderColor, BaseTextColor,
				fontStyle, fontSize, gravity),
			DefaultStyleDef);
	}
	public TextButtonControl (Context context, CharSequence text,
			Style.Data styleDef, Style.Data[] styleDefs)
	{
		super (context);

		init (text, styleDef, styleDefs);
	}


	// Creation
	public static TextButtonControl create (ViewGroup parent,
			CharSequence text, int fontSize, int fontStyle)
	{
		TextButtonControl button =
			new TextButtonControl (parent.getContext (), text, fontSize, fontStyle);
		parent.addView (button);
		return button;
	}
	public static TextButtonControl create (ViewGroup parent,
			CharSequence text, int fontSize, int fontStyle, int gravity)
	{
		TextButtonControl button =
			new TextButtonControl (parent.getContext (), text, fontSize, fontStyle, gravity);
		parent.addView (button);
		return button;
	}
	public static TextButtonControl create (ViewGroup parent,
			CharSequence text, Style.Data styleDef)
	{
		TextButtonControl button =
			new TextButtonControl (parent.getContext (), text, styleDef, null);
		parent.addView (button);
		return button;
	}
	public static TextButtonControl create (ViewGroup parent,
			CharSequence text, Style.Data styleDef, Style.Data[] styleDefs)
	{
		TextButtonControl button =
			new TextButtonControl (parent.getContext (), text, styleDef, styleDefs);
		parent.addView (button);
		return button;
	}

	protected void init (CharSequence text,
		Style.Data styleDef, Style.Data[] styleDefs)
	{
		m_Text = text;
		m_StyleDef = styleDef;
		// Without a table, a copy of styleDef becomes the only entry, so getCurrentStyleData
		// always has an array to index.
		m_StyleDefs = ((styleDefs != null) ? styleDefs :
			new Style.Data[] { new Style.Data (styleDef) });

		// create reads the current style, so m_StyleDef and m_StyleDefs must be set before this
		// call.
		create ();
	}
	protected void create ()
	{
		Style.Data sd = getCurrentStyleData ();
		setBackgroundColor (sd.getBgColor ());

		m_TextView = Utils.Label.create (this, m_Text,
			sd.getFontSize (), sd.getTextColor (), sd.getFontStyle (), sd.getGravity ());

		// Each strip gets the border color; doLayout later places the strips on the four edges.
		m_TopSplitterView = Utils.Splitter.create (this, sd.getBorderColor ());
		m_BottomSplitterView = Utils.Splitter.create (this, sd.getBorderColor ());
		m_LeftSplitterView = Utils.Splitter.create (this, sd.getBorderColor ());
		m_RightSplitterView = Utils.Splitter.create (this, sd.getBorderColor ());
	}


	// Properties
	public int getStyle ()
		{ return m_Style; }
	public void setStyle (int style)
	{
		// Setting the same state again skips the restyle and the layout pass.
		if (m_Style != style)
		{
			m_Style = style;

			updateStyle ();
		}
	}

	public CharSequence getText ()
		{ return m_Text; }
	public void setText (CharSequence text)
	{
		TextView tv = m_TextView;
		m_Text = text;
		tv.setText (text);

		// Lays out again so the label is measured against the new text.
		doLayout ();
	}

	public int getPaddingX ()
		{ return m_PaddingX; }
	public void setPaddingX (int value)
		{ m_PaddingX = value; }

	public int getPaddingY ()
		{ return m_PaddingY; }
	public void setPaddingY (int value)
		{ m_PaddingY = value; }

	public void setPadding (int x, int y)
		{ m_PaddingX = x; m_PaddingY = y; }

	public int getSplitterSize ()
		{ return m_SplitterSize; }
	public void setSplitterSize (int value)
		{ m_SplitterSize = value; }

	public int getMinWidth ()
		{ return m_MinWidth; }
	public void setMinWidth (int value)
		{ m_MinWidth = value; }

	public int getMinHeight ()
		{ return m_MinHeight; }
	public void setMinHeight (int value)
		{ m_MinHeight = value; }

	public int getContentWidth ()
		{ return m_ContentWidth; }
	public void setContentWidth (int value)
		{ m_ContentWidth = value; } // dp

	public int getContentHeight ()
		{ return m_ContentHeight; }
	public void setContentHeight (int value)
		{ m_ContentHeight = value; } // dp


	// Styling
	protected void updateStyle ()
	{
		// Reapplies every style property to the views create built, since a state switch may
		// change any of them, then lays out again because a new font size changes the label
		// height.
		Style.Data sd = getCurrentStyleData ();
		setBackgroundColor (sd.getBgColor ());

		m_TextView.setTextColor (sd.getTextColor ());
		m_TextView.setGravity (sd.getGravity ());
		Utils.Label.setTextSize (m_TextView, sd.getFontSize ());
		Utils.Label.setFontWeight (m_TextView, sd.getFontStyle ());

		m_TopSplitterView.setBackgroundColor (sd.getBorderColor ());
		m_BottomSplitterView.setBackgroundColor (sd.getBorderColor ());
		m_LeftSplitterView.setBackgroundColor (sd.getBorderColor ());
		m_RightSplitterView.setBackgroundColor (sd.getBorderColor ());

		doLayout ();
	}
	/**
	 * Returns a new merge of the state entry over m_StyleDef, or m_StyleDef itself when m_Style is
	 * outside the table, as Style.Unknown is. With the default constructor and Highlighted, the
	 * colors come from entry 2, size 20 and center gravity come from the base, and the font style
	 * is the base style OR bold.
	 */
	protected Style.Data getCurrentStyleData ()
	{
		Style.Data styleDef =
			((m_Style >= 0) && (m_Style < m_StyleDefs.length)) ?
				m_StyleDefs[m_Style] : null;
		return ((styleDef != null) ?
			new Style.Data (styleDef, m_StyleDef) :
			m_StyleDef);
	}

	// UI implementation
	@Override
	protected void onMeasure (int widthSpec, int heightSpec)
	{
		int w, h;

		// The label is measured in the space left after padding on both sides, keeping the
		// parent's measure mode.
		w = MeasureSpec.getSize (widthSpec);
		int bw = MeasureSpec.getMode (widthSpec);
		int pw = Screen.ddpX (m_PaddingX * 2);
		w = Math.max (w - pw, 0);

		h = MeasureSpec.getSize (heightSpec);
		int bh = MeasureSpec.getMode (heightSpec);
		int ph = Screen.ddpY (m_PaddingY * 2);
		h = Math.max (h - ph, 0);

		m_TextView.measure (MeasureSpec.makeMeasureSpec (w, bw),
			MeasureSpec.makeMeasureSpec (h, bh));
		int tw = m_TextView.getMeasuredWidth ();
		// Padding is added back only for a label with width, so a zero-width label gives a zero
		// width unless a minimum or a content width applies.
		if (tw > 0)
			tw += pw;
		if (m_MinWidth > 0)
			tw = Math.max (tw, Screen.ddpX (m_MinWidth));
		// For a label 100 px wide and padding that converts to 40 px for both sides, the width is
		// 140; a minimum converting to 160 px lifts it to 160, and a content width then overrides
		// either value.
		if (m_ContentWidth > 0)
			tw = Screen.ddpX (m_ContentWidth);

		int th = m_TextView.getMeasuredHeight ();
		if (th > 0)
			th += ph;
		if (m_MinHeight > 0)
			th = Math.max (th, Screen.ddpY (m_MinHeight));
		if (m_ContentHeight > 0)
			th = Screen.ddpY (m_ContentHeight);

		setMeasuredDimension (tw, th);
	}
	@Override
	protected void doLayout (int w, int h)
	{
		int x = 0, y = 0;

		int sw = Screen.ddpX (m_SplitterSize);
		int sh = Screen.ddpY (m_SplitterSize);

		// The strips run along the full edges, each splitter-size thick, and overlap at the
		// corners.
		m_TopSplitterView.layout (x, y, x + w, y + sh);
		m_BottomSplitterView.layout (x, y + h - sh, x + w, y + h);
		m_LeftSplitterView.layout (x, y, x + sw, y + h);
		m_RightSplitterView.layout (x + w - sw, y, x + w, y + h);


		int px = Screen.ddpX (m_PaddingX);
		x += px;
		w = Math.max (w - px * 2, 0);
		int py = Screen.ddpY (m_PaddingY);
		y += py;
		h = Math.max (h - py * 2, 0);


		// The label is measured again against the final inner area and gets the full inner width,
		// so its gravity handles the horizontal alignment while it is centered vertically.
		m_TextView.measure (MeasureSpec.makeMeasureSpec (w, MeasureSpec.AT_MOST),
			MeasureSpec.makeMeasureSpec (h, MeasureSpec.AT_MOST));
		int th = m_TextView.getMeasuredHeight ();
		// Example: h 60 and py 10 leave y 10 and h 40, so a 24 px label gets ty = 10 + 8 = 18.
		int ty = y + (h - th) / 2;
		m_TextView.layout (x, ty, x + w, ty + th);
	}
}
