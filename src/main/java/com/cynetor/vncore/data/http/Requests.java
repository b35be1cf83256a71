/*
 * Process-wide holder for Volley's request queue, an in-memory bitmap cache and the ImageLoader
 * that joins them. initInstance must run first, because until then getInstance returns null. It
 * builds a disk cache under the app cache directory, a network stack, and a queue whose add
 * methods overwrite each request's retry policy. The queue runs only between onStart and onStop,
 * onLowMemory empties the bitmap cache, and clearInstance cancels every request and stops the
 * queue. The other lifecycle callbacks do nothing.
 */
package com.cynetor.vncore.data.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.cynetor.vncore.data.AppActivity;
import com.cynetor.vncore.utils.Screen;

import java.io.File;

/**
 * Holds the shared request queue, image memory cache and image loader.
 */
public class Requests implements AppActivity
{
	// Thread pool size for the request queue
	private static final int m_ThreadPoolSize = 8;
	private StadiumRequestQueue m_Queue;
	private BitmapLruCache m_Cache;
	private ImageLoader m_ImageLoader;

	public StadiumRequestQueue getQueue()
	{
		return m_Queue;
	}

		

	public ImageLoader getImageLoader()
	{
		return m_ImageLoader;
	}

	public BitmapLruCache getImageCache()
	{
		return m_Cache;
	}

	/**
	 * Both cache sizes come from the screen area, so Screen must already report its dimensions
	 * when this constructor runs.
	 */
	private Requests(Context context) {
		File rootCache = context.getCacheDir();
		File cacheDir = new File(rootCache, "cynetor");



		HttpStack stack;
		// HurlStack is used on every release: AndroidHttpClient, once used before Gingerbread, is
		// gone from the platform, so the older branch's user agent is no longer applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			stack = new HurlStack();
		} else {
			String userAgent = "volley/0";
			try {
				String packageName = context.getPackageName();
				PackageInfo info = context.getPackageManager().getPackageInfo(
						packageName, 0);
				userAgent = packageName + "/" + info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}

			stack = new HurlStack();

		}

		Network network = new BasicNetwork(stack);

		// On a 1080x1920 screen there are 2,073,600 pixels; times 4 bytes per pixel times 3 gives
		// 24,883,200 bytes of bitmaps in memory, and four times that, 99,532,800 bytes, on disk.
		int screenPixels = Screen.width()*Screen.height();
		int imageCacheSize = screenPixels * 4 * 3;	// screen pixels * color size * 3 images worth
		int fileCacheSize = imageCacheSize * 4;
		DiskBasedCache diskCache = new DiskBasedCache(cacheDir, fileCacheSize);
		// The queue is created stopped; no request is dispatched until onStart calls start.
		m_Queue = new StadiumRequestQueue(diskCache, network, m_ThreadPoolSize);

		m_Cache = new BitmapLruCache(imageCacheSize );
		// ImageLoader looks in m_Cache first and only fetches through m_Queue on a miss, storing
		// the decoded bitmap back into m_Cache.
		m_ImageLoader = new ImageLoader(m_Queue, m_Cache);

	}
	
	@Override
	public void activate() {		
	}

	@Override
	public void deactivate() {	
	}

	@Override
	public void initFromStorage() {		
	}

	@Override
	public void initOnline(boolean fromRefresh) {		
	}

	@Override
	public void clear() {	
	}

	@Override
	public void refresh() {	
	}

	@Override
	public void reload() {		
	}

	@Override
	public void onCreate() {	
	}

	@Override
	public void onDestroy() {		
	}

	@Override
	public void onStart() {

		m_Queue.start();
	}

	@Override
	public void onStop() {
		m_Queue.stop();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {	
	}

	@Override
	public void onLowMemory() {
		lowMemory();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
	}

	/**
	 * Set by initInstance, and cleared by clearInstance.
	 */
	protected static Requests g_Instance = null;

	public static Requests initInstance(Context context) {
		g_Instance = new Requests(context);
		return g_Instance;
	}

	public static void clearInstance() {
		// Throws NullPointerException if no instance exists, for example on a second call in a
		// row.
		g_Instance.terminate();
		g_Instance = null;
	}
	
	public static Requests getInstance() {
		return g_Instance;
	}

	public void lowMemory() {

		m_Cache.evictAll();
	}

	
	private void terminate() {
		
		// A filter that accepts every request, so all queued and in-flight requests are cancelled
		// before the queue stops; Volley delivers no response for cancelled requests.
		m_Queue.cancelAll(new RequestQueue.RequestFilter()
		{

			@Override
			public boolean apply(Request<?> r) {
				
				return true;
			}
			
		});
		
		m_Queue.stop();
		
	}


	// We make our own request queue to set up the default retry policy
	public static class StadiumRequestQueue extends RequestQueue
	{
		public StadiumRequestQueue(Cache cache, Network network,
				int threadPoolSize) {
			super(cache, network, threadPoolSize);
		}

		public final static int DEFAULT_TIMEOUT_MS = 10000;   // 10 seconds
		/**
		 * Zero retries means exactly one attempt per request, so the backoff multiplier has no
		 * effect with these defaults.
		 */
		public final static int DEFAULT_MAX_RETRIES = 0;
		public final static float DEFAULT_BACKOFF_MULT = 1f;

		@Override
		public <T> Request<T> add(Request<T> request) {

			// Runs at enqueue time, so it replaces any retry policy the caller set on the request
			// beforehand.
			request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT ));
			return super.add(request);
		}

		public <T> Request<T> add(Request<T> request, int initialTimeout, int maxTries) {

			// maxTries becomes DefaultRetryPolicy's retry count, and with a multiplier of 1 each
			// retry doubles the timeout: initialTimeout 5000 and maxTries 2 allow attempts of
			// 5000, 10000 and 20000 ms.
			request.setRetryPolicy(new DefaultRetryPolicy(initialTimeout, maxTries, DEFAULT_BACKOFF_MULT ));
			return super.add(request);
		}
	}

	/**
	 * Entries are measured in bytes through sizeOf, so maxSize is a byte budget; keys are whatever
	 * strings ImageLoader passes as url.
	 */
	public static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		public BitmapLruCache(int maxSize) {
			super(maxSize);
		}
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return getBitmapSize(value);
		}
		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}
		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		private int getBitmapSize(Bitmap bitmap) {

			// The allocation size can exceed the pixel data when a bitmap reuses a larger buffer,
			// so it is preferred where available; older releases fall back to getByteCount, then
			// to row bytes times height.
			if (Build.VERSION.SDK_INT>=  Build.VERSION_CODES.KITKAT) {
				return bitmap.getAllocationByteCount() ;
			}
			if (Build.VERSION.SDK_INT>=  Build.VERSION_CODES.HONEYCOMB_MR1) {
				return  bitmap.getByteCount() ;
			} else {
				return  bitmap.getRowBytes() * bitmap.getHeight() ;
			}
		}

	
	}



}
