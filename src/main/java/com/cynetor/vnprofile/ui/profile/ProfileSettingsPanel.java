/*
 * Builds a settings screen: a header bar titled "Settings" sits above a vertically scrolling
 * column, whose first entry is a profile header image and whose second is a padded container
 * holding a spacer. The constructor creates the view tree once, and doLayout then places the
 * header bar, the scroll view below it and the content column inside it. Clicks sent through the
 * shared tag listener are reduced to an integer tag and passed to onTag. The header view decodes
 * the stored profile picture at reduced size, and the account item draws a white rounded panel
 * with a title and a description.
 */
package com.cynetor.vnprofile.ui.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class ProfileSettingsPanel extends ContentPanel {
	public static final int SELECT_PICTURE = 1;
	protected static final int m_OuterGutterX = 10;
	protected static final int m_OuterGutterY = 10;
	
	/**
	 * Integer click tags; Unknwon (0) marks a view with no usable tag, and clicks carrying it are
	 * dropped by m_TagListner.
	 */
	public static class Tag {
		public static final int Unknwon = 0;
						
	};
	
	protected ProfileHeaderListItemView m_ProfileHeaderListItemView;

	protected static final int m_MenuButtonSize = 50;
	
	protected ScrollView m_ContentScrollView;
	protected LinearLayout m_ContentLayoutView;
	
	public ProfileSettingsPanel(Context context) {
		super(context);

		m_HeaderBar = ContentPanel.HeaderBar.create(this, "Settings");

		m_ContentScrollView = new ScrollView(getContext());
		
		m_ContentLayoutView = new LinearLayout(getContext());
		m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
		// Gutters go through Screen.ddpX/ddpY like every other size in this layout, so the padding
		// scales the same way as the children.
		m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));
		m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
		m_ContentScrollView.addView(m_ContentLayoutView);
		
		addView(m_ContentScrollView);
		
		do {
			// Added first, so it sits at the top of the vertical column; the tag 0 passed here
			// equals Tag.Unknwon.
			m_ProfileHeaderListItemView = new ProfileHeaderListItemView(getContext(), 0, m_TagListner);
			m_ContentLayoutView.addView(m_ProfileHeaderListItemView);
		
			LinearLayout extraLayoutView = new LinearLayout(getContext());
			extraLayoutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			extraLayoutView.setOrientation(LinearLayout.VERTICAL);
			extraLayoutView.setBackgroundColor(m_BackgroundColor);
			extraLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), 0, Screen.ddpX(m_OuterGutterX), 0);
			m_ContentLayoutView.addView(extraLayoutView);
		
			do {
				extraLayoutView.addView(new ListItem.Spacing(getContext(), 25));
			} while(false);		

		} while(false);

	}

	@Override
	public void activate() {
		super.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
	}

	protected void what() {
		
	}
	
	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		int x = 0;
		int y = 0;
		int w = contentWidth;
		int h = contentHeight;
		
		
		do {
			// The header bar height is kept in unconverted units and converted on each layout
			// pass.
			int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
			
			m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);

			y += headerBarHeight;
			// Clamped so a container shorter than the header gives zero height rather than
			// negative bounds; for example, contentHeight 40 with a 56-unit header gives h = 0.
			h = Math.max(h - headerBarHeight, 0);
		} while(false);
		
		do {
			m_ContentScrollView.layout(x, y, x + w, y + h);
		} while(false);
		
		do {
			// A zero height spec is MeasureSpec.UNSPECIFIED, so the column measures to its full
			// content height at exactly width w. Laying it out at that height, which can exceed
			// the viewport, is what lets the scroll view scroll.
			m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
			m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
		} while(false);	
	}

	protected void onTag(int tag) {
		
	}
	
	View.OnClickListener m_TagListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A missing tag or one that is not an Integer falls back to Tag.Unknwon, and onTag is
			// called only for other values.
			int tag = Tag.Unknwon;
			
			Object oTag = v.getTag();
			if(null != oTag && oTag instanceof Integer) {
				tag = (Integer) oTag;
			}

			if(Tag.Unknwon != tag) {
				onTag(tag);
			}
		}
	};
	
	public static class ProfileHeaderListItemView extends BaseView {
		
		protected ImageView m_BackImageView;
		
		protected float m_ContentHeightRatio = 0.75f;
		protected int m_TitleLayerH = 60;
		
		protected int m_OuterGutterX = 20;
		protected int m_InnerGutterX = 10;
		protected int m_OuterGutterY = 40;
		
		/**
		 * Chooses the background image: the profile picture path from Settings decoded near
		 * 800x800, or the default icon when no path is stored or decoding returns null.
		 */
		public ProfileHeaderListItemView(Context context, int tag, OnClickListener listner) {
			super(context);
			String s = Settings.getInstance().getProfilePic();
			if(s == null) {
				m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
			} else {
				Bitmap b = getScaledBitmap(s, 800, 800);
				if(b!= null) {
					m_BackImageView = Utils.Icon.create(this, b, ImageView.ScaleType.CENTER_CROP);
				} else {
					m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
				}
			}			
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Height follows width at m_ContentHeightRatio and ignores the parent's height spec; a
			// 1080-pixel width gives round(1080 * 0.75) = 810.
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int contentHeight = Math.round(contentWidth * m_ContentHeightRatio);

			setMeasuredDimension(contentWidth, contentHeight);
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			do {
				// Exact specs make the image fill the whole item, and CENTER_CROP trims whatever
				// does not match the aspect ratio.
				m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				m_BackImageView.layout(x, y, x + w, y + h);
			} while(false);

		}
		
		private Bitmap getScaledBitmap(String picturePath, int width, int height) {
		    // Two-pass decode: with inJustDecodeBounds set, the first pass only fills
		    // outWidth/outHeight without allocating pixels. The same options object is reused, so
		    // the flag must be reset to false before the second pass, or no bitmap comes back.
		    BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
		    sizeOptions.inJustDecodeBounds = true;
		    BitmapFactoryInstrumentation.decodeFile(picturePath, sizeOptions);

		    int inSampleSize = calculateInSampleSize(sizeOptions, width, height);

		    sizeOptions.inJustDecodeBounds = false;
		    sizeOptions.inSampleSize = inSampleSize;

		    return BitmapFactoryInstrumentation.decodeFile(picturePath, sizeOptions);
		}

		private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		    // Raw height and width of image
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;
		    // Images already within the requested size keep sample size 1. For a 3200x2400 image
		    // with 800x800 requested, heightRatio = 3 and widthRatio = 4; the smaller value, 3, is
		    // chosen so neither decoded side falls far below the request.
		    if (height > reqHeight || width > reqWidth) {
		        final int heightRatio = Math.round((float) height / (float) reqHeight);
		        final int widthRatio = Math.round((float) width / (float) reqWidth);
		        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		    }
		    return inSampleSize;
		}
	}
	
	/**
	 * Fixed-height card; the tag and listener go on the view itself, so a click hands this view,
	 * with its tag, to the listener.
	 */
	public static class AccountListItemView extends BaseView {
		protected RoundedRectControl m_BackPanel;

		protected TextView m_TitleView;
		protected TextView m_DescriptionView;
		
		protected int m_BackPanelRadius = 5;
		protected int m_ContentH = 120;
		
		protected int m_OuterGutterX = 10;
		protected int m_InnerGutterX = 15;
		
		public AccountListItemView(Context context, String Title, String Detail, int tag, OnClickListener listner) {
			super(context);
			
			do {
				m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, Color.WHITE);
			} while(false);

			do {
				m_TitleView = Utils.Label.create(this, Title, 24, Color.BLACK, Font.Style.Regular);
			} while(false);
			
			do {
				m_DescriptionView = Utils.Label.create(this, Detail, 20, -8421505, Font.Style.Bold, true);
			} while(false);

			setTag(tag);
			setOnClickListener(listner);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			// Height does not depend on width: m_ContentH is passed through
			// Utils.AppView.getViewHeight, then Screen.ddpY.
			int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

			setMeasuredDimension(contentWidth, contentHeight);;
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;

			do {
				m_BackPanel.layout(x, y, x + w, y + h);
			} while(false);
		
			do {
				// Text is inset by the outer gutter on both sides and the inner gutter on the left
				// only. If ddpX returned 10 and 15 unchanged, a width of 500 would give x = 25 and
				// w = 465.
				int outerGutterX = Screen.ddpX(m_OuterGutterX);
				x += outerGutterX;
				w = Math.max(w - (outerGutterX * 2), 0);
				
				int innerGutterX = Screen.ddpX(m_InnerGutterX);
				x += innerGutterX;
				w = Math.max(w - innerGutterX, 0);
				
				do {
					// An AT_MOST width lets the label size to its text without exceeding the text
					// column.
					m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),0);
					int titleH = m_TitleView.getMeasuredHeight();
					// The horizontal inner gutter is reused as the title's top offset.
					int titleY = y + innerGutterX;
					
					m_TitleView.layout(x, titleY, x + w, titleY + titleH);
					y += titleY + titleH;
				} while(false);
				
				do {
					m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),0);
					int descriptionH = m_DescriptionView.getMeasuredHeight();
					
					// The description is placed at the y reached after the title, directly below
					// it.
					m_DescriptionView.layout(x, y, x + w, y + descriptionH);
				} while(false);
				
			} while(false);

		}
		

	}
}
