/*
 * Shows a card whose widgets are built from JSON configuration, with a portrait layer (backPanel)
 * and an optional full-size landscape layer. A subclass supplies the card config, the current
 * state object and its own meta values. initCardState looks up the state's card_state under
 * card_states, creates widgets for the "portrait" and "landscape" entries, and then pushes the
 * merged meta values into every widget. activate registers for configuration updates and builds
 * the card, and each update rebuilds it through initCard. deactivate unregisters and removes the
 * widgets. Orientation changes swap which layer is visible and, in onMeasure, which base size sets
 * the card's aspect ratio.
 */
package com.cynetor.stadium.ui.gameday;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.BaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WidgetsCardView extends CardContentPanel implements Widget.ActionListener
{
	/**
	 * Key names read from the state JSON object that subclasses return from getState.
	 */
	public static class Constants
	{
		protected Constants()
		{
			
		}
				
		public static final String CARD_STATE_KEY = "card_state";
		public static final String META_PARAMS_KEY = "meta_params";
	}
	
	/**
	 * Action names this base class handles itself; the name field is compared to the widget
	 * action's m_Name.
	 */
	private static enum CardWidgetCommand
	{
		INFO("info");
		
		private final String name;
		
		private CardWidgetCommand(String name)
		{
			this.name = name;
		}
	}
	
	/**
	 * The "extra" object of the last portrait state that had one; a state without "extra" leaves
	 * the previous value in place.
	 */
	public JSONObject extraData;
	
	/**
	 * Set only when the current state has "landscape" data; it controls the aspect ratio,
	 * orientation unlocking and full-screen requests.
	 */
	private boolean hasLandscapeMode = false; 
	
	protected Map<String, Object> metaDataContent = new HashMap<String, Object>();
	
	/**
	 * Rebuilds the whole card when configurations change, because widget layout comes from the
	 * config.
	 */
	private Configs.Listener configsListener = new Configs.Listener()
	{
		@Override
		public void onConfigsUpdated()
		{
			initCard();
		}
	};
	
	/**
	 * Base sizes from "base-size" in the state JSON; only their ratios matter for sizing.
	 */
	private double mBaseCardWidth, mBaseCardHeight;
	private double mBaseLandscapeCardWidth, mBaseLandscapeCardHeight;
	
	/**
	 * Holds the landscape widgets across the whole card area and stays GONE until the orientation
	 * is landscape.
	 */
	private BaseView landscapeLayer;
    private boolean systemBarVisible;
	
	protected WidgetsCardView(Context context, int cardType)
	{
		super(context, cardType);
		
		landscapeLayer = BaseView.create(this);
		landscapeLayer.setVisibility(GONE);
		
		infoButton.setVisibility(INVISIBLE);
	}
	
	protected abstract JSONObject getCardData();
	
	protected abstract JSONObject getState();
	
	protected abstract void initCardLocalMetaContent();

	/**
	 * Height always follows width through a base-size ratio. In portrait, a 320x480 base and a
	 * width of 640 give 480/320 = 1.5 and a height of 960. In landscape with landscape data, the
	 * landscape base height over width is used. Without landscape data, the portrait base is used
	 * as width over height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	
    	double aspectRatio;
    	
    	int orientation = getOrientation();
    	if (orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{
    		if (hasLandscapeMode)
    		{
    			aspectRatio = mBaseLandscapeCardHeight / mBaseLandscapeCardWidth; 
    		}
    		else
    		{
    			aspectRatio = mBaseCardWidth / mBaseCardHeight;
    		}
    	}
    	else
    	{
    		aspectRatio = mBaseCardHeight / mBaseCardWidth; 
    	}
    	
    	double heightSize = aspectRatio * widthSize;
    	setMeasuredDimension(widthSize, (int)heightSize);
    }
    
    /**
     * The landscape layer fills the whole content area with no margin.
     */
    @Override
	protected void layoutContent(int left, int top, int width, int height)
    {
        landscapeLayer.layout(left, top, left + width, top + height);
        layoutLayer(landscapeLayer, 0, 0, width, height);
        
        // The portrait widgets are placed inside a fixed 10 pixel margin
        left = 10;
        // A width of 300 leaves 280 for portrait widgets; anything under 20 clamps to 0 instead of
        // going negative.
        width = Math.max(width - (2 * 10), 0);
        top = 10;
        height = Math.max(height - (2 * 10), 0); 
        
        layoutLayer(backPanel, left, top, width, height);
    }
    
    /**
     * Places each Widget child by its position ratios inside the given box, sized by its own
     * measurement capped at the box size. For example, with left 10, width 280 and an x ratio of
     * 0.25, the widget's left edge is 10 + 70 = 80. Children that are not Widgets are left
     * untouched.
     */
    private void layoutLayer(BaseView root, int left, int top, int width, int height)
    {
		for (int index = 0; index < root.getChildCount(); index++)
		{
			View child = root.getChildAt(index);
			if (child instanceof Widget)
			{
				Widget widget = (Widget)child;
				
				// Notify the Widget of its parent's size
				widget.setParentSize(width, height);
				
				int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST); 
				int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
				widget.measure(widthSpec, heightSpec);
				
				int widgetWidth = widget.getMeasuredWidth();
				int widgetHeight = widget.getMeasuredHeight();
				
				int widgetLeft = left + (int)(widget.getXPosRatio() * width);
				int widgetTop = top + (int)(widget.getYPosRatio() * height);
				widget.layout(widgetLeft, widgetTop, widgetLeft + widgetWidth, widgetTop + widgetHeight);
			}
		}
    }
	
	/**
	 * Removes the generated widgets from both layers but keeps any other child views such as fixed
	 * controls.
	 */
	protected void clearCard()
	{
		clearWidgetsFromLayer(backPanel);
		clearWidgetsFromLayer(landscapeLayer);
		
		metaDataContent.clear();
	}
	
	/**
	 * A null state would fail at optString when card data has card_states. When the state name is
	 * not under card_states, no widgets are added but meta content is still applied.
	 */
	protected void initCardState(JSONObject state)
	{
		// First clear out any existing Widgets
		clearCard();
		
		JSONObject cardData = getCardData();
		
		if (cardData != null)
		{
			if (cardData.has("card_states"))
			{
				String cardState = state.optString(Constants.CARD_STATE_KEY);
				JSONObject cardStates = cardData.optJSONObject("card_states");
				JSONObject cardStateData = cardStates.optJSONObject(cardState);
				
				// Reset before parsing so a state without landscape data turns landscape mode off.
				hasLandscapeMode = false;
				if (cardStateData != null)
				{
					// Check if there is portrait data to render
					JSONObject portraitStateData = cardStateData.optJSONObject("portrait");
					if (portraitStateData != null)
					{
						JSONObject baseSize = portraitStateData.optJSONObject("base-size");
						
						double baseWidth = baseSize.optDouble("w");
						double baseHeight = baseSize.optDouble("h");
						
						mBaseCardWidth = baseWidth;
						mBaseCardHeight = baseHeight;
						
						addWidgetsInLayer(backPanel, baseWidth, baseHeight, portraitStateData);
						
						if (portraitStateData.has("extra"))
						{
							// Read the extra data and set it to be available internally
							extraData = portraitStateData.optJSONObject("extra");
						}
					}
					
					// Check if there is landscape data to render
					JSONObject landscapeStateData = cardStateData.optJSONObject("landscape");
					if (landscapeStateData != null)
					{
						hasLandscapeMode = true;
						
						JSONObject baseSize = landscapeStateData.optJSONObject("base-size");

						double baseWidth = baseSize.optDouble("w");
						double baseHeight = baseSize.optDouble("h");
						
						mBaseLandscapeCardWidth = baseWidth;
						mBaseLandscapeCardHeight = baseHeight;
						
						addWidgetsInLayer(landscapeLayer, baseWidth, baseHeight, landscapeStateData);
					}
					else
					{
						// This state has no landscape data.
						hasLandscapeMode = false;
					}
				}
				
				// Meta values are applied after the widgets exist so the new widgets receive them.
				JSONObject cardMetaData = state.optJSONObject(Constants.META_PARAMS_KEY);
				
				initCardMetaContent(cardMetaData);
			}
		}
	}
	
	/**
	 * Widgets get the layer's base size and the config's content base URL, which is null if no
	 * config is loaded. Entries for which createWidget returns null are skipped. An exception
	 * stops the loop, but widgets already added stay.
	 */
	private void addWidgetsInLayer(BaseView root, double baseWidth, double baseHeight, JSONObject cardData)
	{
		JSONArray contentArray = cardData.optJSONArray("content");
		String baseUrl = null;
		if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null)
		{
			baseUrl = Configs.getInstance().getConfig().getContentBaseUrl();
		}
		
		try
		{
			for (int index = 0; index < contentArray.length(); index++)
			{
				JSONObject widgetData = contentArray.getJSONObject(index);
				Widget widget = WidgetHelper.createWidget(getContext(), baseWidth, baseHeight, widgetData, baseUrl, this);
				if (widget != null)
				{
					root.addView(widget);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * The subclass's local values go in first, so a key in the state's meta_params replaces a
	 * local value of the same name. The merged map is then given to every widget in both layers.
	 */
	protected void initCardMetaContent(JSONObject cardMetaData)
	{
		// Start by clearing the existing meta data
		metaDataContent.clear();
		
		initCardLocalMetaContent();
		
		try
		{
			if (cardMetaData != null)
			{
				JSONArray keys = cardMetaData.names();
				if (keys != null)
				{
					for (int index = 0; index < keys.length(); index++)
					{
						String key = (String)keys.get(index);
						Object data = cardMetaData.get(key);
						
						metaDataContent.put(key, data);
					}
				}
			}
			initCardMetaContentForLayer(backPanel);
			initCardMetaContentForLayer(landscapeLayer);
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void initCardMetaContentForLayer(BaseView root)
	{
		for (int index = 0; index < root.getChildCount(); index++)
		{
			View child = root.getChildAt(index);
			if (child instanceof Widget)
			{
				Widget widget = (Widget)child;
				widget.applyMetaData(metaDataContent);
			}
		}
	}
	
	/**
	 * Widgets are gathered first because removing by index while iterating would shift later
	 * children and skip some.
	 */
	private void clearWidgetsFromLayer(BaseView root)
	{
		// First build the list of Widgets to be removed
		ArrayList<Widget> listForRemove = new ArrayList<Widget>();
		for (int index = 0; index < root.getChildCount(); index++)
		{
			View child = root.getChildAt(index);
			if (child instanceof Widget)
			{
				listForRemove.add((Widget)child);
			}
		}
		
		for (Widget widget : listForRemove)
		{
			root.removeView(widget);
		}
	}
	    
    /**
     * Exactly one layer is visible at a time: landscapeLayer in landscape, backPanel otherwise.
     */
    private void updateOrientation()
    {
    	int orientation = getOrientation();
    	
    	landscapeLayer.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? VISIBLE : GONE);
    	backPanel.setVisibility(orientation != Configuration.ORIENTATION_LANDSCAPE ? VISIBLE : GONE); 
    }
    
    @Override
    public void onCardDidShow()
    {
    	// Let the base class handle stuff first
    	super.onCardDidShow();
    	
    	// Only cards with landscape data may rotate; the flag is turned off again on hide.
    	if (hasLandscapeMode)
    	{
    		uiEnableOrientation(true);

            Activity a = getActivity();
            if (a != null) {
                // True when the window is not in FLAG_FULLSCREEN mode.
                systemBarVisible = (0 == (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN));
                int clearFlags = 0;
                if (systemBarVisible) {
                    clearFlags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                }
                if (clearFlags != 0) {
                    a.getWindow().clearFlags(clearFlags);
                }
                if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        }
        else
    	{
    		uiEnableOrientation(false);
    	}
    }

    @Override
    public void onCardDidHide()
    {
    	// Let the base class handle stuff first
    	super.onCardDidHide();
    	
    	if (hasLandscapeMode)
    	{
    		uiEnableOrientation(false);
    	}
    }
    
    /**
     * Full screen is requested only while the landscape layer is showing.
     */
    @Override
    public boolean getWantsFullScreen()
    {
    	return hasLandscapeMode && getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
    }

	/**
	 * "info" opens the card's info view. Any other action name goes with its params to the main
	 * panel's command processing.
	 */
	@Override
	public void onAction(Widget widget, Widget.WidgetAction action)
	{
		if (action != null && action.m_Name != null)
		{
			String actionName = action.m_Name;
			if (actionName.equals(CardWidgetCommand.INFO.name))
			{
				didInfo();
			}
			else
			{
				MainActivity mainActivity = MainActivity.getInstance(); 
				MainPanel mainPanel = mainActivity.getMainFrame().getMainPanel();
				
				mainPanel.processCommandAction(actionName, action.m_Params, null);
			}
		}
	}

	/**
	 * The listener is added before initCard so later config updates rebuild the card.
	 * updateOrientation then shows the layer matching the current orientation.
	 */
	@Override
	public void activate()
	{
		super.activate();
		
		if (Configs.getInstance() != null)
		{
			Configs.getInstance().addListener(configsListener);
		}
		
		// Initialize the card's state using the current Configurations
		initCard();
		
		updateOrientation();
	}

	/**
	 * Unregistering first stops a config update from rebuilding the card after it has been
	 * cleared.
	 */
	@Override
	public void deactivate()
	{
		super.deactivate();
		
		if (Configs.getInstance() != null)
		{
			Configs.getInstance().removeListener(configsListener);
		}
		
		clearCard();
	}
	
	@Override
	public void onOrientationChanged()
	{
		super.onOrientationChanged();
		
		updateOrientation();
	}

	/**
	 * The portrait base size, even when landscape data exists.
	 */
	public double getBaseWidth()
	{
		return mBaseCardWidth;
	}

	public double getBaseHeight()
	{
		return mBaseCardHeight;
	}
	
	/**
	 * Rebuilds from the subclass's current state; initCardState clears again, so the double clear
	 * is harmless.
	 */
	private void initCard()
	{
		clearCard();
		
		initCardState(getState());
	}
}
