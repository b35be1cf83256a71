/*
 * Startup screen panel that shows either a full-size background image or a centered status
 * message, with optional upgrade and skip buttons under the message and a progress label and
 * progress bar near the bottom. Callers fill it through setStatusContent, setProgressContent or
 * setContent. Each of these replaces all four pieces at once, hides whatever is passed as null and
 * then re-runs layout. doLayout positions every child from the panel size alone. Button clicks are
 * forwarded to the registered Listener.
 */
package com.cynetor.stadium.ui.startup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.R;
import com.cynetor.vncore.ui.controls.RoundedTextButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class StatusPanel extends ContentPanel
{
	public ImageView m_IconView = null;
	public TextView m_StatusLabel = null;
	public TextView m_ProgressLabel = null;
    public ProgressBar m_ProgressBar = null;
	public RoundedTextButtonControl m_UpgradeBtn = null;
    public RoundedTextButtonControl skipBtn = null;

	/**
	 * Read at click time, so it may be set or replaced after construction; clicks are dropped
	 * while it is null.
	 */
	protected Listener	m_Listener = null;

	public StatusPanel(Context context)
	{
        super(context);
        initialize();
	}

    /**
     * Creates every child once, and the constructor runs it. The progress bar and both buttons
     * start GONE and the labels start empty, so only the background shows until setContent runs.
     * It ends with onOrientationChanged() so the background bitmap is loaded at construction.
     */
    protected void initialize()
    {
        m_IconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_XY);
        // Status text color; two build targets use a different value.
        int color = 0xffbfbfbf;
        if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY || BuildConfig.APP_TARGET == App.AppTarget.DEMO) {
	        color = 0xff595959;
        }
        m_StatusLabel = Utils.Label.create(this, "", 22, color, Font.Style.Regular, Gravity.CENTER, true);
        m_ProgressLabel = Utils.Label.create(this, "", 18, 0xffbfbfbf, Font.Style.Regular, Gravity.CENTER, false);
        m_ProgressBar = Utils.Progress.create(this, View.GONE);

        m_UpgradeBtn = new RoundedTextButtonControl(getContext(), "", 24, 0xffffffff, 0xff0180b3, new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                if (m_Listener != null)
                {
                    m_Listener.onUpgrade();
                }
            }
        });
        addView(m_UpgradeBtn);
        m_UpgradeBtn.setVisibility(View.GONE);

        skipBtn = new RoundedTextButtonControl(getContext(), "", 24, 0xffffffff, 0xff4c4c4c, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_Listener != null) {
                    m_Listener.onSkip();
                }
            }
        });
        addView(skipBtn);
        skipBtn.setVisibility(View.GONE);

        onOrientationChanged();
    }

    @SuppressWarnings("SuspiciousNameCombination") @Override
	protected void doLayout(int w, int h)
	{
		//  Image occupies the rectangle(background for whole panel size)
        m_IconView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        // The top edge is moved up by the status bar height, so the image also extends under the
        // system status bar.
        m_IconView.layout(0, -getSystemStatusBarHeight(), w, h);

		// Labels may use at most four fifths of each dimension as AT_MOST limits; for example, a
		// 1080 x 1920 panel gives 864 x 1536.
		int contentWidth = w * 4 / 5;
		int contentHeight = h * 4/5;

		int contentWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST);
		int contentHeightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST);

		//	Status label
		m_StatusLabel.measure(contentWidthSpec, contentHeightSpec);
		int statusLabelWidth = m_StatusLabel.getMeasuredWidth();
		int statusLabelHeight = m_StatusLabel.getMeasuredHeight();
		// The label is centered both ways: a 400 x 60 label in a 1080 x 1920 panel lands at left
		// 340, top 930.
		int statusLeft = (w - statusLabelWidth) / 2;
        int statusTop = (h - statusLabelHeight) / 2;
		m_StatusLabel.layout(statusLeft, statusTop, statusLeft + statusLabelWidth, statusTop + statusLabelHeight);
        //  Upgrade button
        m_UpgradeBtn.measure(MeasureSpec.makeMeasureSpec(w - Screen.ddpX(25) * 2, MeasureSpec.EXACTLY), 0);
        int btnWidth = m_UpgradeBtn.getMeasuredWidth();
        int btnHeight = m_UpgradeBtn.getMeasuredHeight();
        int x = Screen.ddpX(25);
        // Buttons start ddpX(25) below the status label, so they move with the label's height.
        int y = statusTop + statusLabelHeight + Screen.ddpX(25);
        m_UpgradeBtn.layout(x, y, x + btnWidth, y + btnHeight);
	    //  Skip button
        skipBtn.measure(MeasureSpec.makeMeasureSpec(w - Screen.ddpX(25) * 2, MeasureSpec.EXACTLY), 0);
        int skipBtnWidth = skipBtn.getMeasuredWidth();
        int skipBtnHeight = skipBtn.getMeasuredHeight();
        int skipX = x;
        // Skip sits ddpY(5) below the upgrade button's slot, and that slot is sized from the
        // upgrade button's measured height whether or not that button is visible.
        int skipY = y + btnHeight + Screen.ddpY(5);
        skipBtn.layout(skipX, skipY, skipX + skipBtnWidth, skipY + skipBtnHeight);
		//	Progress label
        m_ProgressLabel.measure(contentWidthSpec, 0);
        int progressLabelWidth = m_ProgressLabel.getMeasuredWidth();
        int progressLabelHeight = m_ProgressLabel.getMeasuredHeight();
        int progressLeft = (w - progressLabelWidth) / 2;
        // The progress label is anchored to the bottom with an orientation-dependent margin: for a
        // 30 px label, its top is h - 40 in landscape and h - 45 in portrait.
        int progressTop = h - (m_Orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 * progressLabelHeight / 3 : 3 * progressLabelHeight / 2);
        m_ProgressLabel.layout(progressLeft, progressTop, progressLeft + progressLabelWidth, progressTop + progressLabelHeight);
        //	Progress bar
        m_ProgressBar.measure(0, 0);
        // The bar is laid out at twice its natural size. A 48 x 48 measurement gives 96 x 96,
        // centered horizontally, with its top one bar height below the vertical middle.
        int pbWidth = 2 * m_ProgressBar.getMeasuredWidth();
        int pbHeight = 2 * m_ProgressBar.getMeasuredHeight();
        int pbLeft = (w - pbWidth) / 2;
        int pbTop = h / 2 + pbHeight;
        m_ProgressBar.layout(pbLeft, pbTop, pbLeft + pbWidth, pbTop + pbHeight);
	}

	/**
	 * Loads the same splash resource in both orientations and only switches the scale type:
	 * CENTER_CROP in landscape crops to keep the aspect ratio, while FIT_XY in portrait stretches
	 * the image to the view.
	 */
	@Override public void onOrientationChanged()
	{
		//	Background image
		int resId = R.drawable.app_splash_portrait;
		m_IconView.setScaleType(m_Orientation == Configuration.ORIENTATION_LANDSCAPE ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
		Bitmap bmp = Utils.Image.decodeBitmapFromResource(getResources(), resId);
        // A failed decode leaves whatever image the view already had.
        if (bmp != null)
		{
			m_IconView.setImageBitmap(bmp);
		}
	}

	/**
	 * Status only: hides both buttons as well as the progress text and bar.
	 */
	public void setStatusContent(String status)
	{
		setContent(status, null, null, null);
	}

	public void setStatusContent(String status, String upgradeBtnTitle, String skipBtnTitle)
	{
		setContent(status, upgradeBtnTitle, skipBtnTitle, null);
	}

	/**
	 * Progress only: clears the status text and the buttons, which brings the background image
	 * back.
	 */
	public void setProgressContent(String progress)
	{
		setContent(null, null, null, progress);
	}

	public void setListener(Listener listener)
	{
		m_Listener = listener;
	}

	/**
	 * Each call overwrites all four parts, and each null hides its part, so every call must pass
	 * everything that should stay on screen.
	 */
	public void setContent(String status, String upgradeBtnTitle, String skipBtnTitle, String progress)
	{
		m_StatusLabel.setText(status);
		m_ProgressLabel.setText(progress);
		m_ProgressBar.setVisibility(progress != null ? View.VISIBLE : View.GONE);
        // The background shows only when there is no status text.
        m_IconView.setVisibility(status != null ? View.GONE : View.VISIBLE);
		m_UpgradeBtn.setTitle(upgradeBtnTitle);
		m_UpgradeBtn.setVisibility(upgradeBtnTitle != null ? View.VISIBLE : View.GONE);
        skipBtn.setTitle(skipBtnTitle);
        skipBtn.setVisibility(skipBtnTitle != null ? View.VISIBLE : View.GONE);
		// Re-runs layout so the new texts and visibilities take effect.
		doLayout();
	}

	/**
	 * Gets the status bar height in pixels, first from the platform's status_bar_height dimension.
	 * If that yields 0 and the context is an Activity, it uses the top of the visible window frame
	 * instead. It returns 0 when both fail.
	 */
	protected int getSystemStatusBarHeight()
	{
		int result = 0;
		if (result == 0)
		{
			int resourceID = getResources().getIdentifier("status_bar_height", "dimen", "android");
			// getIdentifier returns 0 when the dimension does not exist.
			if (resourceID > 0)
			{
				result = getResources().getDimensionPixelSize(resourceID);
			}
		}

		if (result == 0)
		{
			Activity activity = (getContext() != null && getContext() instanceof Activity) ? (Activity)getContext() : null;
			if (activity != null)
			{
				Rect rect = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				result = rect.top;
			}
		}
		return result;
	}

	/**
	 * Implemented by the panel's owner to react to the upgrade and skip buttons.
	 */
	public interface Listener
	{
		void	onUpgrade();
        void    onSkip();
	}
}
