/*
 * Feeds a ListView from a DisplayDataList of BaseDataType items, where each item reports its row
 * type and builds its own row view. getView reuses a recycled view when it implements
 * ListItemInterface; otherwise it asks the item to create one, passing the list's shared click
 * listener. It then calls update to bind the item's data. Each row sizes itself in onMeasure from
 * m_ContentHeight, converted through the Screen helpers. Update swaps in a new list and tells the
 * ListView to refresh, and isEnabled makes no row selectable by the list itself.
 */
package com.cynetor.vncore.ui.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.vncore.R;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

public class ListViewAdapter extends BaseAdapter {

	protected DisplayDataList m_DisplayData = new DisplayDataList(null);	// Shouldn't get NPE on null m_DisplayData... this might come on startup.
	protected Context m_Context;
	
	/**
	 * Only read by getViewTypeCount, which returns the larger of this and 5, so any value of 5 or
	 * less has no effect.
	 */
	protected int m_Types;	
	public int getTypes () { return m_Types; }		
	public void setTypes (int types) { m_Types = types; }
	
	public ListViewAdapter(Context context) {
		m_Context = context;		
	}

	public ListViewAdapter(Context context, int types) {
		m_Context = context;
		m_Types = types;
	}

	public ListViewAdapter(Context context, DisplayDataList displayData) {
		m_DisplayData = displayData;
		m_Context = context;
	}

	public ListViewAdapter(Context context, int types, DisplayDataList displayData) {
		m_DisplayData = displayData;
		m_Context = context;
		m_Types = types;
	}
	
	@Override
	public boolean hasStableIds() {
		// Ids are only positions (see getItemId), and positions change whenever Update replaces
		// the list.
		return false;
	}

	@Override
	public int getCount() {
		return m_DisplayData != null ? m_DisplayData.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return m_DisplayData != null ? m_DisplayData.getItem(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public int getViewTypeCount() {
		// The ListView needs every getItemViewType value below this count. The row types shown use
		// 1 to 4, so the count is never below 5.
		return Math.max(m_Types, 5);
	}
		
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {			
		// The ListView treats no row as selectable; clicks reach a row only through the listener
		// that the row sets on itself.
		return false;
	}

	@Override
	public int getItemViewType(int position)	{
		// An out-of-range position gives a null item from DisplayDataList.getItem, which getType
		// maps to type 0.
		return getType(m_DisplayData.getItem(position));
	} // end getItemViewType()

	private int getType(BaseDataType item)	{
		return item != null ? item.getType() : 0;
	} // end getType()

	@Override
	public View getView(int pos, View view, ViewGroup parent) {

		BaseDataType displayItem = m_DisplayData.getItem(pos);
		
		ListItemInterface entry = null;
		if (view != null)
		{
			try {
				// Reuse the recycled view when it is a list item view
				if (view instanceof ListItemInterface)
				{
					entry = (ListItemInterface)view;
				}
			}
			catch (Exception ex) {
			}
		}

		if (entry == null)
		{
			// No usable recycled view, so the item builds a fresh row wired to the list's shared
			// listener.
			entry = displayItem.create(m_Context, m_DisplayData.getListener());
		}
		
		// This runs for new and recycled rows alike, because a recycled row still shows its
		// previous item's data.
		entry.update(displayItem);

		return entry.getView();
	}
	
	public void Update(DisplayDataList displayData) {
		// The list reference is stored as given; notifyDataSetChanged makes the ListView query the
		// count and views again.
		m_DisplayData = displayData;
		notifyDataSetChanged();	
	}
	
	/**
	 * A row with a rounded white back layer, a check icon at the left and the label after it; its
	 * items are type 3.
	 */
	public static class CheckListViewItem extends LabelListItemView {

		private double m_HeightRatio = 0.20; // 20%
		/**
		 * Gap in unscaled units, converted by Screen.ddpX, between the back layer's left edge and
		 * the icon.
		 */
		int InnerGutter = 10;

		protected int m_CheckIconSize = 30;
		protected boolean m_Checked = false;		
		/**
		 * Field initializers run after the super constructor returns, so this layer exists before
		 * the constructor body styles it.
		 */
		protected View m_BackView = Utils.Layer.create(this);
		protected ImageView m_CheckedView;

		public CheckListViewItem(Context context, View.OnClickListener listener) {
			super(context, listener);
			
			Drawables.setRounded(m_BackView, 
							0xFFFFFFFF, 
							5, Drawables.Rounding.ALL);
			m_TextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

			// The label was created before the back layer, so it is moved to the end of the child
			// order to draw above it.
			m_TextView.bringToFront();	
			m_CheckedView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
			this.setOnClickListener(listener);
		}

		@Override
		protected void doLayout(int W, int H)
		{
			super.doLayout(W, H);
			
			int x, y, w, h;
			int leading = 0;
			int outerGutter = Screen.ddpX(10);		
			
			// back layer
			x = leading + outerGutter; y = 0; w = W - 1*outerGutter; h = H;
			// The text runs from the icon's right edge (x + w + ddpX(10)) and is measured at most
			// W - x wide.
			m_BackView.layout(x, y, w, h);
			
			// inner gutter
			x += Screen.ddpX(InnerGutter);
	
			// m_CheckedView
			w = Screen.ddpX(m_CheckIconSize);
			h = Screen.ddpY(m_CheckIconSize);
			// Makes the icon square at the vertically scaled size, so it keeps its shape when X
			// and Y scales differ.
			w = h;
			m_CheckedView.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			// Centers the icon vertically: for H = 120 and h = 60, y = 60 - 30 = 30.
			y = H/2 - h/2; 
			m_CheckedView.layout(x, y, x+w, y+h);
			
			x += +Screen.ddpX(10);
			x += w;
			
			m_TextView.measure(
					MeasureSpec.makeMeasureSpec(W - x, MeasureSpec.AT_MOST), 
					MeasureSpec.UNSPECIFIED);
			
			// Use the measured dimensions.  DO NOT fill the space, if you do the
			// text will be centered rather than left aligned.
			int measuredH = m_TextView.getMeasuredHeight();
			int measuredW = m_TextView.getMeasuredWidth();
			
			y = (H-measuredH)/2; 
			m_TextView.layout(x, y, x+measuredW, y+measuredH);			
		}

		@Override 
		public void update(BaseDataType baseData) {
			
			super.update(baseData);
			
			// Get the specific data
			if (baseData instanceof Item)
			{
				// Only a CheckListViewItem.Item carries a check state; any other data leaves
				// m_Checked as it was.
				m_Checked = ((Item)baseData).checked;
			}

			updateCheckImage();
			super.update(baseData);
		}

		@Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        int W = MeasureSpec.getSize(widthMeasureSpec);
			// This row skips Utils.AppView.getViewHeight and scales the stored text height
			// straight back with Screen.ddpY.
			int H = m_ContentHeight;
			H = Screen.ddpY(H);
			setMeasuredDimension(W, H);
	    }		

		// Private Helper Methods ================================================
		private void updateCheckImage() {
		    int id = m_Checked ? R.drawable.checkbox_on_30 : R.drawable.checkbox_off_32;
		    m_CheckedView.setImageResource(id);
			// Re-lays out the children after the icon image changes.
			doLayout();
		}	

		// Public "set" hook: changes the check mark on the view directly,
		// without going through the adapter.
		public void updateCheckMark(boolean check) 
		{
			// Only the view's flag changes; the next adapter update rebinds m_Checked from the
			// Item's checked field.
			m_Checked = check;
			updateCheckImage();
		}

		public static class Item extends LabelListItemView.Item {
			protected boolean checked;
			public Item(String text, boolean checked) {
				super(text);
				this.checked = checked;
			}
			@Override
			public ListItemView create(Context context, View.OnClickListener listener) {
				return new CheckListViewItem(context, listener);
			}
			public int getType() {
				return 3;
			}
		}			
	}
	
	/**
	 * A row with one label spread across the whole row; its items are type 2, and
	 * CheckListViewItem.Item also passes the Item check here as a subclass.
	 */
	public static class LabelListItemView extends ListItemView {

		protected TextView m_TextView = Utils.Label.create(this, "", 20, 0xFF595959, Font.Style.Book, Gravity.CENTER, false);

		public LabelListItemView(Context context, View.OnClickListener listener) {
			super(context, listener);
			this.setOnClickListener(listener);
		}

		public void update(BaseDataType baseData) {
			if (baseData != null && baseData instanceof Item) {
				Item item = (Item)baseData;
				m_TextView.setText(item.m_Text);
				m_TextView.setTextSize(item.m_TextSize);
				m_TextView.setTextColor(item.m_TextColor);

				// Measure the text view
				// To figure out how many lines it will take
				m_TextView.measure(0, 0);				
				// Adjust the height to the new number of lines
				m_ContentHeight = Screen.dipY(m_TextView.getMeasuredHeight());

				// A new height only takes effect after a fresh measure pass.
				requestLayout();
			}
		}

		protected void doLayout(int W, int H) {
			super.doLayout(W, H);
			m_TextView.layout(0, 0, W, H);
		}

		public static class Item extends BaseDataType {

			public String m_Text;
			public int m_TextSize;
			public int m_TextColor;
			public int m_TextStyle;

			public Item(String text) { this(text, 20, Font.Style.Book); }
			public Item(String text, int textSize) {this(text, textSize, Font.Style.Book);}
			/**
			 * Uses the same default gray as the label field above.
			 */
			public Item(String text, int textSize, int textStyle) { this(text, textSize, 0xFF595959, textStyle); }
			public Item(String text, int textSize, int textColor, int textStyle) {
				m_Text = text;
				m_TextSize = textSize;
				m_TextColor = textColor;
				m_TextStyle = textStyle;
			}

			public ListItemView create(Context context, View.OnClickListener listener) {
				return new LabelListItemView(context, listener);
			}

			public int getType() {
				return 2;
			}
		}
	}
	
	/**
	 * A header row with a dark horizontal gradient panel, rounded on top, and a white bold title;
	 * its items are type 4, and it takes no listener.
	 */
	public static class CategoryListItemView extends ListItemView {
		
		protected TextView m_TitleView = null;
		protected View m_BackPanel;

		protected int m_BackPanelRadius = 5;
		/**
		 * Hides ListItemView.m_ContentHeight; the onMeasure of this class reads this field, not
		 * the parent's.
		 */
		protected int m_ContentHeight = 60;
		protected int m_OuterGutterX = 10;
		protected int m_InnerGutterX = 20;
		
		public CategoryListItemView(Context context) {
			super(context);
			
			m_BackPanel = new View(context);
			Drawables.setHorizontalGradient(m_BackPanel, 
							0xFF292B2E,			// lighter color
							0xFF212124,			// darker color
					        5,
							Drawables.Rounding.TOP);
			
			addView(m_BackPanel);
			
			m_TitleView = Utils.Label.create(this, "", 20, Color.WHITE, Font.Style.Bold, false);
		}

		@Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			// Same height path as ListItemView.onMeasure: getViewHeight, then Screen.ddpY.
			int pixH = Utils.AppView.getViewHeight(m_ContentHeight);
			setMeasuredDimension(contentWidth, Screen.ddpY(pixH));
		}	
    	
		@Override
		protected void doLayout(int W, int H) {
			// If ddpX maps 10 to 30 and 20 to 60, then for W = 1080 the panel spans x 30 to 1050
			// and the title starts at 90 with up to 960 wide.
			int x = 0;
			int y = 0;
			int w = W;
			int h = H;
			
			// m_BackPanel
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			x += outerGutterX;
			// Math.max keeps the width at 0 or more when the gutters are wider than the row.
			w = Math.max(w - 2*outerGutterX, 0);
			m_BackPanel.layout(x, y, x+w, y+h);
		
			// m_TitleView
			int innerGutterX = Screen.ddpX(m_InnerGutterX);
			x += innerGutterX;
			w = Math.max(w - innerGutterX, 0);
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
			h =  m_TitleView.getMeasuredHeight();
			// Centers the title vertically inside the full row height.
			m_TitleView.layout(x, y+(H-h)/2, x+w, y+(H-h)/2 + h);
		}

		@Override
		public void update(BaseDataType baseData) {
			if (baseData instanceof Item) {
				// Set the title
	    		m_TitleView.setText(((Item)baseData).m_CategoryType);
	    		// Update the layout
	    		doLayout();
			}
		}
		
		/**
		 * A null name leaves the view unchanged; otherwise the outer gutter drops to 0 so the
		 * panel spans the full width, and the view itself is returned.
		 */
		public View update(String nameToDisplay) {
			if (m_TitleView != null) {
				if (nameToDisplay != null) {
					m_TitleView.setText(nameToDisplay);
					m_OuterGutterX = 0;
					doLayout();
				}
			}
			return this;
		}				
		
	    // -------- inner class Item ------------------------------------------

	    public static class Item extends BaseDataType {
	             
            public String m_CategoryType;
            
            public Item(String categoryType) {
                    m_CategoryType = categoryType;
            }
            
    		public ListItemView create(Context context, View.OnClickListener listener) {
    			ListItemView v = null;
    			if (v == null) {
    				// A new view is built on every call, and the listener argument is not used.
    				v = new CategoryListItemView(context);
    			}
    			return v;
    		}             
            
            @Override
            public int getType() { return 4; }
	    }
        // --------------------------------------------------------------------
	}
	
	/**
	 * An empty row whose height and background color come from its item; its items are type 1.
	 */
	public static class SpacingListItemView extends ListItemView {

		public SpacingListItemView(Context context) {
			super(context);
		}

		public void update(BaseDataType baseData) {
			if (baseData != null && baseData instanceof Item) {
				Item item = (Item)baseData;
				// The height is in the unscaled unit that ListItemView.onMeasure passes through
				// getViewHeight and Screen.ddpY.
				m_ContentHeight = item.m_Height;
				setBackgroundColor(item.m_Color);
				requestLayout();
			}
			
		}

		public static class Item extends BaseDataType {
			public int m_Height;
			public int m_Color;

			public Item(int height) {
				m_Height = height;
				// 0 as an ARGB color is fully transparent.
				m_Color = 0;
			}

			public Item(int height, int color) {
				m_Height = height;
				m_Color = color;
			}

			public ListItemView create(Context context, View.OnClickListener listener) {
				return new SpacingListItemView(context);
			}

			public int getType() { return 1; }
		}

	}
	
	/**
	 * Base for all rows shown here: it takes the full width it is offered and derives its height
	 * from m_ContentHeight, and it is its own ListItemInterface, so getView returns the row
	 * itself.
	 */
	public abstract static class ListItemView extends BaseView implements ListItemInterface {
		
		protected int m_ContentHeight = 0;
		protected View.OnClickListener m_Listener = null;
		
		public ListItemView(Context context, int height) {
			super(context);
			m_ContentHeight = height;
		}

		public ListItemView(Context context, int height, View.OnClickListener listener) {
			super(context);
			m_ContentHeight = height;
			m_Listener = listener;
		}

		public ListItemView(Context context, View.OnClickListener listener) {
			super(context);
			m_Listener = listener;
		}

		public ListItemView(Context context) {
			super(context);
		}
		
		
		@Override 
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight)));
		}
		
		public View getView() { return this; }		
	}
	//--------------------------------------------------------------------------------
	
	public interface ListItemInterface {
		/**
		 * Called by the adapter's getView on every bind, for new and recycled rows.
		 */
		void update(BaseDataType data);
		View getView();
	}
	
	public abstract static class BaseDataType {
		public abstract ListItemInterface create(Context context, View.OnClickListener listener);
		/**
		 * Used as the ListView view type, so it must be at least 0 and below getViewTypeCount; the
		 * types shown are 1 to 4.
		 */
		public abstract int getType();
	}
	
	public static class DisplayDataList extends ArrayList<BaseDataType> {
		
		private static final long serialVersionUID = 1L;
		int m_Types = -1;
		View.OnClickListener m_Listener;
		
		public DisplayDataList(View.OnClickListener listener) {
			m_Listener = listener;			
		}
		
		public BaseDataType getItem(int pos) {
			// Returns null outside 0 to size-1 instead of throwing: with 3 items, position 3 gives
			// null.
			return pos < 0 || pos >= size() ? null : get(pos);
		}
		
		public View.OnClickListener getListener() {
			return m_Listener;
		}
	}	
}
