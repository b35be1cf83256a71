package com.cynetor.stadium;

import android.content.Context;

/**
 * Implemented once per build flavor; App calls onAppCreate, then initModules, from its own
 * onCreate.
 */
public interface FlavorService
{
	/** first called, right after {@link android.app.Application#onCreate()}
	 *@param application the Application
	 */
	void onAppCreate(App application);

	/** first called, right after {@link android.app.Application#onTerminate()}
	 *@param application the Application
	 */
	void onAppTerminate(App application);

	/** init all needed modules */
	void initModules();

	/** callback to init modules Activities */
	void initModulesActivities(Context context);

	/**
	 * Activity that a tapped push notification opens.
	 */
	Class<?> getMainActivityClass();
}
