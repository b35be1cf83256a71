/*
 * Shows a fallback panel: a background image built from a configured image spec, with a message
 * label laid over it. Its height is the width times the background image's height ratio, and
 * getHeightRatio exposes that same ratio. update replaces the message and redoes the layout, which
 * spans the label across the full width and centers it vertically.
 */
package com.cynetor.vngamecenter.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

//==============================================================
//===	NAHighlightsView
//==============================================================
public class NAHighlightsView extends BaseView
{

	//===
	//===	Subviews
	//===
	protected ImageControl m_BackImageView;
	protected TextView m_DescriptionView;

	//==============================================================
	//===	NAHighlightsView()
	//==============================================================
	public NAHighlightsView(Context context, String message, Configs.ConfigImageSpec backSpec) {
		super(context);

		// Built from the given image spec and updated right away, before the first layout.
		m_BackImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, backSpec);
		m_BackImageView.update();

		m_DescriptionView = Utils.Label.create(this, message, 20, 0xFF000000, Font.Style.Book, Gravity.CENTER, true);
		// The label is measured at the full width, so 20 scaled units of padding on each side keep
		// the text off the edges.
		m_DescriptionView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);

		// Setting the message through update also runs a layout once construction is done.
		this.update(message);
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
		int contentHeight = (int)(contentWidth * m_BackImageView.getHeightRatio());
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
		int	x = 0;
		int y = 0;
		int w = contentWidth;
		int h = contentHeight;

		m_BackImageView.measure(
			MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
		);
		m_BackImageView.layout(x, y, x + w, y + h);

		// Label
		m_DescriptionView.measure(
			MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
			0
		);

		// Width is EXACTLY the full width and a height spec of 0 is UNSPECIFIED, so dW equals the
		// view width and dH is the wrapped text's natural height.
		int dW = m_DescriptionView.getMeasuredWidth();
		int dH = m_DescriptionView.getMeasuredHeight();

		x = 0;
		// Centers the label vertically: with contentHeight 500 and dH 61, y = 250 - 30 = 220. A
		// label taller than the view gets a negative y and extends past both edges.
		y = contentHeight / 2 - dH / 2;

		m_DescriptionView.layout(x, y, x+dW, y+dH);

	}

	//==============================================================
	//===	update()
	//==============================================================
	public void update(String message) {

		m_DescriptionView.setText(message);
		doLayout();
	}

	//==============================================================
	//===	getHeightRatio()
	//==============================================================
	public double getHeightRatio()
	{
		// Same ratio onMeasure uses, for callers that need this view's height for a given width.
		return m_BackImageView.getHeightRatio();
	}
}
