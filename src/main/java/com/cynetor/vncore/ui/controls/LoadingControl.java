/*
 * Shows a centered "Loading" title, a caller-supplied info line and a row of three icons animated
 * in a three-step cycle. A Timer ticks every 300 ms and posts update() to the UI thread, which
 * advances m_CurrentStep and swaps the icons' drawables. The timer runs from construction until
 * detach and is recreated on attach, so a null m_ItemsTimer means no animation is running.
 * doLayout stacks title, info line and icon row as one block centered in the content area.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.vncore.R;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingControl extends BaseView
{
	/**
	 * Animation step, kept at 1, 2 or 3; the constructor's initial drawables match step 1.
	 */
	protected int m_CurrentStep = 1;
	
	protected TextView m_LoadingLabel = Utils.Label.create(this, "Loading", 24, -15132391, Font.Style.Book, Gravity.LEFT);
	protected TextView m_InfoLabel;
	protected ImageView m_Item1;
	protected ImageView m_Item2;
	protected ImageView m_Item3;
	
	protected Timer m_ItemsTimer;
	
	public LoadingControl(Context context, String text) {
		super(context);

		m_InfoLabel = Utils.Label.create(this, text, 20, -8421505, Font.Style.Book);

        m_Item1 = Utils.Icon.create(this, R.drawable.progress_dark);
        m_Item2 = Utils.Icon.create(this, R.drawable.progress_light);
        m_Item3 = Utils.Icon.create(this, R.drawable.progress_light);

        startItemsTimer();
	}

	private void startItemsTimer() {
        // Ticks every 300 ms from construction until detached, and again once re-attached.
        // TimerTask runs off the UI thread, so each tick posts update() to the UI thread.
        m_ItemsTimer = new Timer();
        m_ItemsTimer.schedule(new TimerTask() {			
			@Override
			public void run() {		
				Utils.Thread.runOnUiThread(getContext(), new Runnable() {
					@Override
					public void run() {
						update();
					}
				});
			}
        }, 0L, 300L);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (m_ItemsTimer == null)
			startItemsTimer();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelling stops ticks while off screen; nulling lets onAttachedToWindow start a fresh
		// timer.
		if (m_ItemsTimer != null) {
			m_ItemsTimer.cancel();
			m_ItemsTimer = null;
		}
		super.onDetachedFromWindow();
	}
	
	public void setText(String text) {
		m_InfoLabel.setText(text);
		
		doLayout();
	}
	
	private double defaultHeightRatio = 1.0;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);		
		int contentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		
		// A zero height, as from an unspecified spec, becomes width times defaultHeightRatio:
		// width 300 gives 300x300.
		if (contentHeight <= 0)
		{
			contentHeight = (int) (contentWidth * defaultHeightRatio);
		}
				
		setMeasuredDimension(contentWidth, contentHeight);		
	}
	
	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		m_LoadingLabel.measure(0, 0);
		m_InfoLabel.measure(0, 0);
		
		m_Item1.measure(0, 0);
		m_Item2.measure(0, 0);
		m_Item3.measure(0, 0);
		
		// Icons are laid out at half their measured size.
		int itemHeight = m_Item1.getMeasuredHeight() / 2;
		int itemWidth = m_Item1.getMeasuredWidth() / 2;
		
		int laodingW = m_LoadingLabel.getMeasuredWidth();
		int loadingH = m_LoadingLabel.getMeasuredHeight();
		int infoW = m_InfoLabel.getMeasuredWidth();
		int infoH = m_InfoLabel.getMeasuredHeight();		
		// Block height is title, gap g = Screen.ddpY(5), info line, gap 3g, icon row; the block's
		// top is placed half that height above the vertical center.
		int dataHeight = Screen.ddpY(5) + loadingH + infoH + Screen.ddpY(5) * 3 + itemHeight;
		
		int y = (contentHeight / 2) - (dataHeight/2);
		int x = (contentWidth / 2) - (laodingW / 2);
		
		m_LoadingLabel.layout(x, y, x +laodingW, y + loadingH );

		y += Screen.ddpY(5) + loadingH;
		x = (contentWidth / 2) - (infoW / 2);
		
		m_InfoLabel.layout(x, y, x + infoW , y + infoH);
		
		y += Screen.ddpY(5) * 3 + infoH;
		// Three icons with two gaps of Screen.ddpX(3), centered as one row.
		int itemsWidth = itemWidth * 3 + Screen.ddpX(3) * 2;
		
		x = (contentWidth / 2) - (itemsWidth / 2);
		
		m_Item1.layout(x, y, x + itemWidth, y + itemHeight);
		
		x += Screen.ddpX(3) + itemWidth;
		m_Item2.layout(x, y, x + itemWidth, y + itemHeight);
		
		x += Screen.ddpX(3) + itemWidth;
		m_Item3.layout(x, y, x + itemWidth, y + itemHeight);
	}
	
	private void update() {
		// Cycles 1, 2, 3, 1; the first tick fires at once, so the first visible change is to step
		// 2.
		if (m_CurrentStep == 1 || m_CurrentStep == 2)
			m_CurrentStep++;
		else
			m_CurrentStep = 1;
		
		// The dark icon moves left to right across the row, and icons it has passed show the
		// medium drawable.
		switch (m_CurrentStep) {
		case 1:
			m_Item1.setImageResource(R.drawable.progress_dark);
			m_Item2.setImageResource(R.drawable.progress_light);
			m_Item3.setImageResource(R.drawable.progress_light);	
			break;
		case 2:
			m_Item1.setImageResource(R.drawable.progress_medium);
			m_Item2.setImageResource(R.drawable.progress_dark);
			m_Item3.setImageResource(R.drawable.progress_light);	
			break;
		case 3:
			m_Item1.setImageResource(R.drawable.progress_medium);
			m_Item2.setImageResource(R.drawable.progress_medium);
			m_Item3.setImageResource(R.drawable.progress_dark);	
			break;
		}
	}
	
	/*
	 * Static view helper methods.
	 */

	public static LoadingControl create(ViewGroup parent, String text) {
		LoadingControl loadingView = new LoadingControl(parent.getContext(), text);
		parent.addView(loadingView);
		return loadingView;
	}
}
