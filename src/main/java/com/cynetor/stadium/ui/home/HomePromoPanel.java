/*
 * Shows a header above a list whose rows come from a JSON array fetched over HTTP with Volley,
 * with a progress bar in place of the list while the fetch runs. The full constructor sets the
 * title from the panel info and resolves its "url", making relative paths absolute against the
 * configured content base URL. activate() calls loadContent(), which queues one JsonArrayRequest.
 * The success and error listeners both end in didLoadContent(), which rebuilds m_ContentList and
 * pushes it to the adapter. deactivate() cancels any request still in flight and empties the
 * adapter, so activate and deactivate are expected to alternate.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePromoPanel extends ContentPanel
{
  protected static final int m_OuterGutterY = 10;
  protected static final int m_OuterGutterX = 10;
  
  protected ListView                      m_ListView;
  protected ListViewAdapter               m_ListAdaptor;
  protected ProgressBar                   m_ProgressBar;
  /**
   * Reused across loads; didLoadContent() clears it before refilling, so rows never pile up from
   * earlier responses.
   */
  protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(null);
  protected String                          m_ContentUrl  = null;
  /**
   * Non-null only while a fetch is pending. loadContent() uses it as a guard against queuing a
   * second request, and didLoadContent() and deactivate() reset it.
   */
  protected JsonArrayRequest                m_ContentRequest = null;
  protected Widget.ActionListener           m_ActionListner  = null;
       
  public HomePromoPanel(Context context)
  {
    super(context);
    
    // the header
    m_HeaderBar = HeaderBar.create(this, "Promo");
    
    // the model, controller and view
    m_ListAdaptor  = new ListViewAdapter(getContext(), 17);
    m_ListView     = new ListView(getContext());
    m_ListView.setBackgroundColor(m_BackgroundColor);
    m_ListView.setAdapter(m_ListAdaptor);
    m_ListView.setDividerHeight(0);
    addView(m_ListView);
    
    // the progress bar until we load the content
    m_ProgressBar  = Utils.Progress.create(this, 4);
    
    //the header is always on top
    m_HeaderBar.bringToFront();
  }
  
  public HomePromoPanel(Context context, Object panelInfo, Widget.ActionListener widgetListener)
  {
	  // Runs the one-argument constructor first so the header, list and progress bar exist before
	  // the title view is read.
	  this(context);
	  
	  JSONObject promo = null;
	  
	  if(panelInfo != null  && panelInfo instanceof JSONObject)
		promo = (JSONObject)panelInfo;
	  
	  if(promo != null)
		{
		JSONObject params = promo;
		
		// Update title
		WidgetHeaderBar bar = (WidgetHeaderBar)m_HeaderBar;
		TextView titleView = bar.getTitleView();
		// Falls back to "Promo" when the info has no "title" key.
		titleView.setText(promo.optString("title", "Promo"));

		//Update the content URL
		if (params != null)
			m_ContentUrl  = params.optString("url", null);
		
		// URLs shorter than 5 characters are kept as given. Longer ones not starting with "http:"
		// or "https:" (any case) count as relative and get the content base URL prefixed, e.g. "/promo.json"
		// becomes base + "/promo.json".
		if(m_ContentUrl != null && m_ContentUrl.length() > 4)
		{
			String str = m_ContentUrl.substring(0, 5);
			if (str.compareToIgnoreCase("http:") != 0
					&& !m_ContentUrl.regionMatches(true, 0, "https:", 0, 6))		// Is relative path
				{
				  Configs configs = Configs.getInstance();
				  if (configs != null && configs.getConfig() != null)
				  {
					Configs.Config config    = configs.getConfig();
					String urlPrefix = config.getContentBaseUrl();
					if (urlPrefix != null)
					    m_ContentUrl = urlPrefix + m_ContentUrl;
				  }
				}
		  }
		}
  
	// Kept even when no promo info was given. didLoadContent() hands it to every widget it
	// creates.
	m_ActionListner = widgetListener;
  }
  
  public void activate()
  {
    super.activate();
    // Does nothing when no URL was resolved or a request is already pending.
    loadContent();
  }
  
  public void deactivate()
  {
    super.deactivate();
    
    if (m_ContentRequest != null)
    {
        // Volley does not deliver a response for a cancelled request, so a late reply cannot
        // refill a panel that has been deactivated.
        m_ContentRequest.cancel();
        m_ContentRequest = null;
    }
    
    // Only the adapter is emptied. m_ContentList keeps its rows until the next load clears it.
    clearContent();
  }
  
  @Override
  protected void doLayout(int w, int h)
  {
    super.doLayout(w, h);
    
    int y = 0;
    int x = 0;
    
    // the header gets the top
    int dh = Screen.ddpY(m_HeaderBar.m_ContentHeight);
    m_HeaderBar.layout(x, y, x + w, y + dh);
    
    // the list view layout
    y += dh; h -= dh;
    // Clamped so a panel shorter than its header gives the list a height of zero, not a negative
    // one.
    h = Math.max(h, 0);
    if (m_ListView != null)
    {
      m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                       MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
      m_ListView.layout(x, y, x + w, y + h);
    }
    
    // and the progress bar
    m_ProgressBar.measure(0, 0);
    // The progress bar takes twice its natural size and is centred in the list area. For example,
    // with w=400 and a measured width of 30, dcw=60 and x=(400-60)/2=170.
    int dcw = m_ProgressBar.getMeasuredWidth()  * 2;
    int dch = m_ProgressBar.getMeasuredHeight() * 2;
    x += (w - dcw)/2;
    y +=  (h - dch)/2;
    m_ProgressBar.layout(x, y, x + dcw, y + dch);
    
  }
  
  @Override
  public HeaderBar getHeaderBar()
  {
    return m_HeaderBar;
  }
  
  public View getContentView()
  {
    return m_ListView;
  }
  
  protected void loadContent()
  {
    if (m_ContentRequest == null && m_ContentUrl != null)
    {
        // The list stays hidden until didLoadContent() swaps visibility back.
        m_ProgressBar.setVisibility(View.VISIBLE);
        m_ListView.setVisibility(View.INVISIBLE);

        // Create a request for the content
        m_ContentRequest = new JsonArrayRequest(m_ContentUrl, m_SuccessListener, m_ErrorListener);
        
        // And add it to the request queue
        Requests.getInstance().getQueue().add(m_ContentRequest);
    }
  }
  
  Response.Listener<JSONArray> m_SuccessListener = new Response.Listener<JSONArray>()
  {
      @Override
      public void onResponse(JSONArray data)
      {
          didLoadContent(data);
      }
  };
  
  Response.ErrorListener m_ErrorListener = new Response.ErrorListener()
  {
      @Override
      public void onErrorResponse(VolleyError error)
      {
          // A failed fetch is treated as an empty result: the list shows again with no rows.
          didLoadContent(null);
      }
  };
  
  protected void didLoadContent(JSONArray contentData)
  {
      // Clearing this first lets the next loadContent() start a new request.
      m_ContentRequest = null;
      
      m_ListView.setVisibility(View.VISIBLE);
      m_ProgressBar.setVisibility(View.INVISIBLE);
      
      m_ContentList.clear();
      Configs     configs = Configs.getInstance();
      // Without a loaded config the list stays empty, even when data arrived.
      if (contentData != null && configs != null && configs.getConfig() != null)
      {
          String urlPrefix = configs.getConfig().getContentBaseUrl();
          for(int i = 0; i < contentData.length(); i++)
          {
              JSONObject item = contentData.optJSONObject(i);
              // Entries that are not objects, or that have no "type", are skipped.
              String     type = item != null ? Utils.JSON.optString(item, "type", null) : null;
              if (type != null)
              {
                 // Only "image" and "spacing" entries become rows, each built by
                 // WidgetHelper.create with the base URL and the stored listener. Any other type
                 // is dropped.
                 if (type.equals("image"))
                    m_ContentList.add(WidgetHelper.create(item, urlPrefix, m_ActionListner));
                 else
                 if (type.equals("spacing"))
                   m_ContentList.add(WidgetHelper.create(item, urlPrefix, m_ActionListner));
              }
              
          }
      }
      
      // Push it to the adapter and do the layout
      m_ListAdaptor.Update(m_ContentList);
      // The row count may have changed, so the panel is laid out again after the adapter update.
      doLayout();

  }
  
  protected void clearContent()
  {
    m_ListAdaptor.Update(new ListViewAdapter.DisplayDataList(null));
  }

}
