/*
 * Application subclass that, on creation, publishes itself through a static accessor and then has
 * a FlavorService implementation run its create hook before initialising modules; on termination
 * the flavor hook runs before the instance is cleared.
 */
package com.cynetor.stadium;

import android.support.multidex.MultiDexApplication;

import com.cynetor.stadium.flavors.FlavorServiceImpl;

/*
 * This class is for initiations on application startup.
 */
public class App extends MultiDexApplication
{
	public enum AppTarget
	{
		LEVIS,
		DISNEY,
		DEMO,
		MAGIC,
		VIKINGS,
		SUPERBOWL,
		YANKEES,
		MARRIOTT,
		COMPASS,
		LIVE_NATION
	};

	protected static App g_Instance = null;
	public static App getInstance()
	{
		return g_Instance;
	}

	public FlavorService flavorService;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set before the flavor hooks run so code they call can reach the app through getInstance;
		// it is null before onCreate and after onTerminate.
		g_Instance = this;

		flavorService = new FlavorServiceImpl();
		flavorService.onAppCreate(this);
		flavorService.initModules();
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();

		flavorService.onAppTerminate(this);

		g_Instance = null;
	}
}
