/*
 * Shows a header bar above a scrollable white column containing a "BIO" heading and the given bio
 * text, with 25-unit spacers above and below. The game listener is registered in `activate` and
 * removed in `deactivate`, but it does nothing, so the text is fixed at construction. In layout,
 * the header takes the top, the scroll view fills the rest, and the content column is measured to
 * its full natural height so the scroll view can scroll it.
 */
package com.cynetor.vngamecenter.ui.gamecenter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class GameCenterPlayerBioPanel extends ContentPanel {

	protected ScrollView m_ContentScrollView;
	protected LinearLayout m_ContentLayoutView;

	protected String m_bioTextShort;
	protected String m_bioTextLong;
    
    //
	// Delegate / Data Connector -------------------------------------------
	// --------------------------------------------------
	//
	Game.Listener m_GameDataListner = new Game.Listener() {
		// Empty on purpose in effect: no content here depends on game data.
		@Override
		public void onGameChanged() {
		}
	};
	
    /**
     * Builds the panel with an empty bio, so only the heading shows.
     */
    public GameCenterPlayerBioPanel(Context context) {
		super(context);
		String bioText = "";
		create(bioText);
    }
    
    public GameCenterPlayerBioPanel(Context context, String bioText) {
		super(context);
		create(bioText);
    }

    /**
     * Builds the whole view tree once. It must run after `super(context)`, because it uses
     * `getContext()` and `m_HeaderBar`.
     */
    protected void create(String bioText) { 
    	// Set HeaderBar attributes
        m_HeaderBar = ContentPanel.HeaderBar.create(this, "Player Bio");
        
        // Set the default background color
        setBackgroundColor(0xFFFFFFFF);

        // ScrollView
    	m_ContentScrollView = new ScrollView(getContext());
    	
        // Content Layout View
    	m_ContentLayoutView = new LinearLayout(getContext());
		m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
		m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
		// `ScrollView` takes a single direct child, so every content view is nested inside
		// `m_ContentLayoutView`.
		m_ContentScrollView.addView(m_ContentLayoutView);
		addView(m_ContentScrollView);


        // Other Views
		int backColor = 0xFFFFFFFF;
		
		LinearLayout extraLayoutView = new LinearLayout(getContext());
		extraLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		extraLayoutView.setOrientation(LinearLayout.VERTICAL);
		extraLayoutView.setBackgroundColor(backColor);
		extraLayoutView.setPadding(0, 0, 0, 0);
		m_ContentLayoutView.addView(extraLayoutView);
		
		// 25-unit spacers above and below the bio give vertical padding without any padding on the
		// column itself.
		extraLayoutView.addView(new ListItem.Spacing(getContext(), 25));
		extraLayoutView.addView(new PlayerFullBioView(getContext(), bioText));
		extraLayoutView.addView(new ListItem.Spacing(getContext(), 25));
	} 
	//
	// Layout Methods -------------------------------------------------------
	// -------------------------------------------------
	//
    protected void doLayout(int contentWidth, int contentHeight) {
    	int x = 0;
    	int y = 0;
		int w = contentWidth;
		int h = contentHeight;
		
		// HeaderBar
		int hx = x;
		int hy = y;
		int hw = w;
		int hh = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(hx, hy, hx+hw, hy+hh);
		// The remaining height is clamped at 0, so a panel shorter than the header gives the
		// scroll view zero height rather than a negative one.
		y += hh; h = Math.max(h - hh, 0);
		
		// ScrollView
		hx = x;
		hy = y;
		hw = w;
		hh = h; 
		m_ContentScrollView.layout(hx, hy, hx+hw, hy+hh);
		
		// Update Content
		// - measure child views
		m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(hw, MeasureSpec.EXACTLY), 0);
		
		// - layout child views
		hx = 0; hy = 0;
		hw = w;
		hh = m_ContentLayoutView.getMeasuredHeight();
		// The column is positioned at (0,0) inside the scroll view, not in panel coordinates, and
		// the scroll view offsets it while scrolling.
		m_ContentLayoutView.layout(hx, hy, hx+hw, hy+hh);
    }

    @Override
    public void activate() {
        super.activate();
        Game.getInstance().addListener(m_GameDataListner);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        Game.getInstance().removeListener(m_GameDataListner);
    }

    /**
     * View showing the "BIO" title above the player's bio text.
     */
    public static class PlayerFullBioView extends BaseView {
        /**
         * Gutter in layout units, converted with `Screen.ddpX` at measure and layout time.
         */
        protected int m_OuterGutterX = 20;
        
        protected TextView m_TitleView;
        protected TextView m_DescriptionView;
        
        public PlayerFullBioView(Context context, String bioText) {
            super(context);

			setBackgroundColor(0xFFFFFFFF);
            
            m_TitleView = Utils.Label.create(this, "BIO", 24, 0xFF000000, Font.Style.Bold);
            
            // Each backslash followed by a newline becomes the platform line separator. `bioText`
            // must be non-null here.
            String text = bioText.replace("\\\n", System.getProperty("line.separator"));
            m_DescriptionView = Utils.Label.create(this, text, 20, 0xFF595959, Font.Style.Book, true);
        }

        /*
         * Measure Methods
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            // Both labels wrap inside the row minus a gutter on each side, clamped to 0 on very
            // narrow widths.
            int maxLabelWidth = Math.max(contentWidth - outerGutterX * 2, 0);
            
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxLabelWidth, MeasureSpec.AT_MOST), 0);
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(maxLabelWidth, MeasureSpec.AT_MOST), 0);
            
            int titleHeight = m_TitleView.getMeasuredHeight();
            int descriptionHeight = m_DescriptionView.getMeasuredHeight();
            // Height is exactly title plus description, with no extra spacing. The surrounding
            // spacers provide the gaps.
            int contentHeight = titleHeight + descriptionHeight;
            setMeasuredDimension(contentWidth, contentHeight);
        }
        
        /*
         * Layout Methods
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0, y = 0, w = contentWidth;
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            
            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);
            
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x, y, x+titleW, y+titleH);
            y += titleH;
            
            int descriptionH = m_DescriptionView.getMeasuredHeight();
            // The description gets the full inset width, while the title keeps its own measured
            // width. Both rely on sizes set in `onMeasure`.
            m_DescriptionView.layout(x, y, x+w, y+descriptionH);
        }
    }
}
