/*
 * Keeps process-wide screen state and converts between unit systems from it. initialize stores a
 * context and passes its display metrics to initDisplayMetrics. That method derives per-axis scale
 * factors against 160 logical pixels per inch, the diagonal in inches and the tablet flag. The
 * conversion, size-class and size getters all read these statics, so initialize must run first.
 * The available size is computed lazily from an Activity window once and then kept; Orientation
 * turns configurations into its own three codes, and the lock checks query the power service
 * through the stored context.
 */
package com.cynetor.vncore.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class Screen {
	
	/***********************************************************************************************
	 * Members:
	 ***********************************************************************************************/
	protected static final float m_xlpi = 160.0f;		          // Current x logical pixels per inch.
	protected static final float m_ylpi = 160.0f;		          // Current y logical pixels per inch.
	/**
	 * Points per inch. dipFromPoint multiplies by 160/72, so 12 points become round(26.67) = 27.
	 */
	protected static final float m_ptlpi = 72.0f;		          // Logical pixels to points conversation.
	
	protected static Context m_Context = null; 		              // Current context.
	protected static DisplayMetrics m_DisplayMetrics = null;      // Current display metrics.
	/**
	 * Each factor is 160 divided by that axis's dpi. It stays 1 until initDisplayMetrics runs, and
	 * also when the dpi is not positive.
	 */
	protected static float m_ScaleFactorX = 1.0f; 	 	          // Scale factor for x units conversation.
	protected static float m_ScaleFactorY = 1.0f; 	 	          // Scale factor for y units conversation.
	protected static boolean m_IsTablet = false;                  // Is tablet device.
	/**
	 * Diagonal in inches, 0 until initialized. isSmall, isMedium, isLarge and isTablet all derive
	 * from it.
	 */
	protected static double m_ScreenDiagonal = 0.0;

	/***********************************************************************************************
	 * Orientation:
	 ***********************************************************************************************/
	public static class Orientation {
		public final static int Unkown = 0;
		public final static int Portrait = 1;
		public final static int Landscape = 2;
		
		/**
		 * Only an Activity context is examined. Any other context, or null, gives Unkown, as does
		 * an exception while reading the configuration.
		 */
		public static int currentOrientaton(Context context) {
			int orientation = Orientation.Unkown;
			try {
				Activity activity = null;
				if (context != null) {
					if (context instanceof Activity) {
						activity = (Activity)context;
					}
				}
				
				if (activity != null) {
					Configuration currentConfiguration = activity.getResources().getConfiguration();
					orientation = currentOrientaton(currentConfiguration);		
				}
			}
			catch (Exception exception) {
				orientation = Orientation.Unkown;
			}
			
			return orientation;
		}
		
		public static int currentOrientaton(Configuration configuration) {
			int orientation = Orientation.Unkown;
			try {
				// Configuration values other than portrait and landscape keep Unkown. A null
				// configuration throws inside the try and also ends as Unkown.
				switch (configuration.orientation) {
					case Configuration.ORIENTATION_PORTRAIT:
						orientation = Portrait;
						break;
					case Configuration.ORIENTATION_LANDSCAPE:
						orientation = Landscape;
						break;
				}
			} 
			catch (Exception exception) {
				orientation = Unkown;
			}
			return orientation;
		}
		
		public static boolean validOrientaton(int orientation) {
			return (orientation == com.cynetor.vncore.utils.Screen.Orientation.Portrait) ||
				   (orientation == com.cynetor.vncore.utils.Screen.Orientation.Landscape);
		}
	}
	
	/***********************************************************************************************
	 * Initialization:
	 ***********************************************************************************************/
	public static void initialize(Context context) {
		// Stores the context before reading metrics, because isLocked, isUnlocked and
		// calculateAvailableSize use it later for system services. A null context throws
		// NullPointerException on the next line.
		m_Context = context;
		initDisplayMetrics(m_Context.getResources().getDisplayMetrics());
	}
	
	public static void initDisplayMetrics(DisplayMetrics metrics) {
		m_DisplayMetrics = metrics;
		// Example: an xdpi of 320 gives a factor of 160/320 = 0.5, so dipX(100) returns 50 and
		// ddpX(50) returns 100.
		m_ScaleFactorX = (0.0f < m_DisplayMetrics.xdpi) ? (com.cynetor.vncore.utils.Screen.m_xlpi / m_DisplayMetrics.xdpi) :  1.0f; 
		m_ScaleFactorY = (0.0f < m_DisplayMetrics.ydpi) ? (com.cynetor.vncore.utils.Screen.m_ylpi / m_DisplayMetrics.ydpi) :  1.0f;

		float xInches = 0.0f;
		if (0.0f < m_DisplayMetrics.xdpi) {
			xInches = m_DisplayMetrics.widthPixels / m_DisplayMetrics.xdpi;
		}
		float yInches = 0.0f;
		if (0.0f < m_DisplayMetrics.ydpi) {
			yInches = m_DisplayMetrics.heightPixels /m_DisplayMetrics.ydpi;
		}
		// Example: 1080 by 1920 pixels at 400 dpi on both axes is 2.7 by 4.8 inches, a 5.51-inch
		// diagonal. isLarge counts that as large, yet it stays under the 6-inch tablet threshold.
		m_ScreenDiagonal = Math.sqrt(Math.pow(xInches, 2.0)  + Math.pow(yInches, 2.0));
		m_IsTablet = m_ScreenDiagonal >= 6.0;
	}
	
	/***********************************************************************************************
	 * Get methods:
	 ***********************************************************************************************/
	public static int dipX(int ddpX) {
		return Math.round((float)ddpX * m_ScaleFactorX);
	}

	public static int dipY(int ddpY) {
		return Math.round((float)ddpY * m_ScaleFactorY);
	}
	
	public static int ddpX(int dipX) {
		// Dividing by the factor inverts dipX, but both directions round. With a factor of 0.5,
		// dipX(3) gives 2 and ddpX(2) gives 4.
		return Math.round((float)dipX / m_ScaleFactorX);
	}
	
	public static int ddpY(int dipY) {
		return Math.round((float)dipY / m_ScaleFactorY);
	}
	
	public static int dipFromPoint(int point) {	
		return Math.round((float)point * m_xlpi / m_ptlpi);
	}
	
	public static int ddpFromPoint(int point) {	
		// Uses the Y factor only, so the result matches the vertical axis. For example, 12 points
		// become 27, and with a ydpi of 320 that becomes 27 / 0.5 = 54.
		return com.cynetor.vncore.utils.Screen.ddpY(com.cynetor.vncore.utils.Screen.dipFromPoint(point));
	}	
	
	/***********************************************************************************************
	 * Size:
	 ***********************************************************************************************/
	public static int width() {
	    // Throws NullPointerException until the metrics are set, and height, maxSide and minSide
	    // share this precondition.
	    return m_DisplayMetrics.widthPixels;
	}

	public static int height() {
	   	return m_DisplayMetrics.heightPixels;
	}

	/**
	 * Cached result of calculateAvailableSize. Once set, it is never recomputed, so later window
	 * or orientation changes do not alter it.
	 */
	private static Point availableSize;
	public static int getAvailableWidth(Context context){
		if ( availableSize == null){
			calculateAvailableSize(context);
		}

		// When neither the argument nor the stored context is an Activity, the cache stays null
		// and 0 is returned. The computation is then retried on the next call.
		return ( availableSize != null ) ? availableSize.x : 0;
	}

	public static int getAvailableHeight(Context context){
		if ( availableSize == null){
			calculateAvailableSize(context);
		}

		return ( availableSize != null ) ? availableSize.y : 0;
	}

	public static int maxSide() {
	    return Math.max(width(), height());
	}
	
	public static int minSide() {
	    return Math.min(width(), height());
	}
	
	public static boolean isTablet() {
	    return m_IsTablet;
	}
	
	public static boolean isPhone() {
		return !m_IsTablet;
	}
	
	/***********************************************************************************************
	 * Screen status:
	 ***********************************************************************************************/
	@SuppressLint("NewApi")
	public static boolean isLocked() {
		PowerManager pm = (PowerManager)m_Context.getSystemService(Context.POWER_SERVICE);
		// Reports locked whenever the power service says the device is not interactive; isUnlocked
		// returns the exact negation.
		return !pm.isInteractive();
	}
	
	@SuppressLint("NewApi")
	public static boolean isUnlocked() {
		PowerManager pm = (PowerManager)m_Context.getSystemService(Context.POWER_SERVICE);
		return pm.isInteractive();
	}


	public static boolean isLarge() {
		// The three size classes split the diagonal at 4 and 5 inches with no gaps: 4.0 is small,
		// 4.5 is medium and 5.01 is large.
		return (m_ScreenDiagonal > 5);
	}

	public static boolean isMedium() {
		return ((m_ScreenDiagonal > 4) && (m_ScreenDiagonal <= 5));
	}

	public static boolean isSmall() {
		return (m_ScreenDiagonal <= 4);
	}

	private static void calculateAvailableSize(Context context){
		Activity activity = null;
		if( context instanceof Activity ){
			activity = (Activity )context;
		}

		// Falls back to the context stored by initialize when the argument is not an Activity.
		if ( activity == null && m_Context instanceof Activity ){
			activity = (Activity )m_Context;
		}

		if ( activity != null ) {
			Rect rectangle    = new Rect();
			Window window     = activity.getWindow();

			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

			// Calculate the top of status bar
			int heightStatusBar   = rectangle.top;
			// The visible frame's top can be 0, so the system status_bar_height dimension is used
			// instead.
			if( heightStatusBar <= 0 ){
				heightStatusBar = getStatusBarHeight( activity.getResources() );
			}

			// Get an access to display
			WindowManager wm = (WindowManager)m_Context.getSystemService(Context.WINDOW_SERVICE);
			// The window service is taken from the stored context, not the activity, so initialize
			// must have run even when an Activity is passed in.
			Display display = wm.getDefaultDisplay();

			availableSize = new Point();

			int width  = 0;
			int height = 0;

			// Both branches subtract the status bar from the display height. For example, a 1080
			// by 1920 display with a 63-pixel status bar yields 1080 by 1857.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				width  = display.getWidth();
				height = display.getHeight();

				availableSize.x = width;
				availableSize.y = height - heightStatusBar;

			} else {
				// Get Available Size (deduct menu)
				display.getSize(availableSize);

				// Deduct status bar size.
				availableSize.y -= heightStatusBar;
			}
		}
	}

	private static int getStatusBarHeight(final Resources resources){
		int result = 0;
		// getIdentifier returns 0 when the platform has no such dimension, which leaves the height
		// at 0.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = resources.getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
