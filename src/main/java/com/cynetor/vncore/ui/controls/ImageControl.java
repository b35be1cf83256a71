/*
 * Shows a remote image through an inner network image view, with a centered spinner while loading
 * and timed retries on failure. A call to update(...) reaches updateImage, which hands the URL to
 * the shared request image loader and shows any copy held by Storage when the memory cache misses.
 * The inner ImageDisplay reports back: each bitmap it receives is saved, optionally rounded and
 * marks the control loaded, while the error marker id leads to loadFailed and a one-shot retry
 * timer. The timer posts its work back to the UI thread before any view is touched.
 */
package com.cynetor.vncore.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Connectivity;
import com.cynetor.vncore.data.Storage;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class ImageControl extends BaseView
{
	protected ImageDisplay m_ImageView;
	protected ProgressBar m_ImageProgressBar = null;
	/**
	 * Pending retry timer, or null when none is queued; startTimer checks for null, so at most one
	 * retry waits at a time.
	 */
	protected Timer m_RetryTimer;
	/**
	 * m_RetryCount is the number of retries allowed per load; m_Retrys counts those started since
	 * the last updateImage.
	 */
	protected int m_RetryCount = 0;
	protected int m_Retrys = 0;
	protected int m_RetryWaitTime = 2000;
	protected String m_RetryUrl = null;
	protected String m_Url;
	protected boolean m_Loaded = false;
	protected int m_Rounding;
	private double m_HeightRatio;

	public ImageControl(Context context) {
		super(context);

		addView(m_ImageView = new ImageDisplay(context));
	}

	public void setUrl(String url) {
		m_Url = url;
	}

	public void setRetryCount(int count) {
		m_Retrys = 0;
		m_RetryCount = count;
	}

	public void setRetryWaitTime(int timeMS) {
		m_RetryWaitTime = timeMS;
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		m_ImageView.setScaleType(scaleType);
	}

	public void update() {
		if(!m_Loaded && m_Url != null)
			updateImage();
	}

	/**
	 * Only skips the reload when this same URL is already loaded; a different URL, no URL yet or
	 * an unfinished load all go through updateImage.
	 */
	public void update(String url) {
		if(!m_Loaded || m_Url == null || !Utils.Str.equals(m_Url, url)) {
			m_Url = url;
			updateImage();
		}
	}

	public void update(String url, String retryUrl) {
		m_RetryUrl = retryUrl;
		update(url);
	}

	protected void updateImage() {
		m_Loaded = false;
		m_Retrys = 0;

		showProgress(m_Url != null && m_Url.length() > 0);

		ImageLoader loader = Requests.getInstance().getImageLoader();
		m_ImageView.setImageUrl(m_Url, loader);

		// On a memory-cache miss at the view's current size, a copy from Storage is shown at once
		// while the network load goes on; updateBitmap is used, so that copy is not written to
		// Storage again.
		if(m_Url != null && !loader.isCached(m_Url, m_ImageView.getWidth(), m_ImageView.getHeight())) {
			Bitmap storageBitmap = Storage.getInstance().readImage(m_Url);
			if (storageBitmap != null)
				m_ImageView.updateBitmap(storageBitmap);
		}
	}

	public void makeDarker() {
		m_ImageView.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
	}

	public void setHeightRatio(double ration)
	{
		m_HeightRatio = ration;
	}

	public double getHeightRatio()
	{
		return m_HeightRatio;
	}

	@SuppressLint("NewApi")
	public void setBitmap(Bitmap bitmap)
	{
		if(bitmap != null && m_ImageView != null)
		{
			// The bitmap becomes the view's background rather than its image, so an image set by a
			// later load draws on top of it.
			BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);

			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
				m_ImageView.setBackgroundDrawable(drawable);
			}
			else {
				m_ImageView.setBackground(drawable);
			}

			doLayout();
		}
	}

	public void setRounding(int rounding)
	{
		m_Rounding = rounding;
	}


	private void loaded() {
		m_Loaded = true;
		showProgress(false);
	}

	private void loadFailed() {
		if(Connectivity.getInstance().isOnline()) {
			// With m_RetryCount 2, the first and second failures schedule retries 1 and 2; the
			// third finds 2 < 2 false and removes the spinner.
			if(m_Retrys < m_RetryCount) {
				m_Retrys++;

				startTimer();
			}
			else {
				showProgress(false);
			}
		}
	}

	protected void retryImage() {
		stopTimer();

		m_ImageView.setImageUrl(null, null);

		// The retry URL is used only when m_Retrys has reached m_RetryCount: with a count of 3,
		// retries 1 and 2 reload m_Url and retry 3 loads m_RetryUrl.
		String url = (m_RetryUrl != null && m_Retrys == m_RetryCount ? m_RetryUrl : m_Url);
		if(Requests.getInstance() != null)
			m_ImageView.setImageUrl(url, Requests.getInstance().getImageLoader());
	}

	protected void startTimer() {
		if(m_RetryTimer == null) {
			m_RetryTimer = new Timer();

			// Runs once after m_RetryWaitTime ms (2000 by default) on the Timer's own thread, so
			// retryImage is posted to the UI thread.
			m_RetryTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Utils.Thread.runOnUiThread(getContext(), new Runnable() {
						@Override
						public void run() {
							retryImage();
						}
					});
				}
			}, m_RetryWaitTime);
		}
	}

	protected void stopTimer() {
		if(m_RetryTimer != null) {
			m_RetryTimer.cancel();
			m_RetryTimer = null;
		}
	}

	protected void showProgress(boolean show) {
		if(show && m_ImageProgressBar == null) {
			addView(m_ImageProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));
			doLayout();
		}
		else if(!show && m_ImageProgressBar != null) {
			removeView(m_ImageProgressBar);
			m_ImageProgressBar = null;
		}
	}

	/*
	 * Overriden super methods.
	 */

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		m_ImageView.measure(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(m_ImageView.getMeasuredWidth(), m_ImageView.getMeasuredHeight());
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		super.doLayout(contentWidth, contentHeight);

		m_ImageView.layout(0, 0, contentWidth, contentHeight);

		if(m_ImageProgressBar != null) {
			// The spinner is measured unconstrained, enlarged by half and centered: 32x32 becomes
			// 48x48 and, in 200x100 content, sits at (76, 26).
			m_ImageProgressBar.measure(0, 0);
			int w = m_ImageProgressBar.getMeasuredWidth() * 3 / 2;
			int h = m_ImageProgressBar.getMeasuredHeight() * 3 / 2;

			int x = (contentWidth - w) / 2;
			int y = (contentHeight - h) / 2;

			m_ImageProgressBar.layout(x, y, x + w, y + h);
		}
	}

	/*
	 * Static image helper methods.
	 */

	public static ImageControl create(ViewGroup parent) {
		ImageControl imageControl = new ImageControl(parent.getContext());
		parent.addView(imageControl);
		return imageControl;
	}

	public static ImageControl create(ViewGroup parent, ImageView.ScaleType scaleType) {
		ImageControl imageControl = create(parent);
		imageControl.setScaleType(scaleType);
		return imageControl;
	}

	public static ImageControl create(ViewGroup parent, ImageView.ScaleType scaleType, int backColor) {
		ImageControl imageControl = create(parent, scaleType);
		imageControl.setBackgroundColor(backColor);
		return imageControl;
	}

	/**
	 * The spec's URL is only stored; nothing loads until update() is called.
	 */
	public static ImageControl create(ViewGroup parent, ImageView.ScaleType scaleType, Configs.ConfigImageSpec imageSpec) {
		ImageControl imageControl = create(parent, scaleType);
		if(imageSpec != null) {
			imageControl.setHeightRatio(imageSpec.getHeightRatio());
			imageControl.setUrl(imageSpec.getAbsoluteUrl());
		}
		return imageControl;
	}

	protected class ImageDisplay extends NetworkImageView {
		/**
		 * A negative marker id: the image view passes it to setImageResource when a request fails,
		 * where it is routed to loadFailed.
		 */
		private static final int ERROR_RES_ID = -1000;

		public ImageDisplay(Context context) {
			super(context);

			setErrorImageResId(ERROR_RES_ID);
		}

		@Override
		public void setImageBitmap(Bitmap bm) {
			if(bm != null)
				Storage.getInstance().writeImage(getImageURL(), bm);

			updateBitmap(bm);
		}

		protected void updateBitmap(Bitmap bm) {
			if(m_Rounding > 0 && bm != null)
				bm = Utils.Image.getRoundedRectBitmap(bm, m_Rounding);

			super.setImageBitmap(bm);

			if(bm != null)
				loaded();
		}

		@Override
		public void setImageResource(int resId) {

			if(resId > 0) {
				String imageRes = String.valueOf(resId);
				ImageLoader.ImageCache imageCache = Requests.getInstance().getImageCache();

				Bitmap bitmap = imageCache.getBitmap(imageRes);
				if (bitmap == null) {
					Resources res = getResources();
					if (res != null) {
						System.gc();
						bitmap = BitmapFactoryInstrumentation.decodeResource(res, resId);
						if(bitmap != null)
							imageCache.putBitmap(imageRes, bitmap);
					}
				}

				updateBitmap(bitmap);
			}

			// Every id other than the error marker, 0 included, marks the control loaded and hides
			// the spinner.
			if(resId == ERROR_RES_ID)
				loadFailed();
			else
				loaded();
		}
	}
}
