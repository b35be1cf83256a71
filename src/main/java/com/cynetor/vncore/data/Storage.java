package com.cynetor.vncore.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cynetor.vncore.utils.CyneTorLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistent store in the app's private files. Each DataType keeps one Serializable value (the
 * response texts are Strings, Environments keeps its Environment and Keys objects) in its own file,
 * written with Java serialization. Images are kept apart, as PNG files named by the MD5 of their
 * URL, in the cache folder.
 */
public class Storage
{
	public enum DataType {
		ENVIRONMENTS_LIST, ENVIRONMENT, ENVIRONMENT_KEYS,
		USER_OAUTH_TOKEN, USER_OAUTH_TOKEN_SECRET, USER_UUID, EXTERNAL_SECRET_ID, USER_CREDIT_CARD, USER_PROFILE_INFO,
		UI_CONFIG, GAME_EVENTS, MERIDIAN_MAPS, PARKING_LOTS, ORDERS, TICKETS, TICKETS_ORDERS, LOYALTY_DATA, LOYALTY_POINTS
	}

	protected static Storage g_Instance = null;

	private final File m_DataDir;
	private final File m_ImageDir;
	/**
	 * Read-through copy of the values, so repeated getData calls do not deserialize again.
	 */
	private final Map<DataType, Object> m_Cache = new HashMap<DataType, Object>();

	private Storage(Context context)
	{
		m_DataDir = new File(context.getFilesDir(), "storage");
		m_ImageDir = new File(context.getCacheDir(), "storage_images");
		m_DataDir.mkdirs();
		m_ImageDir.mkdirs();
	}

	public static void initInstance(Context context)
	{
		g_Instance = new Storage(context);
	}

	public static Storage getInstance()
	{
		return g_Instance;
	}

	private File fileFor(DataType type)
	{
		return new File(m_DataDir, type.name().toLowerCase() + ".ser");
	}

	/**
	 * Returns the stored value, or null when nothing was stored or the file cannot be read.
	 */
	public synchronized Object getData(DataType type)
	{
		if (m_Cache.containsKey(type))
			return m_Cache.get(type);
		Object value = null;
		File file = fileFor(type);
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				value = in.readObject();
			}
			catch (Exception e) {
				CyneTorLog.d(this, "read failed for " + type + ": " + e);
			}
		}
		m_Cache.put(type, value);
		return value;
	}

	/**
	 * Writes the value at once. A null value, or one that is not Serializable, clears the entry.
	 */
	public synchronized void setData(DataType type, Object value)
	{
		if (!(value instanceof Serializable)) {
			clearData(type);
			return;
		}
		m_Cache.put(type, value);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileFor(type)))) {
			out.writeObject(value);
		}
		catch (Exception e) {
			CyneTorLog.d(this, "write failed for " + type + ": " + e);
		}
	}

	public synchronized void clearData(DataType type)
	{
		m_Cache.put(type, null);
		fileFor(type).delete();
	}

	/**
	 * Drops every stored value and image.
	 */
	public synchronized void reset()
	{
		m_Cache.clear();
		deleteFiles(m_DataDir);
		deleteFiles(m_ImageDir);
	}

	private static void deleteFiles(File dir)
	{
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files)
				file.delete();
	}

	private File imageFile(String url)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder name = new StringBuilder();
			for (byte b : digest)
				name.append(String.format("%02x", b));
			return new File(m_ImageDir, name.append(".png").toString());
		}
		catch (Exception e) {
			return null;
		}
	}

	public Bitmap readImage(String url)
	{
		File file = (url != null) ? imageFile(url) : null;
		return (file != null && file.exists()) ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public void writeImage(String url, Bitmap bitmap)
	{
		File file = (url != null && bitmap != null) ? imageFile(url) : null;
		if (file == null)
			return;
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (Exception e) {
			CyneTorLog.d(this, "image write failed: " + e);
		}
	}
}
