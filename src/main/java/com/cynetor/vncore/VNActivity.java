/*
 * Base activity that hides the title, keeps the screen on and stays in portrait unless rotation is
 * enabled through uiEnableOrientation. It forwards lifecycle events to an optional Google Maps
 * MapView and to the DataActivities instance when one exists. The MapView is built once in
 * onCreate, and only when the manifest meta-data and Play services allow it. Touch input can be
 * switched off as a whole through uiEnableTouch, which makes dispatchTouchEvent swallow every
 * event.
 */
package com.cynetor.vncore;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.cynetor.vncore.data.DataActivities;
import com.cynetor.vncore.ui.controls.VideoBase;
import com.cynetor.vncore.ui.core.UIGoogleMapDispatcher;
import com.cynetor.vncore.ui.core.UIOrientationEnabler;
import com.cynetor.vncore.ui.core.UITouchEnabler;
import com.cynetor.vncore.utils.CyneTorLog;

public class VNActivity extends AppCompatActivity implements UITouchEnabler, UIOrientationEnabler, UIGoogleMapDispatcher 
{
	protected MapView m_MapView = null;	    	
	protected boolean	m_EnableUI = true;
	protected boolean	m_EnableOrientation = false;
	    
    @Override protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

    	// Portrait is the default, matching m_EnableOrientation starting at false.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Built here so the map can receive the saved state; it stays null when maps are
		// unavailable.
		m_MapView = createMapView();
		if (m_MapView != null)
		{
			m_MapView.onCreate(savedInstanceState);
		}
	}	    
    
    @Override protected void onDestroy()
	{
		super.onDestroy();
		if (DataActivities.getInstance() != null)
		{
			DataActivities.getInstance().onActivityDestroy(this);	
		}
		
		// MapView needs its host's lifecycle calls forwarded to it, which this and the matching
		// blocks do for create, destroy, pause, resume, low memory and save state.
		if (m_MapView != null)
		{
			m_MapView.onDestroy();
		}
	}
    
    /**
     * Video services are set up on every start and released in onStop, so they exist only while
     * the activity is started.
     */
    @Override protected void onStart()
	{
		super.onStart();
		
		//  Init video services
		VideoBase.init(this);
		
		if (DataActivities.getInstance() != null)
		{
			DataActivities.getInstance().onActivityStart(this);	
		}
	}

	@Override protected void onStop()
	{
		super.onStop();

		//  deInit video services
		VideoBase.deinit();
		
		if (DataActivities.getInstance() != null)
		{
			DataActivities.getInstance().onActivityStop(this);	
		}
	}

	@Override protected void onPause()
	{
		super.onPause();
		//	Forward lifecycle to the map view
		if (m_MapView != null)
		{
			m_MapView.onPause();
		}
		if (DataActivities.getInstance() != null)
		{
			DataActivities.getInstance().onActivityPause(this);	
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
		//	Forward lifecycle to the map view
		if (m_MapView != null)
		{
			m_MapView.onResume();
		}
		if (DataActivities.getInstance() != null)
		{
			DataActivities.getInstance().onActivityResume(this);	
		}
	}

    @Override public void onLowMemory()
    {
    	super.onLowMemory();
		//	Forward lifecycle to the map view
		if (m_MapView != null)
		{
			m_MapView.onLowMemory();
		}
		if (DataActivities.getInstance() != null)
		{
			DataActivities.getInstance().onActivityLowMemory(this);	
		}
    }

	@Override public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		//	Forward lifecycle to the map view
		if (m_MapView != null)
		{
			m_MapView.onSaveInstanceState(savedInstanceState);
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (DataActivities.getInstance() != null)
		{
			DataActivities.getInstance().onActivityResult(this, requestCode, resultCode, intent);	
		}
	}
	
	public boolean uiEnableTouch()
	{
		return m_EnableUI;
	}

	public void uiEnableTouch(boolean value)
	{
		m_EnableUI = value;
	}

	@Override public boolean dispatchTouchEvent(MotionEvent pEvent)
	{
		// While touch is disabled, every event is reported as consumed, so no child view receives
		// it.
		return m_EnableUI ? super.dispatchTouchEvent(pEvent) : true;
	}

	//	UIOrientationEnabler
	public boolean uiEnableOrientation()
	{
		return m_EnableOrientation;
	}

	public void uiEnableOrientation(boolean value)
	{
		// Requests a new orientation only when the value actually changes, switching between
		// sensor-driven rotation and fixed portrait.
		if (m_EnableOrientation != value)
		{
			m_EnableOrientation = value;
			setRequestedOrientation(m_EnableOrientation ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Re-asserts portrait after any configuration change while rotation is off.
		if (!m_EnableOrientation)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	//	MapSupport
	protected boolean canMapView()
	{
		// Becomes true only when the manifest meta-data holds both the Play services version and
		// the Maps API key, and Play services report SUCCESS.
		boolean result = false;
		//  Read the Google Play services version and the Maps API key from the manifest meta-data
		int apiVersion = 0;
		String apiKey = null;
		// Any failure, such as absent meta-data, is swallowed and leaves the values at 0 and null,
		// which turns maps off.
		try
		{
			// Below HONEYCOMB_MR1 nothing is read, so maps are never used there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			{
				PackageManager pm = getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				apiVersion = ai.metaData.getInt("com.google.android.gms.version");
				apiKey = ai.metaData.getString("com.google.android.maps.v2.API_KEY");
			}
		}
		catch (Exception exc) {}

		if (apiVersion != 0 && apiKey != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			{
				int gpsAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				result = (gpsAvailable == ConnectionResult.SUCCESS);
			}
		}
		return result;
	}

	protected MapView createMapView()
	{
		MapView result = null;
		if (canMapView())
		{
			try
			{
				MapsInitializer.initialize(this);
				result = new MapView(this);
				// Created hidden, so the map shows only once a caller makes it visible.
				result.setVisibility(View.GONE);
			}
			catch (Exception exc)
			{
				// An initialization failure is logged, and the activity continues without a map.
				CyneTorLog.d(this, "MapsInitializer.initialize() failed:" + exc.toString());
			}
		}
		return result;
	}

	//	UIGoogleMapDispatcher	return null if map cannot be used
	public MapView getGoogleMapView()
	{
		return m_MapView;
	}
}
