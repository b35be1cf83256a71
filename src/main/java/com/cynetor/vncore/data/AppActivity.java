package com.cynetor.vncore.data;

import android.content.Intent;

/**
 * App lifecycle and data-loading calls that DataActivities fans out to every data source.
 */
public interface AppActivity
{
	void activate();
	void deactivate();
	void initFromStorage();
	void initOnline(boolean isOnline);
	void refresh();
	void clear();
	void reload();

	void onCreate();
	void onDestroy();
	void onStart();
	void onStop();
	void onPause();
	void onResume();
	void onLowMemory();
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
