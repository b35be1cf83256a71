/*
 * Builds the profile screen's scrolling list of widgets from the "profile" content-panel JSON and
 * keeps it in step with app-wide singletons. buildContent turns each entry into one widget. A
 * "profile_tout" type becomes a ProfileToutWidget, entries whose action names the seat or credit
 * card become ProfileCommandExWidget rows, and everything else goes to WidgetHelper. While active,
 * the panel listens to Configs, User and Stadium. A config change re-reads the content, while seat
 * and card changes walk the child views and refresh only the matching rows. The tout header shows
 * a name, rank and yards, plus a circular profile picture whose file is downsampled and checked
 * against memory before display.
 */
package com.cynetor.vnprofile.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.ui.panels.WidgetsPanel;
import com.cynetor.vncore.ui.panels.WidgetsScrollPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnprofile.R;
import com.cynetor.vnprofile.data.FacebookSocialNetwork;
import com.cynetor.vnprofile.data.FlickrSocialNetwork;
import com.cynetor.vnprofile.data.InstagramSocialNetwork;
import com.cynetor.vnprofile.data.Loyalty;
import com.cynetor.vnprofile.data.TwitterSocialNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHomeWidgetsPanel extends WidgetsScrollPanel {

	/**
	 * Reacts to a new configuration by re-reading the "profile" content panel, falling back to
	 * null when no config is loaded. It then hands that data to the inherited initContent and runs
	 * activate again.
	 */
	private Configs.Listener configsListener = new Configs.Listener()
	{
		@Override
		public void onConfigsUpdated()
		{
			Configs.Config config = Configs.getInstance().getConfig();
			contentData = config != null ? config.getContentPanel("profile") : null;

			initContent();
			activate();
        }
    };
    
	/**
	 * Only credit-card changes matter here. They refresh the rows tagged "credit_card" without
	 * rebuilding the panel.
	 */
	private User.Listener userListener = new User.Listener()
	{
		@Override
		public void onCreditCardChanged()
		{
			updateCreditCard();
		}
	};
	
    /**
     * Declared as the DataActivity.Listener base type but built as a Stadium.Listener. A seat
     * change refreshes only the rows tagged "seat".
     */
    protected DataActivity.Listener stadiumListener = new Stadium.Listener()
    {
		@Override
		public void onSeatChanged() {
			updateSeat();
		}
	};

    public ProfileHomeWidgetsPanel(Context context, String contentSourcePanelName, JSONObject contentData, WidgetsPanel.WidgetsPanelListener listener)
	{
		super(context, contentSourcePanelName, contentData, listener);
	}

	/**
	 * Each singleton is null-checked before registering, so the panel can be activated before a
	 * data source exists. In that case that listener is simply not attached.
	 */
	@Override
	public void activate()
	{
		super.activate();

		if(Configs.getInstance() != null)
			Configs.getInstance().addListener(configsListener);
		
		if(User.getInstance() != null)
			User.getInstance().addListener(userListener);
		
		if(Stadium.getInstance() != null)
			Stadium.getInstance().addListener(stadiumListener);
	}
	
	/**
	 * Mirrors activate and detaches the same three listener instances. Because the listeners are
	 * held in fields, removeListener receives the same objects that addListener got.
	 */
	@Override
	public void deactivate()
	{
		super.deactivate();
		
		if(Configs.getInstance() != null)
			Configs.getInstance().removeListener(configsListener);
		
		if(User.getInstance() != null)
			User.getInstance().removeListener(userListener);
		
		if(Stadium.getInstance() != null)
			Stadium.getInstance().removeListener(stadiumListener);
	}

	/**
	 * Walks the content array in order and appends at most one widget per entry to contentView.
	 * Entries that are not JSON objects, or that lack "type", are skipped silently. Tout and
	 * command widgets get a fixed 320 by 568 base size here, while other entries are sized by
	 * WidgetHelper.
	 */
	@Override
	protected void buildContent(JSONArray contentData, String envUrl) 
	{
		for(int i = 0; i < contentData.length(); i++)
		{
			JSONObject json = contentData.optJSONObject(i);
			if(json != null)
			{
				boolean hasType = json.has("type");
				
				try 
				{
					if(hasType) 
					{	
						// The widget stays null unless one of the special cases below claims the
						// entry, and that null is what routes the entry to WidgetHelper.
						Widget widget = null;

						// A JSONException anywhere from here down drops only this entry, and the
						// loop carries on with the next index.
						String type = json.getString("type");
						
						if(type.equals("profile_tout"))
						{
							widget = new ProfileToutWidget(getContext());
							widget.setData(json, envUrl, 320.0, 568.0, widgetListener);
						}
						
						// The action check runs after the type check. So an entry of type
						// "profile_tout" whose action is "profile_seat" ends up as a
						// ProfileCommandExWidget with identifier "seat", replacing the tout widget
						// built just above.
						JSONObject action = json.optJSONObject("action");
						if(action != null) {
							// A missing action name defaults to the empty string, so the equals
							// calls below never see null.
							String actionName = action.optString("name", "");
							
							// Calling update right after setData fills in the detail text and the
							// Clear visibility from the current seat before the row is first
							// shown.
							if(actionName.equals("profile_seat")) {
								widget = new ProfileCommandExWidget(getContext(), "seat");
								widget.setData(json, envUrl, 320.0, 568.0, widgetListener);
								((ProfileCommandExWidget) widget).update();
							}
							else if(actionName.equals("profile_credit_card") && !type.equals("image")) {
								widget = new ProfileCommandExWidget(getContext(), "credit_card");
								widget.setData(json, envUrl, 320.0, 568.0, widgetListener);
								((ProfileCommandExWidget) widget).update();
							}
						}
						
						// The result is checked before adding, so an entry that yields no widget
						// adds nothing to contentView.
						if(widget == null) 
						{
							widget = WidgetHelper.createWidget(getContext(), json, envUrl, widgetListener);
						}
						
						if(widget != null)
		    				contentView.addView(widget);
						
					}
				} catch (JSONException e) 
				{
					// entries that fail to parse are skipped
				}
			}
		}
	}
    
    /**
     * Sign-in level of the tout header, set by ProfileToutWidget.updateContent. Loyalty login
     * takes precedence over any social or TM sign-in, which takes precedence over none.
     */
    public static enum TOUT_STATE
    {
        NOT_SIGNED_IN,
        SIGNED_IN,
        FAITHFUL_SIGNED_IN;
    }
    
    /**
     * Circular picture button made of a cropped background image plus an icon that shows only
     * while no picture is stored. Its own action listener intercepts "profile_picture" taps, so a
     * stored picture can be changed or removed before the caller's listener is involved.
     */
    public static class ProfilePictureWidget extends Widget
    {
        private ImageView backImageView;
        private ImageView iconView;

        /**
         * The ring colour and icon resource are public and mutable. setIconAndFrame swaps them,
         * and the new values apply on the next crop or icon refresh.
         */
        public int CIRCLE_COLOR = 0xff000000;
        private String picturePath;
        public int ICON_RESOURCE = R.drawable.profile_picture_button;

        /**
         * Ring thickness passed to getCroppedBitmap, scaled through Screen.ddpX.
         */
        protected int CIRCLE_WIDTH = Screen.ddpX(10);
        public boolean hasSetPicture = false;
        /**
         * Limit in megabytes on the estimated decoded size (width × height × 4 bytes). It is
         * compared with sizeIn in getScaledBitmap and quoted in the failure alert.
         */
        private final int MAX_IMAGE_SIZE_IN_MB = 5;
        
        /**
         * Holds the listener given to setData. customActionListener forwards to it, so it must be
         * set before the first tap.
         */
        Widget.ActionListener aListener;
        /**
         * A null action, or any action other than "profile_picture", is dropped here and never
         * forwarded. With no stored picture, the tap goes straight to aListener. Otherwise a
         * dialog offers Change, which forwards the same action, or Remove, which clears the stored
         * path and notifies User listeners.
         */
        protected ActionListener customActionListener = new ActionListener()
        {
            @Override
            public void onAction(final Widget widget, WidgetAction action)
            {
                if(action != null && action.m_Name.equals("profile_picture"))
                {
                    if(picturePath == null)
                    {
                        aListener.onAction(widget, action);
                    }
                    else
                    {
                        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
                        messageAlert.setTitle(getResources().getString(R.string.app_name));
                        messageAlert.setMessage("Change or remove your profile picture.");
                        messageAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "Change picture", new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id) 
                            {
                                aListener.onAction(widget, action);
                            }
                        });
                        messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "Remove picture", new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id) 
                            {
                                // Removing stores a null path. The next time updateContent runs,
                                // it shows the white placeholder and the icon again.
                                Settings.getInstance().setProfilePic(null);
                                User.getInstance().notifyUserChanged();
                            }
                        });
                        messageAlert.show();
                    }
                }
            }
        };
        
        /**
         * The icon is added after the background, so it draws over it. The widget's own background
         * is fully transparent, so only the cropped circle is visible.
         */
        public ProfilePictureWidget(Context context) 
        {
            super(context);

            backImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
            iconView = Utils.Icon.create(this, ICON_RESOURCE);
            setBackgroundColor(Utils.Colors.getColor("#00000000"));
        }
        
        /**
         * The background fills the frame. The icon is centred on the clickable area of the
         * "profile_picture" action, and is left unplaced when that action or its area is absent.
         */
        @Override
        protected void layoutInFrame(int x, int y, int w, int h)
        {
            backImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            backImageView.layout(x, y, x + w, y + h);
            
            View clickableAreaView = null;
            
            WidgetAction profilePicAction = getAction("profile_picture");
            if(profilePicAction != null)
                clickableAreaView = profilePicAction.getClickableAreaView();
            
            if(clickableAreaView != null)
            {
                // Measuring with 0, which is UNSPECIFIED, lets the icon take the natural size of
                // its drawable.
                iconView.measure(0, 0);
                
                int iconH = iconView.getMeasuredHeight();
                int iconW = iconView.getMeasuredWidth();
    
                // Example: a clickable area from left 10 to right 110 with an icon 40 wide gives
                // iconX = 10 + 50 − 20 = 40. The next line does the same vertically, measuring
                // from the bottom edge.
                int iconX = clickableAreaView.getLeft() + ((clickableAreaView.getRight() - clickableAreaView.getLeft()) / 2) - (int)(iconW / 2);
                int iconY = clickableAreaView.getBottom() - ((clickableAreaView.getBottom() - clickableAreaView.getTop()) / 2) - (int)(iconH / 2);
    
                iconView.layout(iconX, iconY, iconX + iconW, iconY + iconH);
            }
        }
        
        /**
         * The superclass receives customActionListener instead of the caller's listener, so every
         * action passes through the dialog logic. The caller's listener is kept in aListener for
         * forwarding.
         */
        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener)
        {
            super.setData(data, envUrl, baseWidth, baseHeight, customActionListener);
            
            aListener = listener;
        }
        
        /**
         * Re-reads the stored picture path from Settings each time the widget becomes active.
         */
        @Override
        public void activate()
        {
           super.activate();
           updateContent();
        }

       /**
        * Colours are chosen first because setPicturePath crops using CIRCLE_COLOR. The icon
        * resource is re-applied because updateColours may have changed ICON_RESOURCE, and the icon
        * is hidden once a picture path exists.
        */
       private void updateContent()
        {
            updateColours();
            String profilePicPath = Settings.getInstance().getProfilePic();

            setPicturePath(profilePicPath);
            hasSetPicture = profilePicPath != null;

            iconView.setImageResource(ICON_RESOURCE);
            iconView.setVisibility(profilePicPath == null ? View.VISIBLE : View.GONE);
        }
        
        /**
         * The red camera icon and ring appear only when a profile name is known but no picture is
         * stored. Every other combination, including a missing User or Settings instance, keeps
         * the default black ring and button.
         */
        public void updateColours()
        {
            boolean isNameProvided = User.getInstance() != null && User.getInstance().getProfileInfo() != null && User.getInstance().getProfileInfo().getName() != null;
            boolean isPhotoProvided  = Settings.getInstance() != null && Settings.getInstance().getProfilePic() != null;
            boolean areNotDefault = isNameProvided && !isPhotoProvided;
            
            setIconAndFrame(areNotDefault ? false : true);
        }

        /**
         * true selects the default button and black ring, false the red camera icon and red ring.
         */
        public void setIconAndFrame(boolean isFirstState)
        {
            ICON_RESOURCE =  isFirstState ? R.drawable.profile_picture_button : R.drawable.profile_camera_icon_red;
            CIRCLE_COLOR = isFirstState ? 0xff000000 : Utils.Colors.getColor("#aa0708");
        }

        /**
         * A null path draws an 800×800 white square cropped with the current ring. A non-null path
         * is decoded only when the view has no bitmap yet, or when the path is not the same String
         * reference as the stored one. Otherwise the bitmap already shown is kept, which avoids
         * decoding again on every refresh. The path is stored last, so the comparison always uses
         * the previous call's value.
         */
        public void setPicturePath(String picturePath)
        {
            if(picturePath == null)
            {
                Bitmap defaultBitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
                new Canvas(defaultBitmap).drawColor(0xffffffff);
             
                backImageView.setImageBitmap(Utils.Image.getCroppedBitmap(defaultBitmap, CIRCLE_COLOR, CIRCLE_WIDTH));
            }
            else
            {
                Bitmap originBitmap = null;
             
                // Reads the bitmap currently shown, if any, to decide whether a decode is needed.
                if(((BitmapDrawable)backImageView.getDrawable()) != null)
                    originBitmap = ((BitmapDrawable)backImageView.getDrawable()).getBitmap();
             
                if(originBitmap == null)
                {
                    Bitmap profilePicBitmap = loadProfilePic(picturePath);
                    backImageView.setImageBitmap(profilePicBitmap);
                }
                else if(originBitmap != null && picturePath != this.picturePath)
                {
                    Bitmap profilePicBitmap = loadProfilePic(picturePath);
                    backImageView.setImageBitmap(profilePicBitmap);
                }
            }
            
            this.picturePath = picturePath;
        }
        
        /**
         * When decoding yields no bitmap, because the image is too large or unreadable, the stored
         * path is cleared and an alert quotes the size limit. The decoded bitmap is then cropped
         * into a circle using CIRCLE_COLOR and CIRCLE_WIDTH.
         */
        private Bitmap loadProfilePic(String picturePath)
        {
            Bitmap profilePicBitmap = getScaledBitmap(picturePath, 800, 800);
            
            if(profilePicBitmap == null)
            {
                final Settings settings = Settings.getInstance();
                // Clearing the stored path stops the next refresh from trying the same file again.
                settings.setProfilePic(null);
                
                AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
                messageAlert.setTitle(getResources().getString(R.string.app_name));
                messageAlert.setMessage("Max upload image size is " + MAX_IMAGE_SIZE_IN_MB + " MB");
                // The only button just dismisses the dialog; no further action is taken.
                messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        
                    }
                });
                messageAlert.show();
            }
            
            profilePicBitmap = Utils.Image.getCroppedBitmap(profilePicBitmap, CIRCLE_COLOR, CIRCLE_WIDTH);
            return profilePicBitmap;
        }
        
        /**
         * Decodes in two passes: first bounds only, then pixels at the sample size from
         * calculateInSampleSize. Example: a 4000×3000 file with a requested 800×800 gives ratios 5
         * and 4 (3.75 rounds to 4), so the sample size is 4. That scales to 1000×750, and the
         * estimate is 1000*750*4/1048576 = 2 MB after integer division. That is within the limit,
         * so the file is decoded.
         */
        private Bitmap getScaledBitmap(String picturePath, int WIDTH, int HEIGHT)
        {
            Bitmap bitmap = null;

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactoryInstrumentation.decodeFile(picturePath, options);

            int sampleSize = calculateInSampleSize(options, WIDTH, HEIGHT);

            int scaledWidth = options.outWidth / sampleSize;
            int scaledHeight = options.outHeight / sampleSize;

            // The arithmetic is integer, so the estimate truncates; anything under 1 MB becomes 0.
            long sizeIn = scaledWidth * scaledHeight * 4 / (1024 * 1024);

            // An image is rejected only when the estimate exceeds the limit and it was
            // downsampled. An image needing no sampling (sample size 1) is always decoded,
            // whatever its estimate.
            if(sizeIn > MAX_IMAGE_SIZE_IN_MB && sampleSize > 1) 
            {
                bitmap = null;
            }
            else
            {
                // When the estimate does not fit the headroom from isSizeFitsInMemory, the shared
                // image cache is emptied and a collection requested. The decode goes ahead either
                // way.
                boolean isMemoryFree = isSizeFitsInMemory(sizeIn);
                
                if(!isMemoryFree)
                {
                    Requests.getInstance().getImageCache().evictAll();
                    System.gc();
                }
                
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;

                bitmap = BitmapFactoryInstrumentation.decodeFile(picturePath, options);
            }

            return bitmap;
        }
        
        /**
         * Headroom is the maximum heap minus used memory, in whole megabytes, times three
         * quarters. Example: a 256 MB maximum with 100 MB used gives (156 * 3) / 4 = 117, so an
         * image estimated under 117 MB fits.
         */
        private boolean isSizeFitsInMemory(long imageSize)
        {
            Runtime runtime = Runtime.getRuntime();
            long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
            long maxHeapSizeInMB = runtime.maxMemory() / (1024L * 1024L);
            long availableMemory = ((maxHeapSizeInMB - usedMemInMB) * 3) / 4;
            
            return availableMemory > imageSize;
        }
        
        /**
         * Returns 1 when both sides are within the request. Otherwise it returns the smaller of
         * the two rounded ratios, so the side closer to its target keeps at least about the
         * requested size. Rounding can also give 1 for slightly oversized images: a height of 1000
         * against 800 is 1.25, which rounds to 1.
         */
        private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
        {
            final int height = options.outHeight;
            final int width = options.outWidth;
            
            int inSampleSize = 1;

            if(height > reqHeight || width > reqWidth)
            {
                // Calculate ratios of height and width to requested height and width
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);

                if (heightRatio < widthRatio)
                    inSampleSize = heightRatio;
                else
                    inSampleSize = widthRatio;
            }
            
            return inSampleSize;
        }
    }

    /**
     * Header made of a tout image, a centred name line, an optional loyalty sub-line, rank and
     * yards labels, and an embedded ProfilePictureWidget. While active it listens to the ticket,
     * four social-network, loyalty and user singletons. Almost every change runs updateContent,
     * which recomputes state and nameState and restyles the labels.
     */
    public static class ProfileToutWidget extends Widget 
    {
        protected ImageControl toutImage;
        protected TextView infoLabel;

        protected ProfilePictureWidget profilePictureWidget;
        /**
         * Picture width as a fraction of the widget width. In the loyalty state it also sets the
         * width limit of the info label.
         */
        protected double PROFILE_PICTURE_SIZE_RATIO = 0.35;

        protected JSONObject profilePictureAction;
        private TOUT_STATE state = TOUT_STATE.NOT_SIGNED_IN;
        private TOUT_NAME_STATE nameState = TOUT_NAME_STATE.PROFILE_NOT_FILED;
        protected TextView subInfoLabel;
        private TextView rankLabel;
        private TextView yardsLabel;
        
        private TextView yardsInfoLabel;
        
        /**
         * A change in the TM email can move the header between signed-in states, because
         * isSignedInNotFaithful reads it.
         */
        private Tickets.Listener tmListener = new Tickets.Listener()
        {
			@Override
			public void onTMEmailChanged()
			{
				updateContent();
			}
		};
		
		private FacebookSocialNetwork.Listener fbSocialListener = new FacebookSocialNetwork.Listener()
		{
			@Override
			public void onFBProfileChanged()
			{
				updateContent();
			}
		};
		
		private TwitterSocialNetwork.Listener twSocialListener = new TwitterSocialNetwork.Listener() {

			@Override
			public void onTwitterProfileChanged() {
				updateContent();
			}
		};
		
		private InstagramSocialNetwork.Listener igSocialListener = new InstagramSocialNetwork.Listener() {

			@Override
			public void onIGProfileChanged() {
				updateContent();
			}
		};
		
		private FlickrSocialNetwork.Listener flckrSocialListener = new FlickrSocialNetwork.Listener() {

			@Override
			public void onFlckrProfileChanged() {
				updateContent();
			}
		};
		
		/**
		 * A login-status change recomputes everything. A data change only rewrites the rank and
		 * yards text.
		 */
		private Loyalty.Listener loyaltyListener = new Loyalty.Listener()
		{
			@Override
			public void onLoyaltyLoginStatusChanged() {
				updateContent();
			}

			@Override
			public void onLoyaltyDataChanged() {
				updateFaithfulContent();
			}
		};
		
        private User.Listener uListener = new User.Listener()
		{
			@Override
			public void onProfileInfoChanged()
			{
				updateContent();
			}

		};
        
        /**
         * Reads the "profile_tout" image spec from the current config, so Configs must already
         * hold a loaded config when this widget is built. The picture widget is added last, so it
         * draws above the tout image and the labels.
         */
        public ProfileToutWidget(Context context)
        {
            super(context);

            Configs.Config config = Configs.getInstance().getConfig();
            Configs.ConfigImageSpec imageSpec = config.getImageSpec("profile_tout");
            toutImage = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, imageSpec);
            
            infoLabel = Utils.Label.create(this, "",24, 0xff000000, Font.Style.Book);
            setBackgroundColor(Utils.Colors.getColor("#797979"));
            subInfoLabel = Utils.Label.create(this, "",16, 0xff000000, Font.Style.Book, Gravity.CENTER);
            
            rankLabel = Utils.Label.create(this, "", 22, 0xffffffff, Font.Style.Book, Gravity.CENTER);            
            rankLabel.setBackgroundResource(R.drawable.faithful49_backflag);
            yardsLabel = Utils.Label.create(this, "", 22, 0xffaa0000, Font.Style.Book);
            yardsInfoLabel = Utils.Label.create(this, "YARDS", 22, 0xffffffff, Font.Style.Book);
            
            profilePictureWidget = new ProfilePictureWidget(context);
            addView(profilePictureWidget);
        }

        /**
         * The tout image fills the frame from the origin. Gutters are 5% of the width and 10% of
         * the height. Example with w 320 and h 200: the gutters are 16 and 20. In the loyalty
         * state, the info label is limited to 134 px (320 * 0.35 * 1.2). The picture is 112 px
         * wide at y 20.
         */
        @Override
        protected void layoutInFrame(int x, int y, int w, int h)
        {
            toutImage.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            
            int toutW = toutImage.getMeasuredWidth();
            int toutH = toutImage.getMeasuredHeight();

            toutImage.layout(0, 0, toutW, toutH);
            
            int xGutter = (int)(w * 0.05);
            int yGutter = (int)(h * 0.1);
            
            int width = w;
            if(state == TOUT_STATE.FAITHFUL_SIGNED_IN)
            {
                // The rank flag's height is forced to 10% of the frame height, while its width is
                // left unspecified.
                rankLabel.measure(0, MeasureSpec.makeMeasureSpec((int)(h * 0.1), MeasureSpec.EXACTLY));
                
                int rW = rankLabel.getMeasuredWidth();
                int rH = rankLabel.getMeasuredHeight();
                int rX = xGutter;
                int rY = h - rH - yGutter;
                
                rankLabel.layout(rX, rY, rX + rW, rY + rH);
                
                // YARDS sits at the bottom-right inside the gutters, and the yards value is placed
                // to its left with a Screen.ddpX(2) gap.
                yardsInfoLabel.measure(0, 0);
                int yIW = yardsInfoLabel.getMeasuredWidth();
                int yIH = yardsInfoLabel.getMeasuredHeight();
                
                int yIX = w - yIW - xGutter;
                int yIY = h - yIH - yGutter;
                
                yardsInfoLabel.layout(yIX, yIY, yIX + yIW, yIY + yIH);
                
                yardsLabel.measure(0, 0);
                int yW = yardsLabel.getMeasuredWidth();
                int yH = yardsLabel.getMeasuredHeight();
                
                int yX = yIX - yW - Screen.ddpX(2);
                int yY = h - yH - yGutter;
                
                yardsLabel.layout(yX, yY, yX + yW, yY + yH);
                
                width = (int)(w * PROFILE_PICTURE_SIZE_RATIO * 1.2);
                
            }
            
            // AT_MOST lets the name wrap within the allowed width, and the unspecified height lets
            // it grow with extra lines. The label starts at 80% of the height, and the sub-line
            // follows Screen.ddpY(2) below it.
            infoLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
            
            int sW = infoLabel.getMeasuredWidth();
            int sH = infoLabel.getMeasuredHeight();
            
            int sX = (w / 2) - (sW / 2);
            int sY = (int)(h * 0.8);

            infoLabel.layout(sX, sY, sX + sW, sY + sH);

            subInfoLabel.measure(0, 0);
            
            int siW = subInfoLabel.getMeasuredWidth();
            int siH = subInfoLabel.getMeasuredHeight();
            
            int siX = (w - siW) / 2;
            int siY = sY + sH + Screen.ddpY(2);
            
            subInfoLabel.layout(siX, siY, siX + siW, siY + siH);
            
            int ppSize = (int)(w * PROFILE_PICTURE_SIZE_RATIO);
            
            // The picture's width is fixed, while its height is left to the picture widget itself.
            // Its data from setData carries a size-ratio with h set to 1.
            profilePictureWidget.measure(MeasureSpec.makeMeasureSpec(ppSize, MeasureSpec.EXACTLY), 0);
            
            int ppW = profilePictureWidget.getMeasuredWidth();
            int ppH = profilePictureWidget.getMeasuredHeight();
            int ppX = (w / 2) - (ppW / 2);
            int ppY = (int)(h * 0.1);
            
            profilePictureWidget.layout(ppX, ppY, ppX + ppW, ppY + ppH);
        }
        
        /**
         * The picture widget receives a fixed action JSON naming "profile_picture" rather than
         * panel data. It is given the same env URL, base size and listener as this widget.
         */
        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener)
        {
            super.setData(data, envUrl, baseWidth, baseHeight, listener);

            try 
            {
                profilePictureAction = JSONObjectInstrumentation.init("{\"action\":{\"name\":\"profile_picture\"}, \"size-ratio\" : { \"h\" : 1 }}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            profilePictureWidget.setData(profilePictureAction, envUrl, baseWidth, baseHeight, listener);
        }

        /**
         * Registers all seven listeners, refreshes once, then activates the picture widget.
         * getInstance is called without null checks, so every one of these singletons must exist
         * at this point.
         */
        @Override
        public void activate()
        {
            Tickets.getInstance().addListener(tmListener);
            
            FacebookSocialNetwork.getInstance().addListener(fbSocialListener);
            TwitterSocialNetwork.getInstance().addListener(twSocialListener);
            InstagramSocialNetwork.getInstance().addListener(igSocialListener);
            FlickrSocialNetwork.getInstance().addListener(flckrSocialListener);
            
            Loyalty.getInstance().addListener(loyaltyListener);
            User.getInstance().addListener(uListener);
            
            updateContent();
            profilePictureWidget.activate();
        }

        /**
         * Removes the same seven listener instances that activate added, then deactivates the
         * picture widget.
         */
        @Override
        public void deactivate()
        {
            Tickets.getInstance().removeListener(tmListener);
            
            FacebookSocialNetwork.getInstance().removeListener(fbSocialListener);
            TwitterSocialNetwork.getInstance().removeListener(twSocialListener);
            InstagramSocialNetwork.getInstance().removeListener(igSocialListener);
            FlickrSocialNetwork.getInstance().removeListener(flckrSocialListener);
            
            Loyalty.getInstance().removeListener(loyaltyListener);
            User.getInstance().removeListener(uListener);
            
            profilePictureWidget.deactivate();
        }
        
        /**
         * Acts only in the loyalty state with data loaded; otherwise the labels keep their
         * previous text. The rank gets a coloured "# " prefix through Html.fromHtml, and the yards
         * are written as a plain decimal.
         */
        private void updateFaithfulContent()
        {
            // Show the loyalty data.
            if(state == TOUT_STATE.FAITHFUL_SIGNED_IN)
            {
                User.LoyaltyData loyaltyData = Loyalty.getInstance().getLoyaltyData();
    
                if(loyaltyData != null)
                {
                    int rank = loyaltyData.getRank();
                    int totalYards = loyaltyData.getTotalYards();
    
                    rankLabel.setText(Html.fromHtml("<font color='#B3995D'>#&nbsp;</font>" + rank));
                    yardsLabel.setText(String.format("%d", totalYards));
                }
            }
        }

        /**
         * The state is checked in order: loyalty login first, then social or TM sign-in, else not
         * signed in. In the loyalty state it shows the cached loyalty data, then asks Loyalty to
         * refresh. Fresh figures are applied when onLoyaltyDataChanged fires. The name state
         * depends only on a non-null profile name.
         */
        private void updateContent()
        {
            // Depending on the current state, set the display.
            if(Loyalty.getInstance().isLoggedIn())
            {
                state = TOUT_STATE.FAITHFUL_SIGNED_IN;
                
                updateFaithfulContent();
                Loyalty.getInstance().refreshData();
            }
            else if(isSignedInNotFaithful())
            {
                state = TOUT_STATE.SIGNED_IN;
            }
            else
            {
                state = TOUT_STATE.NOT_SIGNED_IN;
            }
            
            if(User.getInstance() != null && User.getInstance().getProfileInfo() != null && User.getInstance().getProfileInfo().getName() != null)
            {
                nameState = TOUT_NAME_STATE.PROFILE_FILED;
            }
            else
            {
                nameState = TOUT_NAME_STATE.PROFILE_NOT_FILED;
            }

            // buildContent reads both states set above, so it must run after them. The picture
            // widget then recomputes its own ring and icon.
            buildContent();
            
            if(profilePictureWidget != null)
                profilePictureWidget.updateContent();
        }
        
        /**
         * True if any of the four social networks reports a login, or if a TM email is stored.
         * Loyalty is not considered here because updateContent checks it first.
         */
        protected boolean isSignedInNotFaithful()
        {
            return FacebookSocialNetwork.getInstance().isLoggedIn()
                    || TwitterSocialNetwork.getInstance().isLoggedIn()
                    || InstagramSocialNetwork.getInstance().isLoggedIn()
                    || FlickrSocialNetwork.getInstance().isLoggedIn()
                    || Tickets.getInstance().getTMUserEmail() != null;
        }
        
        /**
         * The rank, yards and YARDS labels are visible only in the loyalty state. requestLayout is
         * needed because text, size and visibility changes alter the layout computed in
         * layoutInFrame.
         */
        protected void buildContent()
        {
            infoLabel.setText(getInfoTitle());
            infoLabel.setTextColor(getInfoTitleColor());
            Utils.Label.setTextSize(infoLabel, getInfoTitleSize());
            
            subInfoLabel.setTextColor(getInfoTitleColor());
            subInfoLabel.setText(getSubInfoTitle());
            
            updateTout();
            
            rankLabel.setVisibility(state == TOUT_STATE.FAITHFUL_SIGNED_IN ? View.VISIBLE : View.GONE);
            yardsLabel.setVisibility(state == TOUT_STATE.FAITHFUL_SIGNED_IN ? View.VISIBLE : View.GONE);
            
            yardsInfoLabel.setVisibility(state == TOUT_STATE.FAITHFUL_SIGNED_IN ? View.VISIBLE : View.GONE);
            
            requestLayout();
        }
        
        /**
         * The sub-line has text only in the loyalty state; in every other state it is an empty
         * string.
         */
        protected String getSubInfoTitle()
        {
            String state = "";
            if(this.state == TOUT_STATE.FAITHFUL_SIGNED_IN)
            {
                state = "View your Faithfull 49 Profile >>";
            }
            
            return state;
        }
        
        /**
         * Relies on nameState computed just before in updateContent. PROFILE_FILED means the User,
         * its profile info and the name were all non-null at that check.
         */
        protected String getInfoTitle()
        {
            String state = "";
            if(nameState == TOUT_NAME_STATE.PROFILE_FILED)
            {
                state = User.getInstance().getProfileInfo().getName();
            }
            else
            {
                state = "Complete your profile";
            }
            
            return state;
        }
        
        /**
         * Size table: not signed in without a name gives 24; not signed in with a name gives 32;
         * signed in or loyalty without a name gives 16; with a name, 20. Example: a loyalty login
         * with a stored name gives 20. The starting value 18 is returned only when no branch
         * matches.
         */
        private int getInfoTitleSize()
        {
            int state = 18;
            if(this.state == TOUT_STATE.NOT_SIGNED_IN && this.nameState == TOUT_NAME_STATE.PROFILE_NOT_FILED)
            {
                state = 24;
            }
            else if(this.state == TOUT_STATE.NOT_SIGNED_IN && this.nameState == TOUT_NAME_STATE.PROFILE_FILED)
            {
                state = 32;
            }
            else if((this.state == TOUT_STATE.SIGNED_IN || this.state == TOUT_STATE.FAITHFUL_SIGNED_IN) && this.nameState == TOUT_NAME_STATE.PROFILE_NOT_FILED)
            {
                state = 16;
            }
            else if((this.state == TOUT_STATE.SIGNED_IN || this.state == TOUT_STATE.FAITHFUL_SIGNED_IN) && this.nameState == TOUT_NAME_STATE.PROFILE_FILED)
            {
                state = 20;
            }
            
            return state;

        }
        
        /**
         * Used for both the info label and the sub-line. It is protected, so a subclass can
         * override it.
         */
        protected int getInfoTitleColor()
        {
            return 0xffffffff;
        }

        /**
         * Makes the tout image visible and asks it to update.
         */
        private void updateTout() 
        {
            toutImage.setVisibility(View.VISIBLE);
            toutImage.update();
        }
    }
    
    /**
     * Whether a profile name is present, set in ProfileToutWidget.updateContent.
     */
    public static enum TOUT_NAME_STATE
    {
        PROFILE_FILED,
        PROFILE_NOT_FILED;
    }
    
    /**
     * Scans only the direct children of contentView, matching rows by their identifier string, so
     * a row nested deeper would not be refreshed.
     */
    private void updateSeat()
    {
        // Refresh every seat widget.
        int n = contentView.getChildCount();
        for(int k = 0; k < n; k++)
        {
            View v = contentView.getChildAt(k);

            if(v != null && v instanceof ProfileCommandExWidget)
            {
                if(((ProfileCommandExWidget) v).identifier.equals("seat"))
                {
                    ((ProfileCommandExWidget) v).update();
                }
            }
        }
    }
    
    /**
     * Falls back to "Not Set" when no seat is stored.
     */
    protected String getSeatInfo()
    {
        return Stadium.getInstance().getSeat() != null ? Stadium.getInstance().getSeat().toShortString() : "Not Set";
    }
    
    /**
     * Same scan as updateSeat, but for rows tagged "credit_card".
     */
    private void updateCreditCard()
    {
        // Refresh every credit card widget.
        int n = contentView.getChildCount();
        for(int k = 0; k < n; k++)
        {
            View v = contentView.getChildAt(k);

            if(v != null && v instanceof ProfileCommandExWidget)
            {
                if(((ProfileCommandExWidget) v).identifier.equals("credit_card"))
                {
                    ((ProfileCommandExWidget) v).update();
                }
            }
        }
    }
    
    /**
     * Uses the card's toString when it is 15 characters or fewer. A longer string is replaced by a
     * masked form: "MC " only when the card type matches the literal checked below, then four
     * asterisks and the last four digits. Example: a long description on such a card ending 1234
     * becomes "MC ****1234". With no card, the result is "Not Set".
     */
    protected String getCreditCardInfo()
    {
        String r = "Not Set";
        if(User.getInstance().getCreditCard() != null){
			r = User.getInstance().getCreditCard().toString();
			
			if(r != null && r.length() > 15) {
				r = (User.getInstance().getCreditCard().getCardType().equals("MasterCard") ? "MC " : "");
				r = r + "****" + User.getInstance().getCreditCard().getLastFour();
			}
		}

        return r;
    }
    
    /**
     * Reads the "profile" panel from the current config, passing null content data when no config
     * is loaded. Configs.getInstance() itself is not null-checked here.
     */
    public static ProfileHomeWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener listener) 
    {
        Configs.Config config = Configs.getInstance().getConfig();
        JSONObject contentData = config != null ? config.getContentPanel("profile") : null;
        
        return new ProfileHomeWidgetsPanel(context, "profile", contentData, listener);
    }
    
    /**
     * Command row with Change and Clear labels. The identifier picks whether it shows the seat or
     * the credit card. It is an inner, non-static class because update calls the panel's
     * getSeatInfo and getCreditCardInfo.
     */
    protected class ProfileCommandExWidget extends Widget.CommandWidget
    {
        protected TextView m_ExtraBlueText = Utils.Label.create(this, "Change", 18, 0xff0180b3, Font.Style.Book);
        protected TextView clearText = Utils.Label.create(this, "Clear", 18, 0xff0180b3, Font.Style.Book);
        protected String identifier; // "seat" or "credit_card"

        public ProfileCommandExWidget(Context context, String identifier) 
        {
            super(context);
            this.identifier = identifier;
            // The detail text is laid out at the middle-right of the row.
            detailLayoutMode = DetailLayoutMode.MIDDLE_RIGHT;
        }

        /**
         * Clear asks for confirmation, and Yes forgets the card or resets the seat to null. The
         * row's text changes only through update, which the panel runs from its User and Stadium
         * listeners.
         */
        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth,
                double baseHeight, ActionListener listener)
        {
        	super.setData(data, envUrl, baseWidth, baseHeight, listener);
        	
            // bringToFront moves Clear to the top of this widget's children, so it draws above the
            // command's own views and gets touches first.
            clearText.bringToFront();
            clearText.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    if(identifier.equals("credit_card"))
                    {
                        Utils.Alert.showAlert(getContext(), getResources().getString(R.string.app_name), 
                                "Forget this card?", new DialogInterface.OnClickListener() 
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) 
                                    {
                                        dialog.cancel();
                                        User.getInstance().forgetCreditCard();
                                    }
                                },"Yes", null, "No");
                    }
                    else if(identifier.equals("seat"))
                    {
                        Utils.Alert.showAlert(getContext(), getResources().getString(R.string.app_name), 
                                "Forget your seat?", new DialogInterface.OnClickListener() 
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                        Stadium.getInstance().setSeat(null);
                                    }
                                },"Yes", null, "No");
                    }
                }
            });
        }
        
        /**
         * The superclass lays out first, because leftIconView.getWidth below depends on that
         * layout. Change is placed at x * 3 plus the icon width, 10 px above the bottom. Example:
         * x 10 and an icon 40 wide put it at 70. Clear follows Screen.ddpX(30) to its right, on
         * the same top line.
         */
        @Override
        protected void layoutInFrame(int x, int y, int w, int h)
        {
        	super.layoutInFrame(x, y, w, h);
            
        	m_ExtraBlueText.measure(0, 0);
            int blueExtraW = m_ExtraBlueText.getMeasuredWidth();
            int blueExtraH = m_ExtraBlueText.getMeasuredHeight();
            int blueExtraX = (x * 3) + leftIconView.getWidth();
            int blueExtraY = h - blueExtraH - 10;
            
            m_ExtraBlueText.layout(blueExtraX, blueExtraY, blueExtraX + blueExtraW, blueExtraY + blueExtraH);
            
            clearText.measure(0, 0);
            int clearW = clearText.getMeasuredWidth();
            int clearH = clearText.getMeasuredHeight();
            int cX = blueExtraX + blueExtraW + Screen.ddpX(30);
            int cY = blueExtraY;

            clearText.layout(cX, cY, cX + clearW, cY + clearH);
        }
        
        /**
         * Sets the detail text and shows Clear only when a card or seat exists, so there is
         * nothing to clear otherwise. Any other identifier leaves the row unchanged.
         */
        @Override
        public void update()
        {
        	if(identifier.equals("credit_card"))
            {
                detailView.setText(getCreditCardInfo());
                User.CreditCard cc = User.getInstance().getCreditCard();
                clearText.setVisibility(cc == null ? View.GONE : View.VISIBLE);
            }
            else if(identifier.equals("seat"))
            {
            	detailView.setText(getSeatInfo());
            	Seat seat = Stadium.getInstance().getSeat();
            	clearText.setVisibility(seat == null ? View.GONE : View.VISIBLE);
            }
        }
        
        /**
         * Passes list data straight to the superclass, adding nothing.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
        	super.update(data);
        	
        }
    }
}
