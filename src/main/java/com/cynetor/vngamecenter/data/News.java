/*
 * Loads news cards with an OAuth-signed JSON search against the environment's cluster host, keeps
 * them sorted by newest updated_at first, and exposes the head of that list. The first load is
 * triggered by a user status change while the status is Unknown, and refresh reloads when no
 * request is pending. activate must be called for the user listener to be registered. load cancels
 * any queued request before replacing it. didLoad parses the response into the List and sets the
 * status to Succeeded or Failed.
 */
package com.cynetor.vngamecenter.data;

import android.content.Context;

import com.android.volley.Response;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class News extends DataActivity {
	// Members
	protected static News g_Instance = null;

	protected User.Listener m_UserListener = new User.Listener() {
		@Override
		public void onStatusChanged() {
			// Unlike refresh, this only loads while the status is Unknown, so user changes after
			// the first load do not refetch.
			if (m_Status == Status.Unknown)
				load();
		}
	};
	protected Http.JsonRequest m_Request = null;
	protected List m_List = null;

	public News(Context context) {
		super(context);
	}

	/*
	 * Override
	 */
	public void activate() {
		super.activate();

		User.getInstance().addListener(m_UserListener);
	}

	public void deactivate() {
		super.deactivate();
		User.getInstance().removeListener(m_UserListener);
	}

	public void refresh() {
		super.refresh();

		// Skips the load while a request is still pending, so repeated refreshes do not stack
		// requests.
		if (m_Request == null)
			load();
	}

	public void clear() {
		super.clear();
	}

	/*
	 * Internals
	 */
	protected void load() {
		Environments.Environment env = Environments.getInstance().getEnvironment();
		String baseUrl = env != null ? env.getESClusterHost() : null;
		OAuth authProvider = User.getInstance().getUserAuthProvider();

		// No status check here, so every call with a host and auth provider replaces the pending
		// request and sets the status to Loading.
		if (baseUrl != null && authProvider != null) {
			// The older request is cancelled so only the newest one's response is expected to
			// reach didLoad and overwrite m_List.
			if (m_Request != null)
				m_Request.cancel();

			String url = String.format("%snews_card/levis/_search?size=100", baseUrl);

			m_Request = new Http.JsonRequest(url, authProvider, new Response.Listener<Http.ObjectQueryResponse>() {
				@Override
				public void onResponse(Http.ObjectQueryResponse response) {
					News.this.didLoad(response);
				}
			});

			Requests.getInstance().getQueue().add(m_Request);
			setStatus(Status.Loading);
		}
	}

	protected void didLoad(Http.ObjectQueryResponse response) {
		m_Request = null;
		// A null response or missing object gives a null list and Failed, while an object with no
		// hits gives an empty list and Succeeded.
		m_List = List.fromJSON(response != null ? response.getObject() : null);
		setStatus(m_List != null ? Status.Succeeded : Status.Failed);
	}

	public List getList() {
		return m_List;
	}

	/*
	 * Returns the first news item of the list (the most recently updated), or null.
	 */
	public NewsItem getNextNews() {
        // A fresh iterator is made on each call, so repeated calls return the same first item
        // rather than advancing.
        if (m_List != null) {
            Iterator<NewsItem> iter = m_List.iterator();
            if (iter.hasNext()) {
                return iter.next();
            }
        }
        return null;
	}
	
	/*
	 * Static
	 */
	public static News initInstance(Context context) {
		// Replaces any previous instance without deactivating it; the old instance's user listener
		// stays registered until it is deactivated.
		g_Instance = new News(context);

		return g_Instance;
	}

	public static void clearInstance() {
		g_Instance = null;
	}

	public static News getInstance() {
		return g_Instance;
	}

	// Item
	public static class NewsItem {
		protected String m_FrontImageUrl;
		protected String m_FrontPeriod;
		protected int m_FrontPeriodColor;
		protected String m_FrontTitle;
		protected int m_FrontTitleColor;
		protected String m_FrontDetail;
		protected int m_FrontDetailColor;
		protected String m_BackTitle;
		protected int m_BackTitleColor;
		protected int m_BackTitleSize;
		protected String m_BackSubTitle;
		protected int m_BackSubTitleColor;
		protected int m_BackSubTitleSize;
		protected String m_BackContent;
		protected int m_BackContentColor;
		protected int m_BackContentSize;
		protected int m_UpdatedAt;
		protected int m_PublishedAt;
		protected String m_CardUUID;

		/**
		 * data is dereferenced directly, so it must be non-null; List.load only passes non-null
		 * _source objects.
		 */
		public NewsItem(JSONObject data) {
			m_FrontImageUrl = data.optString("front_image_url", null);
			m_FrontPeriod = Utils.JSON.optString(data, "front_period", null);
			// Front-side colors fall back to opaque black, while back-side colors below fall back
			// to opaque white.
			m_FrontPeriodColor = Utils.JSON.optHexColor(data, "front_period_color", 0xff000000);
			m_FrontTitle = Utils.JSON.optString(data, "front_title", null);
			m_FrontTitleColor = Utils.JSON.optHexColor(data, "front_title_color", 0xff000000);
			m_FrontDetail = Utils.JSON.optString(data, "front_detail", null);
			m_FrontDetailColor = Utils.JSON.optHexColor(data, "front_detail_color", 0xff000000);

			m_BackTitle = Utils.JSON.optString(data, "back_title", null);
			m_BackTitleColor = Utils.JSON.optHexColor(data, "back_title_color", 0xffffffff);
			// Text sizes fall back to 24 for the back title and 20 for the subtitle and content
			// when the key is absent.
			m_BackTitleSize = Utils.JSON.optInt(data, "back_title_size", 24);
			m_BackSubTitle = Utils.JSON.optString(data, "back_subtitle", null);
			m_BackSubTitleColor = Utils.JSON.optHexColor(data, "back_subtitle_color", 0xffffffff);
			m_BackSubTitleSize = Utils.JSON.optInt(data, "back_subtitle_size", 20);
			m_BackContent = Utils.JSON.optString(data, "back_content", null);
			m_BackContentColor = Utils.JSON.optHexColor(data, "back_content_color", 0xffffffff);
			m_BackContentSize = Utils.JSON.optInt(data, "back_content_size", 20);
			
			// A missing updated_at reads as 0, which places the item after items with positive
			// timestamps in the descending sort.
			m_UpdatedAt = data.optInt("updated_at", 0);
			m_PublishedAt = data.optInt("published_at", 0);
			m_CardUUID = data.optString("card_uuid", null);
		}

		public String getFrontImageUrl() {
			return m_FrontImageUrl;
		}

        public String getFrontPeriod() {
            return m_FrontPeriod;
        }

        public int getFrontPeriodColor() {
            return m_FrontPeriodColor;
        }

        public String getFrontTitle() {
			return m_FrontTitle;
		}

		public int getFrontTitleColor() {
			return m_FrontTitleColor;
		}

		public String getFrontDetail() {
			return m_FrontDetail;
		}

        public int getFrontDetailColor() {
            return m_FrontDetailColor;
        }


        public String getBackTitle() {
			return m_BackTitle;
		}

		public int getBackTitleColor() {
			return m_BackTitleColor;
		}

        public int getBackTitleSize() {
            return m_BackTitleSize;
        }

        public String getBackSubTitle() {
			return m_BackSubTitle;
		}

		public int getBackSubTitleColor() {
			return m_BackSubTitleColor;
		}

        public int getBackSubTitleSize() {
            return m_BackSubTitleSize;
        }

        public String getBackContent() {
			return m_BackContent;
		}

		public int getBackContentColor() {
			return m_BackContentColor;
		}

        public int getBackContentSize() {
            return m_BackContentSize;
        }

        public int getUpdatedAt() { return m_UpdatedAt; }

        public int getPublishedAt() { return m_PublishedAt; }

        public String getCardUUID() {
            return m_CardUUID;
        }
    }

	//	List
	public static class List extends ArrayList<NewsItem> {
		private static final long serialVersionUID = 1L;

		public List(JSONObject data) {
			load(data);
		}

		public static List fromJSON(JSONObject data) {
			return data != null ? new List(data) : null;
		}

		/**
		 * The same hits.hits[]._source walk as the request response, followed by an in-place sort
		 * once all items are added.
		 */
		public void load(JSONObject data) {
			JSONObject hits = data != null ? data.optJSONObject("hits") : null;
			JSONArray dataArray = hits != null ? hits.optJSONArray("hits") : null;
			int count = dataArray != null ? dataArray.length() : 0;

			for (int i = 0; i < count; i++) {
				JSONObject obj = dataArray.optJSONObject(i);
				if (obj != null)
					obj = obj.optJSONObject("_source");

				if (obj != null)
					add(new NewsItem(obj));
			}

			Collections.sort(this, new Comparator<NewsItem>() {
				@Override
				public int compare(NewsItem t1, NewsItem t2) {
					// Descending by updated_at: for items with 100, 300 and 200, the list becomes
					// 300, 200, 100. Equal values compare as 0, and Collections.sort is stable, so
					// ties keep their response order.
					return t2.getUpdatedAt() < t1.getUpdatedAt() ?-1 : (t2.getUpdatedAt() > t1.getUpdatedAt() ? 1 : 0);
				}
			});
		}
	}
}
