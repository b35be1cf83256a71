/*
 * Tracks whether the device has a connected network and reports network changes to Analytics.
 * Connectivity is a single shared instance created by initInstance. ConnectivityReceiver forwards
 * each broadcast intent to updateConnection. That method first sets the network type and
 * DataActivity status from the intent, or from the active network when the intent is not enough,
 * then runs the Wi-Fi or mobile check according to the intent action. m_CurrentSSID and
 * m_CurrentMobileCarrier remember the last reported network so that each connect and disconnect is
 * sent once per change.
 */
package com.cynetor.vncore.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cynetor.vncore.utils.CyneTorLog;

public class Connectivity extends DataActivity
{
	protected static Connectivity g_Instance = null;

	/**
	 * Marks that no network is connected; it differs from TYPE_MOBILE and TYPE_WIFI, and isOnline
	 * and isOffline test only against this value.
	 */
	public static final int TYPE_NONE = -42;
	public static final int TYPE_MOBILE = 0;
	public static final int TYPE_WIFI = 1;

	private int			m_NetworkType = TYPE_NONE;
	private String		m_CurrentSSID = null;
	private String      m_CurrentMobileCarrier = null;

	protected Connectivity(Context context)
	{
		super(context);
	}

	/**
	 * Asks the system for the currently active network rather than the one an intent described; a
	 * missing ConnectivityManager or no active network both yield null, which marks the connection
	 * Failed.
	 */
	public void verify()
	{
		NetworkInfo networkInfo = null;
		ConnectivityManager conMan = (ConnectivityManager)m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null) {
			networkInfo = conMan.getActiveNetworkInfo();
		}
		updateConnectionInfo(networkInfo);
	}

	protected void updateConnection(Intent intent)
	{
		NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		// The intent's NetworkInfo describes the network that changed, so when it is missing or
		// disconnected another network may still be active, and verify asks the system instead.
		if (networkInfo == null || !networkInfo.isConnected())
			verify();
		else
			updateConnectionInfo(networkInfo);

		String action = intent.getAction();
		if (action != null)
		{
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{
				processWifiCheck(intent);
			}
			else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				processMobileCheck();
			}
		}
	}

	protected void updateConnectionInfo(NetworkInfo networkInfo)
	{
		// Status changes go through setStatus, which notifies listeners only when the value
		// differs, so repeated connected broadcasts do not re-trigger listeners; the Failed branch
		// also sends one CONNECTION_FAILED event per transition, carrying the status just set.
		boolean networkOK = (networkInfo != null && networkInfo.isConnected());
		if (networkOK)
		{
			m_NetworkType = networkInfo.getType();
			if(getStatus() != DataActivity.Status.Succeeded) {
				CyneTorLog.d(this, "Connected");
			}
			setStatus(DataActivity.Status.Succeeded);
		}
		else
		{
			m_NetworkType = TYPE_NONE;
			if(getStatus() != DataActivity.Status.Failed) {
				CyneTorLog.d(this, "Disconected");
				setStatus(DataActivity.Status.Failed);

				if (Analytics.getInstance() != null)
					Analytics.getInstance().send(Analytics.Categories.CONNECTION, Analytics.Actions.CONNECTION_FAILED,
							new Analytics.Property(Analytics.Properties.CONNECTION_FAILURE_TYPE, getStatus()));
			}
		}
	}

	public boolean isOnline()
	{
		return(m_NetworkType != TYPE_NONE);
	}

	public boolean isOffline()
	{
		return(m_NetworkType == TYPE_NONE);
	}

	public int getNetworkType()
	{
		return(m_NetworkType);
	}

	// Static Operations
	public static Connectivity initInstance(Context context)
	{
		g_Instance = new Connectivity(context);
		return(g_Instance);
	}

	public static void clearInstance()
	{
		g_Instance = null;
	}

	public static Connectivity getInstance()
	{
		return(g_Instance);
	}

	private void processWifiCheck(Intent intent)
	{
		WifiManager wifiManager = (WifiManager)m_Context.getSystemService(Context.WIFI_SERVICE);

		NetworkInfo wifi = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		// Expects the NETWORK_STATE_CHANGED_ACTION intent to carry a NetworkInfo extra; with none,
		// this throws and the receiver drops the broadcast.
		NetworkInfo.State wifiState = wifi.getState();
		if (wifiState == NetworkInfo.State.CONNECTED)
		{
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String ssid = wifiInfo.getSSID();
			if (ssid != null)
				ssid = ssid.replace("\"", "");
			CyneTorLog.d(this, "Wifi - Connected:" + ssid);

			// Save the MAC address!
			Settings.getInstance().setDeviceMacAddress(wifiInfo.getMacAddress());

			// Repeated CONNECTED broadcasts for the same network return here, so WIFI_CONNECTED is
			// sent once per new SSID.
			if (ssid == null || ssid.equals(m_CurrentSSID))
				return;

			m_CurrentSSID = ssid;
			CyneTorLog.d(this, "Wifi - SSID:" + m_CurrentSSID + "\t strength:" + wifiInfo.getRssi());
			Analytics.getInstance().send(Analytics.Categories.WIFI, Analytics.Actions.WIFI_CONNECTED,
					new Analytics.Property(Analytics.Properties.WIFI_SSID, m_CurrentSSID),
					new Analytics.Property(Analytics.Properties.WIFI_STRENGTH, wifiInfo.getRssi()));
		}

		if (wifiState == NetworkInfo.State.DISCONNECTED)
		{
			// A disconnect is reported only for a network previously reported as connected.
			if (m_CurrentSSID == null)
				return;

			CyneTorLog.d(this, "Wifi - Disconnected:" + m_CurrentSSID);
			Analytics.getInstance().send(Analytics.Categories.WIFI, Analytics.Actions.WIFI_DISCONNECTED,
					new Analytics.Property(Analytics.Properties.WIFI_SSID, m_CurrentSSID));
			m_CurrentSSID = null;
		}
	}

	private void processMobileCheck()
	{
		ConnectivityManager conMan = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (mobile != null)
		{
			NetworkInfo.State mobileState = mobile.getState();
			if (mobileState == NetworkInfo.State.CONNECTED)
			{
				// The carrier name comes from the mobile NetworkInfo's extra info; a null or
				// unchanged value sends nothing.
				String carrier = mobile.getExtraInfo();
				if (carrier == null || carrier.equals(m_CurrentMobileCarrier))
					return;

				m_CurrentMobileCarrier = carrier;
				CyneTorLog.d(this, "Mobile - Connected: " + m_CurrentMobileCarrier);
				Analytics.getInstance().send(Analytics.Categories.MOBILE, Analytics.Actions.MOBILE_CONNECTED,
						new Analytics.Property(Analytics.Properties.WIRELESS_CARRIER, m_CurrentMobileCarrier));
			}
			else if (mobileState == NetworkInfo.State.DISCONNECTED)
			{
				if (m_CurrentMobileCarrier == null)
					return;

				CyneTorLog.d(this, "Mobile - Disconnected: " + m_CurrentMobileCarrier);
				Analytics.getInstance().send(Analytics.Categories.MOBILE, Analytics.Actions.MOBILE_DISCONNECTED,
						new Analytics.Property(Analytics.Properties.WIRELESS_CARRIER, m_CurrentMobileCarrier));
				m_CurrentMobileCarrier = null;
			}
		}
	}

	public static class ConnectivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any exception, including the null instance before initInstance or after
			// clearInstance, is caught, so the broadcast is dropped.
			try
			{
				Connectivity connectivity = Connectivity.getInstance();
				connectivity.updateConnection(intent);
			}
			catch(Exception e)
			{

			}
		}
	}


}
