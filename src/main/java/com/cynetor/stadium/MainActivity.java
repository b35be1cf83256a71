package com.cynetor.stadium;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cynetor.stadium.ui.MainFrame;
import com.cynetor.vncore.VNActivity;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.DataActivities;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's single activity: sets up the data layer and the modules, shows MainFrame as its
 * content and forwards lifecycle, key, back and activity results to it.
 */
public class MainActivity extends VNActivity
{
	/** Request codes of the activities started from here; kept within the low 16 bits. */
	public enum ActivityRequestCode
	{
		PROFILE_PICTURE_SELECT(100),
		PLAY_SERVICES_RESOLUTION(101);

		private final int m_Id;
		ActivityRequestCode(int id) { m_Id = id; }
		public int getId() { return m_Id; }
	}

	/** Passphrase that, with the environment, keys the AES decryption of keys/android_keys.json.enc. */
	protected static final String KEYS_PASSPHRASE = "harbor-field-keys";
	/** Project number the push registration is made for. */
	protected static final String GCM_SENDER_ID = "482915730164";
	/** The picked profile picture is copied here, so it stays readable after the picker is gone. */
	protected static final String PROFILE_PICTURE_FILE = "profile_picture";

	protected static MainActivity g_Instance = null;
	public static MainActivity getInstance()
	{
		return g_Instance;
	}

	/** Raw push payloads already handled; GcmIntentService reads and adds from its worker thread. */
	private static final Set<String> g_ProcessedGCMMessages = Collections.synchronizedSet(new HashSet<String>());

	protected MainFrame m_MainFrame = null;
	/** Set when a new profile picture was stored, until MainFrame takes it with setPicSet(). */
	protected boolean m_PicSet = false;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		g_Instance = this;

		DataActivities.initInstance(this, getString(R.string.app_name), getString(R.string.app_version), BuildConfig.FLAVOR, null, KEYS_PASSPHRASE);
		App.getInstance().flavorService.initModulesActivities(this);
		DataActivities.getInstance().onActivityCreate(this);

		m_MainFrame = new MainFrame(this);
		setContentView(m_MainFrame);
		m_MainFrame.activate();

		setLaunchOptions(getIntent());
		registerForPush();
	}

	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		setLaunchOptions(intent);
	}

	@Override protected void onDestroy()
	{
		if (m_MainFrame != null)
		{
			m_MainFrame.deactivate();
		}
		super.onDestroy();
		if (g_Instance == this)
		{
			g_Instance = null;
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
		m_MainFrame.onResume();
	}

	@Override protected void onPause()
	{
		m_MainFrame.onPause();
		super.onPause();
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
		m_MainFrame.onLowMemory();
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		m_MainFrame.onConfigurationChanged(newConfig);
		m_MainFrame.setOrientation(Screen.Orientation.currentOrientaton(newConfig));
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return m_MainFrame.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override public void onBackPressed()
	{
		if (!m_MainFrame.onBackPressed())
		{
			super.onBackPressed();
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == ActivityRequestCode.PROFILE_PICTURE_SELECT.getId() && resultCode == RESULT_OK && intent != null && intent.getData() != null)
		{
			storeProfilePicture(intent.getData());
		}
		m_MainFrame.onActivityResult(requestCode, resultCode, intent);
	}

	public MainFrame getMainFrame()
	{
		return m_MainFrame;
	}

	public Set<String> getProcessedGCMMessages()
	{
		return g_ProcessedGCMMessages;
	}

	public boolean getPicSet()
	{
		return m_PicSet;
	}

	/** Acknowledges the stored picture: getPicSet() is false until another one is picked. */
	public void setPicSet()
	{
		m_PicSet = false;
	}

	public boolean isBLESupported()
	{
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/** Offers Google's repair dialog for a Play services status that the user can fix. */
	public void updatePlayServices(int resultCode)
	{
		if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
		{
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, ActivityRequestCode.PLAY_SERVICES_RESOLUTION.getId());
			if (dialog != null)
			{
				dialog.show();
			}
		}
	}

	/** A launch uri (deep link) and a tapped notification's "gcm_message" go to the frame. */
	protected void setLaunchOptions(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		Uri launchUri = intent.getData();
		if (launchUri != null)
		{
			m_MainFrame.setLaunchOptions(launchUri);
		}
		String gcmMessage = intent.getStringExtra("gcm_message");
		if (gcmMessage != null)
		{
			m_MainFrame.setLaunchOptions(gcmMessage);
		}
	}

	/**
	 * Hands the push registration id to User, which sends it to the server once authorized. An id
	 * stored by this app version is reused; otherwise one is requested off the UI thread.
	 */
	protected void registerForPush()
	{
		final Settings settings = Settings.getInstance();
		String regId = settings.getGCMRegId();
		if (regId != null && settings.getApplicationVersion().equals(settings.getGCMRegIdAppVersion()))
		{
			User.getInstance().setGCMRegId(regId);
			return;
		}

		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					final String newRegId = gcm.register(GCM_SENDER_ID);
					settings.setGCMRegId(newRegId);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (User.getInstance() != null)
							{
								User.getInstance().setGCMRegId(newRegId);
							}
						}
					});
				}
				catch (Exception exc)
				{
					CyneTorLog.d(MainActivity.this, "GCM registration failed: " + exc.toString());
				}
			}
		}).start();
	}

	/** Copies the picked image into the app's files and records its path as the profile picture. */
	protected void storeProfilePicture(Uri pictureUri)
	{
		File pictureFile = new File(getFilesDir(), PROFILE_PICTURE_FILE);
		try
		{
			InputStream in = getContentResolver().openInputStream(pictureUri);
			OutputStream out = new FileOutputStream(pictureFile);
			try
			{
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				{
					out.write(buffer, 0, n);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
		}
		catch (Exception exc)
		{
			CyneTorLog.d(this, "Profile picture not stored: " + exc.toString());
			return;
		}

		Settings.getInstance().setProfilePic(pictureFile.getAbsolutePath());
		m_PicSet = true;
		Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.PROFILE_PICTURE_UPDATED);
	}
}
