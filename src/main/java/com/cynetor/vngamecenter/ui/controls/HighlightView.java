/*
 * Shows one highlight play as a single page. It draws a background image over the full view, a
 * centered play button, and below the button a title flanked by previous/next arrows, an info line
 * and a description. Its height is always the width times m_ContentHeightRatio. setHighlight
 * stores the play, tags the play button with it and calls update, which fills the image and text
 * views from the play and then calls doLayout(). doLayout stacks the text rows in whatever height
 * is left below the button. The arrows' visibility is the only place the next/previous flags are
 * kept.
 */
package com.cynetor.vngamecenter.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.ui.controls.ImageButtonControl;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vngamecenter.R;

//==============================================================
//===	HighlightView
//==============================================================
public class HighlightView extends BaseView
{
	//===
	//===	Views
	//===
	protected ImageControl m_BackImageView;
	protected ImageButtonControl m_PlayButton;
	protected ImageView m_NextArrowView;
	protected ImageView m_PrevArrowView;
	protected TextView m_TitleView;
	protected TextView m_InfoView;
	protected TextView m_DescriptionView;

	//===
	//===	Properties
	//===
	protected float m_ContentHeightRatio	= 0.88f;
	/**
	 * Horizontal inset, scaled through Screen.ddpX, applied to both sides of the text column; the
	 * previous/next arrows are centered inside these side gutters.
	 */
	protected int	m_OuterGutterX			= 30;

	protected int	m_InnerGutterX			= 10;
	/**
	 * Vertical gap, scaled through Screen.ddpY, added after the title row and after the info row;
	 * it is also subtracted once from the height left below the play button.
	 */
	protected int	m_InnerGutterY			= 5;

	/**
	 * Play button edge in unscaled units, scaled separately on each axis by Screen.ddpX and
	 * Screen.ddpY.
	 */
	protected int	m_PlayButtonSize		= 90;

	/**
	 * Play currently shown; null makes update blank the image and every text view.
	 */
	protected Game.Play	m_Highlight;

	//==============================================================
	//===	HighlightView()
	//==============================================================
	public HighlightView(Context context, View.OnClickListener listner) {
		super(context);

		// The background is scaled with CENTER_CROP and is laid out over the whole view in
		// doLayout, so the other views sit on top of its area.
		m_BackImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
		m_BackImageView.makeDarker();

		m_PlayButton = ImageButtonControl.create(this, R.drawable.video_play_button_b_64x64, null);
		m_NextArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_10x19);
		m_PrevArrowView = Utils.Icon.create(this, R.drawable.prev_indicator_g_10x19);
		m_TitleView = Utils.Label.create(this, "", 32, Color.WHITE, Font.Style.StagBold);
		m_InfoView = Utils.Label.create(this, "", 20, 0xFFbfbfbf, Font.Style.Book, true);
		m_DescriptionView = Utils.Label.create(this, "", 20, 0xFFf2f2f2, Font.Style.Book, true);

		// Clicks go to the caller's listener; setHighlight tags this button with the current play,
		// so the listener receives a view whose tag is the play it belongs to.
		m_PlayButton.setOnClickListener(listner);

	}

	//==============================================================
	//===	onMeasure()
	//==============================================================
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//
		// Width
		//
		int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
		//
		// Height
		//
		int contentHeight = Math.round(contentWidth * m_ContentHeightRatio);
		//
		// Measure itself
		//
		setMeasuredDimension(contentWidth, contentHeight);

	}

	//==============================================================
	//===	doLayout()
	//==============================================================
	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		//
		// Back image
		//
		int x = 0;
		int y = 0;
		int w = contentWidth;
		int h = contentHeight;
		m_BackImageView.measure(
			MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
		);
		m_BackImageView.layout(x, y, x + w, y + h);
		//
		// Play button
		//
		int playButtonW = Screen.ddpX(m_PlayButtonSize);
		int playButtonH = Screen.ddpY(m_PlayButtonSize);

		// The button is centered horizontally and placed a third of the way down the free vertical
		// space, e.g. a 1000x880 view with a 90px button gives x = (1000-90)/2 = 455 and y =
		// (880-90)/3 = 263.
		int playButtonX = x + (w - playButtonW) / 2;
		int playButtonY = y + (h - playButtonH) / 3;
		m_PlayButton.layout(playButtonX, playButtonY, playButtonX + playButtonW, playButtonY + playButtonH);
		//
		// Title
		//
		int outerGutterX = Screen.ddpX(this.m_OuterGutterX);
		// From here x, y, w and h describe the text column: inset by the outer gutter on both
		// sides, with w clamped at 0 for very narrow views, and starting at the bottom of the play
		// button.
		x += outerGutterX;
		w  = Math.max(w - outerGutterX * 2, 0);
		// h must be computed before y is moved because it uses the old top: with y=0, h=880 and
		// the button ending at 353, h becomes 527 and only then does y become 353.
		h  = y + h - (playButtonY + playButtonH);
		     y = playButtonY + playButtonH;

		int innerGutterY = Screen.ddpY(m_InnerGutterY);
		// One inner gutter is reserved from the remaining height, while the title itself starts
		// right at the button's bottom edge.
		h  = Math.max(h - innerGutterY, 0);

		// A height spec of 0 is MeasureSpec UNSPECIFIED, so the title takes its natural height,
		// with width capped at the column width.
		m_TitleView.measure(
			MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
			0
		);
		int titleH = m_TitleView.getMeasuredHeight();
		m_TitleView.layout(x, y, x + w, y + titleH);

		m_NextArrowView.measure(0, 0);
		int nextArrowW = m_NextArrowView.getMeasuredWidth();
		int nextArrowH = m_NextArrowView.getMeasuredHeight();
		// The next arrow is centered in the right outer gutter and vertically on the title row:
		// with a 30px gutter and a 10px arrow it sits at x+w+10.
		int nextArrowX = x + w + (outerGutterX - nextArrowW) / 2;
		int nextArrowY = y + (titleH - nextArrowH) / 2;
		m_NextArrowView.layout(nextArrowX, nextArrowY, nextArrowX + nextArrowW, nextArrowY + nextArrowH);

		m_PrevArrowView.measure(0, 0);
		int prevArrowW = m_PrevArrowView.getMeasuredWidth();
		int prevArrowH = m_PrevArrowView.getMeasuredHeight();
		// Mirror of the next arrow in the left gutter: x - 10 - 10 = x-20, so it spans x-20 to
		// x-10, inside the gutter from x-30 to x.
		int prevArrowX = x - prevArrowW - (outerGutterX - prevArrowW) / 2;
		int prevArrowY = y + (titleH - prevArrowH) / 2;
		m_PrevArrowView.layout(prevArrowX, prevArrowY, prevArrowX + prevArrowW, prevArrowY + prevArrowH);

		// Advance past the title and one gutter; h shrinks by the same amount and is clamped at 0.
		y += titleH + innerGutterY;
		h  = Math.max(h - titleH - innerGutterY, 0);

		//
		// Info
		//
		m_InfoView.measure(
			MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
			0
		);
		int infoH = m_InfoView.getMeasuredHeight();
		m_InfoView.layout(x, y, x + w, y + infoH);

		y += infoH + innerGutterY;
		h  = Math.max(h - infoH - innerGutterY, 0);

		//
		// Description
		//
		m_DescriptionView.measure(
			MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
			MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
		);
		// The description is the only row measured AT_MOST the remaining height h, so its box is
		// bounded by the space left below the info row.
		m_DescriptionView.layout(x, y, x + w, y + m_DescriptionView.getMeasuredHeight());

	}

	//==============================================================
	//===	activate()
	//==============================================================
	public void activate() {
	}

	//==============================================================
	//===	deactivate()
	//==============================================================
	public void deactivate() {
	}

	//==============================================================
	//===	getHighlight()
	//==============================================================
	public Game.Play getHighlight() {
		return m_Highlight;
	}

	//==============================================================
	//===	setHighlight()
	//==============================================================
	public void setHighlight(Game.Play highlight) {
		m_Highlight = highlight;
		// The tag carries the play to the play button's click listener; it is set even for null,
		// so a reused view does not keep an old play.
		m_PlayButton.setTag(highlight);
		update();
	}

	//==============================================================
	//===	isNextAvailable();
	//==============================================================
	public boolean isNextAvailable() {
		// Visibility doubles as the stored flag; there is no separate field.
		return m_NextArrowView.getVisibility() == View.VISIBLE;
	}

	//==============================================================
	//===	setNextAvailable()
	//==============================================================
	public void setNextAvailable(boolean value) {
		// INVISIBLE rather than GONE keeps the arrow's space; doLayout positions it explicitly
		// either way.
		m_NextArrowView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}

	//==============================================================
	//===	isPrevAvailable();
	//==============================================================
	public boolean isPrevAvailable() {
		return m_PrevArrowView.getVisibility() == View.VISIBLE;
	}

	//==============================================================
	//===	setPrevAvailable()
	//==============================================================
	public void setPrevAvailable(boolean value) {
		m_PrevArrowView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}

	//==============================================================
	//===	update()
	//==============================================================
	protected void update() {
		if (m_Highlight != null) {
			m_BackImageView.update(m_Highlight.getImage());
			m_TitleView.setText(m_Highlight.getTitle());
			// Info text is built only when both down and yardline exist: "down at yardline" on the
			// first line, then an optional clock and quarter on the second; e.g. 3rd, OWN 40, 2:15
			// and quarter 2 give "3rd at OWN 40\n2:15 Q2".
			if (m_Highlight.getDown() != null && m_Highlight.getYardline() != null) {
				String info = m_Highlight.getDown() + " at " + m_Highlight.getYardline() + "\n";
				if (m_Highlight.getClock() != null) {
					info += m_Highlight.getClock();
					info += " ";
				}
				long	quarter = m_Highlight.getQuarter();
				// Only quarters 1 to 4 get a "Q" label; 0, negatives, or 5 and above add nothing,
				// which leaves a trailing space if a clock was appended.
				if (quarter > 0 && quarter < 5) {
					info += "Q" + quarter;
				}
				m_InfoView.setText(info);
			}
			else {
				// Cleared so a reused view does not keep the previous play's info.
				m_InfoView.setText(null);
			}
			// A null or empty description falls back to the raw description.
			if (m_Highlight.getDescription() != null && m_Highlight.getDescription().length() > 0) {
				m_DescriptionView.setText(m_Highlight.getDescription());
			}
			else {
				m_DescriptionView.setText(m_Highlight.getRawDescription());
			}
		}
		else {
			m_BackImageView.update(null);
			m_TitleView.setText("");
			m_InfoView.setText("");
			m_DescriptionView.setText("");
		}
		// Text changes alter the row heights, so the layout is redone after every update.
		doLayout();
	}

}
