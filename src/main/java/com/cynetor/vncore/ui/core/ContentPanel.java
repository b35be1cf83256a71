/*
 * Provides a full-screen panel view that sits in a ContentPanelStack and passes navigation (push,
 * pop, popups) and named actions to that stack, together with the header bars panels can show.
 * HeaderBar holds a title label and a reference to its panel. StaticHeaderBar draws fixed borders,
 * two square tap areas with images, and a centered title. WidgetHeaderBar is built from the
 * config's "heading" item through WidgetHelper and hosts two HeaderBtn slots, a HeaderFooter
 * strip, an optional complex title widget and a centered title icon. Header clicks reach the
 * owning panel's doAction, which forwards to the stack only when one is set. Setting a header
 * button from config raises a flag that blocks later code-driven back and menu setup on that side
 * until clearData resets it.
 */
package com.cynetor.vncore.ui.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Configs.Config;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.Widget.ImageWidget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONObject;

public class ContentPanel extends BaseView
{
    /**
     * Base header view. m_ContentPanel is read by the click listeners when a click happens, not
     * when they are created, so a panel assigned later is still reached.
     */
    static public class HeaderBar extends BaseView
    {
        /**
         * Starting value for m_ContentHeight.
         */
        public static final int HEADER_BAR_HEIGHT = 70;
        /**
         * Static and shared by every header bar, but it is read only when m_TitleView's
         * initializer runs, so changing it affects only headers created afterwards.
         */
        public static int m_TitleColor = 0xfff2f2f2;
        protected ContentPanel m_ContentPanel = null;
        public int m_ContentHeight = HEADER_BAR_HEIGHT;
        /**
         * Field initializers run before the constructor body, so the label is already a child of
         * this view when subclass constructors run; StaticHeaderBar recolors it there.
         */
        public TextView m_TitleView = Utils.Label.create(this, "", 24, m_TitleColor, Font.Style.StagBook, Gravity.CENTER_HORIZONTAL);

        public HeaderBar(Context context)
        {
            super(context);
        }

        /**
         * No-op in the base class; WidgetHeaderBar overrides it to reset its config-driven state.
         */
        public void clearData()
        {
        }

        public TextView getTitleView()
        {
            return m_TitleView;
        }

        public void setTitleView(TextView titleView)
        {
            // The old label is detached first so the header never holds two title children; later
            // layout passes use whichever view is stored here.
            if (m_TitleView != null)
            {
                removeView(m_TitleView);
            }
            m_TitleView = titleView;
            this.addView(titleView);
        }

        /**
         * The factory method for creating a typical content panel header bar. It creates the header bar and
         * installs it into the content panel.
         */
        public static WidgetHeaderBar create(ContentPanel contentPanel, String t)
        {
            // Setting m_ContentPanel directly lets back, menu and config actions reach this panel.
            // The panel's own m_HeaderBar field is left as it is, so getHeaderBar does not return
            // this header unless it is assigned elsewhere.
            WidgetHeaderBar headerBar = new WidgetHeaderBar(contentPanel.getContext());
            headerBar.m_ContentPanel = contentPanel;
            contentPanel.addView(headerBar);
            // Replaces any title text the WidgetHeaderBar constructor left in the label after
            // applying the config data.
            headerBar.m_TitleView.setText(t);
            return headerBar;
        }
    }

    /**
     * White header with four border strips, square tap areas of header height on each side, a
     * small image centered in each area, and a title centered across the whole header.
     */
    public static class StaticHeaderBar extends HeaderBar
    {
        /**
         * Final instance constants; subclasses cannot change them, only the views already built
         * from them.
         */
        public final int borderColor = 0xff1d1f21;
        public final int backgroundColor = 0xFFFFFFFF;
        protected View[] m_Borders;
        protected View leftClickableArea;
        protected ImageControl leftImage;
        /**
         * Height-to-width multiplier for the left image. It is 0 until initLeftButton runs, so
         * before that the image is laid out with zero height.
         */
        protected double leftImageRatio;

        protected View rightClickableArea;
        protected ImageControl rightImage;
        protected double rightImageRatio;

        public StaticHeaderBar(Context context)
        {
            super(context);
            // Overrides the color that HeaderBar's field initializer gave the title.
            m_TitleView.setTextColor(0xffac000f);
            setBackgroundColor(backgroundColor);
            leftClickableArea = Utils.Layer.create(this);
            leftImage = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            rightClickableArea = Utils.Layer.create(this);
            rightImage = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            // The order is left, right, top, bottom, which matches the indices doLayout uses.
            m_Borders = new View[]{
                Utils.Splitter.create(this, borderColor),
                Utils.Splitter.create(this, borderColor),
                Utils.Splitter.create(this, borderColor),
                Utils.Splitter.create(this, borderColor),
            };
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            super.doLayout(contentWidth, contentHeight);

            int x, y;
            int w, h;

            // Left border.
            x = 0;
            y = 0;
            w = contentWidth;
            h = contentHeight;
            // Border thickness is one scaled unit on each axis, clamped so a non-positive scale
            // result gives no border instead of a negative width.
            int borderWidth = Math.max(Screen.ddpX(1), 0);
            int borderHeight = Math.max(Screen.ddpY(1), 0);
            // The vertical borders span the full height, so they overlap the ends of the top and
            // bottom borders at the corners.
            m_Borders[0].layout(x, y, x + borderWidth, y + h);

            // Right border.
            m_Borders[1].layout(x + w - borderWidth, y, x + w, y + h);

            // Top border.
            m_Borders[2].layout(x, y, x + w, y + borderHeight);

            // Bottom border.
            m_Borders[3].layout(x, y + h - borderHeight, x + w, y + h);

            // Normalize after borders offset.
            x = borderWidth;
            // Shrinks the rect by one border on each side; the clamp keeps the width and height at
            // zero or more on very small headers.
            w = Math.max(w - borderWidth * 2, 0);
            y = borderHeight;
            h = Math.max(h - borderHeight*2, 0);

            // Left clickable area.
            int clickableAreaWidth = contentHeight;
            // Tap areas are squares sized by the full contentHeight, not the inner h. Starting at
            // y = borderHeight, they reach borderHeight past the inner bottom edge.
            int clickableAreaHeight = contentHeight;
            leftClickableArea.layout(x, y, x + clickableAreaWidth, y + clickableAreaHeight);

            // Right clickable area.
            rightClickableArea.layout(x + w - clickableAreaWidth, y, x + w, y + clickableAreaHeight);


            // Image width is 26.5% of header height, and height follows the stored ratio. Example:
            // contentHeight 200 gives imageWidth 53; with ratio 1.5, imageHeight is 79.
            int imageWidth = (int) (contentHeight * 0.265);
            int imageHeight = (int) (imageWidth * leftImageRatio);

            // Left image.
            x = clickableAreaWidth / 2 - imageWidth / 2;
            y = clickableAreaHeight / 2 - imageHeight / 2;
            leftImage.layout(x, y, x + imageWidth, y + imageHeight);


            imageHeight = (int) (imageWidth * rightImageRatio);

            // Right image.
            x = contentWidth - (clickableAreaWidth / 2 + imageWidth / 2);
            y = clickableAreaHeight / 2 - imageHeight / 2;
            rightImage.layout(x, y, x + imageWidth, y + imageHeight);


            // The title's width limit subtracts two image widths, not two tap-area widths.
            // Example: inner w 1078 and imageWidth 53 give maxWidth 972, so a long title can
            // extend under the tap areas.
            int maxWidth = w - (imageWidth*2);

            // Title
            m_TitleView.measure(
                    MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
            );
            int width = m_TitleView.getMeasuredWidth();
            int height = m_TitleView.getMeasuredHeight();

            // Centers the measured title on the full header rect, not the inner one. AT_MOST
            // measuring keeps the width within maxWidth.
            x = (contentWidth / 2) - (width / 2);
            y = (contentHeight / 2) - (height / 2);

            // Title view, centered in the header.
            m_TitleView.layout(x, y, x + width, y + height);
        }

        /**
         * Stores the ratio but does not call doLayout itself, so the new ratio is used on the next
         * layout pass.
         */
        public void initLeftButton(View.OnClickListener listener, String imageUrl, double aspectRatio)
        {
            leftClickableArea.setOnClickListener(listener);
            leftImage.update(imageUrl);
            leftImageRatio = aspectRatio;
        }

        public void initRightButton(View.OnClickListener listener, String imageUrl, double aspectRatio)
        {
            rightClickableArea.setOnClickListener(listener);
            rightImage.update(imageUrl);
            rightImageRatio = aspectRatio;
        }

        /**
         * Hides the keyboard, using the right image as the anchor view, then sends "menu" to the
         * header's panel. If the header has no panel, only the keyboard is hidden.
         */
        public static class MenuListener implements View.OnClickListener
        {
            private StaticHeaderBar headerBar;

            public MenuListener(StaticHeaderBar hBar)
            {
                headerBar = hBar;
            }

            @Override
            public void onClick(View v)
            {
                if (headerBar != null)
                {
                    if (headerBar.rightImage != null)
                    {
                        Utils.Keyboard.hide(headerBar.rightImage);
                    }
                    if (headerBar.m_ContentPanel != null)
                    {
                        headerBar.m_ContentPanel.doAction("menu", null);
                    }
                }
            }
        }

        /**
         * Same as MenuListener, but anchored on the left image and sending "back".
         */
        public static class BackListener implements View.OnClickListener
        {
            private StaticHeaderBar headerBar;

            public BackListener(StaticHeaderBar hBar)
            {
                headerBar = hBar;
            }

            @Override
            public void onClick(View v)
            {
                if (headerBar != null)
                {
                    if (headerBar.leftImage != null)
                    {
                        Utils.Keyboard.hide(headerBar.leftImage);
                    }
                    if (headerBar.m_ContentPanel != null)
                    {
                        headerBar.m_ContentPanel.doAction("back", null);
                    }
                }
            }
        }
    }

    /**
     * Header whose look comes from the config's "heading" item, with left and right button slots,
     * a footer strip, and either a text or a widget title.
     */
    static public class WidgetHeaderBar extends HeaderBar
    {
        /**
         * The default border color.
         */
        public static final int m_BorderColor = 0xff1d1f21;

        /**
         * The header border size, in dp.
         */
        public static final int m_BorderSize = 1;

        /**
         * The header bar background color.
         */
        public static int m_BackgroundColor = 0xff1d1f21;

        /**
         * The default Back button.
         */
        public ImageWidget backButton;

        /**
         * The default Menu button.
         */
        public ImageWidget menuButton;

        /**
         * The "magic" ImageWidget.
         */
        public ImageWidget titleIcon;

        /**
         * The Button which is displayed in header on the left side.
         */
        public HeaderBtn leftBtn;

        /**
         * The Button which is displayed in header at the right side.
         */
        public HeaderBtn rightBtn;

        /**
         * The footer strip shown along the bottom of the header.
         */
        public HeaderFooter m_Footer;

        /**
         * Optional widget used instead of the text title. While it is non-null,
         * effectTitlePriority hides m_TitleView.
         */
        public Widget m_ComplexTitleWidget;
        /**
         * Set by initLeftButton(JSONObject, String). While it is true, initLeftBackButton,
         * initLeftMenuButton and clearLeftMenuButton do nothing. clearData resets it.
         */
        public boolean leftInitializedFromConfig;
        /**
         * Right-side counterpart of leftInitializedFromConfig, set by initRightButton(JSONObject,
         * String) and guarding the right-side init and clear methods.
         */
        public boolean rightInitializedFromConfig;
        protected View[] m_Borders;
        /**
         * Delegates to onBack, which reads m_ContentPanel when clicked, so the listener works even
         * if it was attached before the panel was set.
         */
        public View.OnClickListener backBtnListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBack();
            }
        };
        public View.OnClickListener menuBtnListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onMenu();
            }
        };

        public WidgetHeaderBar(Context context)
        {
            // Children are added in this order: borders, left button, right button, footer. Views
            // added later, such as the complex title and title icon, draw on top. menuButton and
            // backButton are created but not added here; they become children only when a
            // HeaderBtn receives them.
            super(context);
            // Configure this header bar to show borders around.
            m_Borders = new View[]{
                    Utils.Splitter.create(this, m_BorderColor),
                    Utils.Splitter.create(this, m_BorderColor),
                    Utils.Splitter.create(this, m_BorderColor),
                    Utils.Splitter.create(this, m_BorderColor),
            };

            leftBtn = new HeaderBtn(context);
            this.addView(leftBtn);

            rightBtn = new HeaderBtn(context);
            this.addView(rightBtn);

            m_Footer = new HeaderFooter(context);
            addView(m_Footer);

            menuButton = new ImageWidget(context);
            backButton = new ImageWidget(context);

            JSONObject panelData = null;
            // panelData stays null when no config is loaded, and that null is passed on to
            // WidgetHelper.
            Config config = Configs.getInstance().getConfig();
            if (config != null)
            {
                panelData = config.getContentBasePanelItem("heading");
            }
            // Runs last, after every child field has been assigned, because it receives this
            // header.
            WidgetHelper.applyWidgetsHeaderData(this, panelData);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            super.doLayout(contentWidth, contentHeight);

            int x, y;
            int w, h;

            x = 0;
            y = 0;
            w = contentWidth;
            h = contentHeight;

            int borderWidth = Math.max(Screen.ddpX(m_BorderSize), 0);
            int borderHeight = Math.max(Screen.ddpY(m_BorderSize), 0);

            //-- Modify layout rect basing on visibility and size of footer view: --//
            if (m_Footer.getVisibility() == View.VISIBLE)
            {
                // The footer is drawn over the bottom strip, Screen.ddpY(height) tall. The
                // following lines reset x, y, w and h to the full rect, so buttons and title still
                // use the whole height.
                m_Footer.layout(x, h - Screen.ddpY(m_Footer.getmHeight()), w, h);
            }

            // Left button.
            x = 0;
            y = 0;
            w = contentWidth;
            h = contentHeight;


            // By default buttons are squares with the header's height as their side.
            int interactiveBtnWidth = contentHeight;
            int interactiveBtnHeight = contentHeight;
            int interactiveRightBtnWidth = contentHeight;

            if (leftBtn.getVisibility() == View.VISIBLE)
            {
                leftBtn.layout(x, y, x + interactiveBtnWidth, y + interactiveBtnHeight);
            }

            if (rightBtn.getVisibility() == View.VISIBLE)
            {
                // Right button.
                if (rightBtn.getMwidth() > 0)
                {
                    interactiveRightBtnWidth = Screen.ddpX(rightBtn.getMwidth());
                }
                else
                {
                    interactiveRightBtnWidth = interactiveBtnWidth;
                }
                rightBtn.layout(x + w - interactiveRightBtnWidth, y, x + w, y + interactiveBtnHeight);
            }

            // The title region always reserves both button widths, even when a button is hidden.
            // Example: contentWidth 1080, contentHeight 150, right width 200 give x = 150 and w =
            // 1080 - 350 = 730.
            x = x + interactiveBtnWidth;
            w = Math.max(w - (interactiveBtnWidth + interactiveRightBtnWidth), 0);

            if (m_TitleView != null)
            {
                m_TitleView.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
                );
                int height = m_TitleView.getMeasuredHeight();
                // Centers vertically. Example: h = 150 and measured height 50 give top = 50.
                int top = y + (h - height) / 2;
                // The label gets the full region width, so its gravity, not x, decides horizontal
                // alignment.
                m_TitleView.layout(x, top, x + w, top + height);
            }

            // Title complex widget.
            if (m_ComplexTitleWidget != null)
            {
                // Laid out in the same region as the label; effectTitlePriority decides which of
                // the two is visible.
                m_ComplexTitleWidget.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
                );
                int height = m_ComplexTitleWidget.getMeasuredHeight();
                int top = y + (h - height) / 2;
                m_ComplexTitleWidget.layout(x, top, x + w, top + height);
            }

            if (titleIcon != null)
            {
                // Magic icon widget.
                titleIcon.measure(0, 0);
                int width = titleIcon.getMeasuredWidth();
                int height = titleIcon.getMeasuredHeight();

                x = (contentWidth / 2) - (width / 2);
                y = (contentHeight / 2) - (height / 2);

                titleIcon.layout(x, y, x + width, y + height);
            }
        }

        /**
         * Clears all data previously set up for each element of the header bar. After all data are cleaned up - tries to
         * read them again from the configuration.
         */
        @Override
        public void clearData()
        {
            // The complex widget is removed and the reference cleared, so the next
            // initComplexTitle creates a new one.
            if (m_ComplexTitleWidget != null)
            {
                removeView(m_ComplexTitleWidget);
                m_ComplexTitleWidget = null;
            }
            // Only the text is cleared. If a complex title had made the label GONE, it stays GONE
            // until effectTitlePriority runs again. titleIcon and the footer are not reset here.
            m_TitleView.setText("");

            // Resetting both flags before reapplying config lets the config claim the button slots
            // again, or leave them to code defaults.
            leftInitializedFromConfig = false;
            rightInitializedFromConfig = false;
            //Try to apply data from the configuration if exists:
            JSONObject panelData = null;
            Config config = Configs.getInstance().getConfig();
            if (config != null)
            {
                panelData = config.getContentBasePanelItem("heading");
            }
            WidgetHelper.applyWidgetsHeaderData(this, panelData);
        }

        /**
         * Sets up the back button in left position. Actually, just apply new {@link android.view.View.OnClickListener} to the
         * button.
         */
        public void initLeftBackButton()
        {
            // Skipped when the config has already defined the left button, so the code default
            // cannot overwrite it.
            if (leftInitializedFromConfig == false)
            {
                leftBtn.setVisibility(View.VISIBLE);
                leftBtn.setImageWidget(backButton, backBtnListener);
            }
        }

        public void initLeftMenuButton()
        {
            if (leftInitializedFromConfig == false)
            {
                if ((Configs.getInstance() != null) && (Configs.getInstance().getConfig() != null))
                {
                    Config config = Configs.getInstance().getConfig();
                    // Shows the menu button only when the config has a menu panel. Otherwise the
                    // left slot keeps whatever it already shows.
                    if (config.isHasMenuPanel() == true)
                    {
                        leftBtn.setVisibility(View.VISIBLE);
                        leftBtn.setImageWidget(menuButton, menuBtnListener);
                    }
                }
            }
        }

        /**
         * Hides and empties the left slot whatever it held, back or menu, unless the config owns
         * it.
         */
        public void clearLeftMenuButton()
        {
            if (leftInitializedFromConfig == false)
            {
                leftBtn.setVisibility(View.GONE);
                leftBtn.clearBtn();
            }
        }

        /**
         * Sets up the menu button in the right position.
         */
        public void initRightMenuButton()
        {
            if (rightInitializedFromConfig == false)
            {
                if ((Configs.getInstance() != null) && (Configs.getInstance().getConfig() != null))
                {
                    Config config = Configs.getInstance().getConfig();
                    if (config.isHasMenuPanel() == true)
                    {
                        rightBtn.setVisibility(View.VISIBLE);
                        rightBtn.setImageWidget(menuButton, menuBtnListener);
                    }
                }
            }
        }

        /**
         * Sets up the back button at the right position. Actually, just apply new {@link android.view.View.OnClickListener} to
         * the button.
         */
        public void initRightBackButton()
        {
            if (rightInitializedFromConfig == false)
            {
                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setImageWidget(backButton, backBtnListener);
            }
        }

        public void clearRightButton()
        {
            if (rightInitializedFromConfig == false)
            {
                rightBtn.setVisibility(View.GONE);
                rightBtn.clearBtn();
            }
        }

        public void initFooter(JSONObject footerData)
        {
            // null hides the footer with GONE. It becomes visible again only through update with a
            // height above zero.
            if (footerData == null)
            {
                m_Footer.setVisibility(View.GONE);
            }
            else
            {
                // Missing keys default to "#ff0000" and 0, and a height of 0 makes update set the
                // footer INVISIBLE. Example: {"height":4} gives a red strip Screen.ddpY(4) tall.
                m_Footer.update(footerData.optString("color", "#ff0000"), footerData.optInt("height", 0));
            }
        }


        /**
         * Update the visibility of the views which are placed in title part of the header bar. If the
         * {@link #m_ComplexTitleWidget} is not <code>null</code> - shows it and hides the label instead. Otherwise, shows
         * the label.
         */
        private void effectTitlePriority()
        {
            if (m_ComplexTitleWidget != null)
            {
                //Show them up:
                m_ComplexTitleWidget.setVisibility(View.VISIBLE);
                // Both views may already have bounds from doLayout; only visibility decides which
                // one is drawn.
                m_TitleView.setVisibility(View.GONE);
            }
            else
            {
                m_TitleView.setVisibility(View.VISIBLE);
            }
            // Relays out so the view that just became visible gets bounds.
            doLayout();
        }

        /**
         * Sets up the parameters of the title label according to the specified params and shows the label into the header.
         *
         * @param titleTextData the data to set up text form
         */
        public void initTitleText(JSONObject titleTextData)
        {
            // The data is applied even when a complex title exists, but in that case the label
            // stays hidden.
            WidgetHelper.applyTextViewData(m_TitleView, titleTextData);
            effectTitlePriority();
        }

        /**
         * Creates (if not yet created) and sets up the widget which will be used as complex title.
         *
         * @param titleWidgetData the data to set up widget form
         */
        public void initComplexTitle(JSONObject titleWidgetData)
        {
            if ((Configs.getInstance() != null) && (Configs.getInstance().getConfig() != null))
            {
                Configs.Config config = Configs.getInstance().getConfig();
                String contentUrl = config.getContentBaseUrl();
                // The widget is created only once, with the same 320.0 and 568.0 arguments used
                // for every widget in this class. Later calls reuse it and only refresh its data.
                if (m_ComplexTitleWidget == null)
                {
                    m_ComplexTitleWidget = WidgetHelper.createWidget(getContext(), 320.0,
                            568.0, titleWidgetData, contentUrl, null);
                    addView(m_ComplexTitleWidget);
                }
                // Guards against createWidget returning null. When a widget was just created,
                // setData runs again with the same data.
                if (m_ComplexTitleWidget != null)
                {
                    m_ComplexTitleWidget.setData(titleWidgetData, contentUrl, 320.0, 568.0, null);
                    m_ComplexTitleWidget.update();
                }
                // Runs only when a config is present; without one the method changes nothing.
                effectTitlePriority();
            }
        }

        /**
         * Creates new magic icon widget centered in the header.
         */
        public void initTitleIcon(JSONObject iconData, String contentUrl)
        {
            // Magic icon widget.
            if (titleIcon != null)
            {
                // Any previous icon is detached first. The new icon is added last, so it draws
                // above the other children.
                removeView(titleIcon);
            }
            titleIcon = new ImageWidget(getContext());
            this.addView(titleIcon);
            titleIcon.setData(iconData, contentUrl, 320.0, 568.0, null);
            titleIcon.update();
        }

        /**
         * Creates and sets up new widget which will be used as Left Button In Header. At the same time - all previous widget
         * is removed from the button.
         *
         * @param leftButtonData the data to set up widget form
         */

        public void initLeftButton(JSONObject leftButtonData, String serverUrl)
        {
            // leftButtonData must not be null: optJSONObject is called on it directly, unlike
            // initRightButton, which hides its slot on null. The flag is raised before the icon
            // check, so data without "icon" still blocks the code defaults while the slot keeps
            // its old content.
            leftInitializedFromConfig = true;
            ImageWidget btnImageWidget = null;
            JSONObject iconData = leftButtonData.optJSONObject("icon");
            if (iconData != null)
            {
                btnImageWidget = new ImageWidget(getContext());
                btnImageWidget.setData(iconData, serverUrl, 320.0, 568.0, null);
                btnImageWidget.update();
                ActionsListener listener = null;
                JSONObject actionData = leftButtonData.optJSONObject("action");
                if (actionData != null)
                {
                    // The listener keeps the content panel set at this moment. If m_ContentPanel
                    // is still null, the listener reads the header's panel when clicked, like the
                    // back and menu listeners.
                    listener = new ActionsListener(m_ContentPanel, leftBtn, actionData);
                }
                leftBtn.setVisibility(View.VISIBLE);
                // With a null listener, HeaderBtn keeps its previous click listener, because
                // setImageWidget replaces it only when a non-null one is given.
                leftBtn.setImageWidget(btnImageWidget, listener);

            }
        }

        /**
         * Creates and sets up new widget which will be used as Right Button In Header. At the same time - all previous widget
         * is removed from the button.
         *
         * @param rightButtonData the data to set up widget form
         */

        public void initRightButton(JSONObject rightButtonData, String serverUrl)
        {
            rightInitializedFromConfig = true;
            // A null entry hides the right slot. The flag is already set, so initRightMenuButton
            // and initRightBackButton cannot show it again until clearData runs.
            if (rightButtonData == null)
            {
                rightBtn.setVisibility(View.GONE);
            }
            else
            {
                ImageWidget btnImageWidget = null;
                JSONObject iconData = rightButtonData.optJSONObject("icon");
                // -1 when absent. doLayout treats any value of 0 or below as "use a square".
                int width = rightButtonData.optInt("width", -1);

                if (iconData != null)
                {
                    btnImageWidget = new ImageWidget(getContext());
                    btnImageWidget.setData(iconData, serverUrl, 320.0, 568.0, null);
                    // Unlike the left button, the right icon widget also receives the whole button
                    // data as its actions.
                    btnImageWidget.setActions(rightButtonData);
                    btnImageWidget.update();
                    ActionsListener listener = null;
                    JSONObject actionData = rightButtonData.optJSONObject("action");
                    if (actionData != null)
                    {
                        listener = new ActionsListener(m_ContentPanel, rightBtn, actionData);
                    }
                    rightBtn.setVisibility(View.VISIBLE);
                    rightBtn.setImageWidget(btnImageWidget, listener);

                }
                // The width is stored even when no icon was given, so it still affects the right
                // slot's layout width.
                rightBtn.setWidth(width);
            }
        }

        /**
         * Get the {@link #menuButton}.
         *
         * @return the button
         */
        public ImageWidget getMenuButton()
        {
            return menuButton;
        }

        /**
         * Get the {@link #backButton}.
         *
         * @return the button
         */
        public ImageWidget getBackButton()
        {
            return backButton;
        }

        /**
         * Get the {@link #m_TitleView}.
         *
         * @return the title
         */
        @Override
        public TextView getTitleView()
        {
            return m_TitleView;
        }

        /**
         * Return the {@link #m_Borders} views of this header, to be able to set their visibility directly.
         * <p>
         * First will be <code>left</code> than <code>right</code>, then <code>top</code> and <code>bottom</code>.
         * </p>
         *
         * @return the 4 views array
         */
        public View[] getBorders()
        {
            return m_Borders;
        }

        /**
         * Returns the content panel which uses this header.
         *
         * @return the reference
         */
        public ContentPanel getContentPanel()
        {
            return m_ContentPanel;
        }

        /**
         * Listeners that read the panel at click time pick up this assignment right away.
         */
        public void setContentPanel(ContentPanel panel)
        {
            m_ContentPanel = panel;
        }

        /**
         * Hides the keyboard and forwards the "back" action to the content panel.
         */
        public void onBack()
        {
            // The keyboard is hidden, anchored on backButton, only when a panel exists to receive
            // "back".
            if (m_ContentPanel != null)
            {
                Utils.Keyboard.hide(backButton);
                m_ContentPanel.doAction("back", null);
            }
        }

        /**
         * Hides the keyboard and forwards the "menu" action to the content panel.
         */
        public void onMenu()
        {
            if (m_ContentPanel != null)
            {
                Utils.Keyboard.hide(menuButton);
                m_ContentPanel.doAction("menu", null);
            }
        }
    }

    /**
     * Colored strip whose visibility follows its configured height; WidgetHeaderBar lays it out
     * only while it is VISIBLE.
     */
    public static class HeaderFooter extends BaseView
    {
        private int height = 0;
        private String color;

        public HeaderFooter(Context context)
        {
            super(context);
        }

        public void update(String color, int height)
        {
            this.color = color;
            this.height = height;

            // The color string is stored as given and converted through Utils.Colors for the
            // background.
            int backgroundColor = Utils.Colors.getColor(color);
            setBackgroundColor(backgroundColor);
            // A height of 0 or less gives INVISIBLE rather than GONE; in both cases
            // WidgetHeaderBar.doLayout skips the footer.
            setVisibility(height > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        public String getColor()
        {
            return this.color;
        }

        /**
         * Returns the raw configured height; WidgetHeaderBar scales it with Screen.ddpY when
         * laying out.
         */
        public int getmHeight()
        {
            return height;
        }

    }

    /**
     * Button slot that shows at most one image widget or image control, centered at its natural
     * size. The constructor is private, so only code inside ContentPanel creates slots.
     */
    public static class HeaderBtn extends BaseView
    {
        protected int mWidth;
        ImageControl imageControl;
        ImageWidget imageWidget;

        private HeaderBtn(Context context)
        {
            super(context);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            super.doLayout(contentWidth, contentHeight);
            // The image widget takes precedence over the control. Both setters call clearBtn, so
            // through them only one of the two is ever set.
            if (imageWidget != null)
            {
                // Natural size, centered. Example: a 150 by 150 slot with a 60 by 40 widget gives
                // x = 45 and y = 55.
                imageWidget.measure(0, 0);
                int width = imageWidget.getMeasuredWidth();
                int height = imageWidget.getMeasuredHeight();

                int x = (contentWidth / 2) - (width / 2);
                int y = (contentHeight / 2) - (height / 2);
                imageWidget.layout(x, y, x + width, y + height);
            }
            else
            {
                if (imageControl != null)
                {
                    imageControl.measure(0, 0);
                    int width = imageControl.getMeasuredWidth();
                    int height = imageControl.getMeasuredHeight();

                    int x = (contentWidth / 2) - (width / 2);
                    int y = (contentHeight / 2) - (height / 2);
                    imageControl.layout(x, y, x + width, y + height);
                }
            }
        }

        public void setImageWidget(ImageWidget imageWidget, View.OnClickListener listener)
        {
            // Removes every child and clears both references, so the new widget becomes the only
            // child. A listener set earlier survives, because clearBtn does not touch it.
            clearBtn();
            if (listener != null)
            {
                setOnClickListener(listener);
            }
            this.imageWidget = imageWidget;
            this.addView(imageWidget);
            doLayout();
        }

        public ImageWidget getImageWidget()
        {
            return imageWidget;
        }

        public void setImageControl(ImageControl imageControl, View.OnClickListener listener)
        {
            clearBtn();
            if (listener != null)
            {
                setOnClickListener(listener);
            }
            this.imageControl = imageControl;
            this.addView(imageControl);
            // The control is updated here. setImageWidget has no matching call; initLeftButton and
            // initRightButton update their widgets before handing them over.
            imageControl.update();
            doLayout();
        }

        /**
         * Removes all children and both references; the click listener and mWidth are left as they
         * are.
         */
        public void clearBtn()
        {
            removeAllViews();
            imageWidget = null;
            imageControl = null;
        }

        /**
         * Unscaled width used by WidgetHeaderBar.doLayout for the right slot; 0 or less means a
         * square slot.
         */
        public void setWidth(int width)
        {
            mWidth = width;
        }

        public int getMwidth()
        {
            return mWidth;
        }
    }

    /**
     * Click listener that sends one named action with its parameters to a panel.
     */
    private static class ActionsListener implements View.OnClickListener
    {
        private ContentPanel m_ContentPanel = null;
        private View m_CommandView = null;
        private String m_ActionName = null;
        private Object m_ActionParam = null;

        private ActionsListener(ContentPanel contentPanel, View commandView, String actionName, Object actionParam)
        {
            m_ContentPanel = contentPanel;
            m_CommandView = commandView;
            m_ActionName = actionName;
            m_ActionParam = actionParam;
        }

        private ActionsListener(ContentPanel contentPanel, View commandView, JSONObject actionData)
        {
            // optString returns "" when "name" is absent, so such data still sends an action with
            // an empty name. "params" becomes null unless it is a JSON object.
            this(contentPanel, commandView, actionData != null ? actionData.optString("name") : null, actionData != null ? actionData.optJSONObject("params") : null);
        }

        @Override
        public void onClick(View view)
        {
            // The keyboard is hidden even when no panel is found to receive the action.
            if (m_CommandView != null)
            {
                // Hide keyboard if it was activated on the command view.
                Utils.Keyboard.hide(m_CommandView);
            }
            ContentPanel panel = m_ContentPanel;
            // Falls back to the panel of the header that holds the command view, checked at click
            // time. This covers buttons whose listener was created before the header knew its
            // panel.
            if (panel == null && m_CommandView != null && m_CommandView.getParent() instanceof HeaderBar)
            {
                panel = ((HeaderBar) m_CommandView.getParent()).m_ContentPanel;
            }
            if (panel != null && m_ActionName != null)
            {
                panel.doAction(m_ActionName, m_ActionParam);
            }
        }
    }

    /**
     * Returned by getHeaderBar. HeaderBar.create installs a header as a child but leaves this
     * field as it is.
     */
    protected HeaderBar m_HeaderBar = null;
    /**
     * Every navigation method and doAction does nothing while this is null.
     */
    protected ContentPanelStack m_ContentStack = null;
    protected boolean m_Activated = false;
    /**
     * Captured from the screen at construction and changed only through setOrientation.
     */
    protected int m_Orientation = 0;
    /**
     * Cached color returned by getBackgroundColor; it does not follow later setBackgroundColor
     * calls.
     */
    protected int m_BackgroundColor = 0;
    /**
     * Returned by getPanelId; it stays null unless something assigns it.
     */
    protected String m_PanelId = null;

    public ContentPanel(Context context)
    {
        super(context);
        m_BackgroundColor = 0xffe2e4e5;
        m_Orientation = Screen.Orientation.currentOrientaton(getContext());
        setBackgroundColor(m_BackgroundColor);
    }

    public ContentPanel(Context context, int backgroundColor)
    {
        super(context);
        m_BackgroundColor = backgroundColor;
        m_Orientation = Screen.Orientation.currentOrientaton(getContext());
        setBackgroundColor(m_BackgroundColor);
    }

    /**
     * The base panel positions no children, not even a header added by HeaderBar.create; an
     * overriding class has to lay them out.
     */
    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {

    }

    public void activate()
    {
        m_Activated = true;
    }

    public void deactivate()
    {
        // Besides clearing the flag, hides the keyboard anchored on this panel so it does not
        // outlive a panel that is no longer active.
        m_Activated = false;
        // Hide the keyboard when the panel is deactivated.
        Utils.Keyboard.hide(this);
    }

    public boolean activated()
    {
        return m_Activated;
    }

    public int getBackgroundColor()
    {
        return m_BackgroundColor;
    }

    public int getOrientation()
    {
        return m_Orientation;
    }

    public void setOrientation(int orientation)
    {
        // Only a different value that Screen accepts as valid updates the field and fires the
        // hook. Setting the current value again fires nothing.
        if (m_Orientation != orientation && Screen.Orientation.validOrientaton(orientation))
        {
            m_Orientation = orientation;
            onOrientationChanged();
        }
    }

    public void onOrientationChanged()
    {

    }

    public HeaderBar getHeaderBar()
    {
        return m_HeaderBar;
    }

    public void onPause()
    {

    }

    public void onResume()
    {

    }

    public void onLowMemory()
    {

    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns false, so the key is reported as not handled and goes on to other handlers.
        return false;
    }

    public boolean onBackPressed()
    {
        // The default reports back as not handled, leaving the decision to the caller.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Consumes every touch that reaches the panel, so views beneath it do not receive touches
        // that fall on its empty areas.
        return true;
    }

    public ContentPanelStack getContentPanelStack()
    {
        return m_ContentStack;
    }

    public ContentPanel getParentPanel()
    {
        // null when the panel is not in a stack; otherwise the stack decides which panel is the
        // parent.
        return (m_ContentStack != null) ? m_ContentStack.getParentPanel(this) : null;
    }

    public void pushContentPanel(ContentPanel panel)
    {
        if (m_ContentStack != null)
        {
            m_ContentStack.push(panel);
        }
    }

    public void pushContentPanelAfterSelf(ContentPanel panel)
    {
        if (m_ContentStack != null)
        {
            m_ContentStack.pushAfter(panel, this);
        }
    }

    public void pushContentPanelBeforeSelf(ContentPanel panel)
    {
        if (m_ContentStack != null)
        {
            m_ContentStack.pushBefore(panel, this);
        }
    }

    public void popContentPanel()
    {
        if (m_ContentStack != null)
        {
            m_ContentStack.pop();
        }
    }

    public void popSelfContentPanel()
    {
        if (m_ContentStack != null)
        {
            m_ContentStack.pop(this);
        }
    }

    public void popContentPanelsToSelf()
    {
        if (m_ContentStack != null)
        {
            m_ContentStack.popTo(this);
        }
    }

    public void popContentPanelsToPrevious()
    {
        if (m_ContentStack != null)
        {
            // Example: a stack of 4 with this panel at index 3 calls popTo(2, true). At index 0
            // the condition fails and nothing happens; a missing panel (index -1) fails too.
            int panelIndex = m_ContentStack.getPanelIndex(this);
            int panelsCount = m_ContentStack.getPanelCount();
            // Pop back to the panel preceding this one, if it is neither out of range nor the top panel.
            if (panelIndex - 1 >= 0 && panelIndex - 1 < panelsCount - 1)
            {
                m_ContentStack.popTo((panelIndex - 1), true);
            }
        }
    }

    public void showPopupPanel(ContentPanel panel)
    {
        if (m_ContentStack != null)
        {
            m_ContentStack.showPopupPanel(panel);
        }
    }

    public void replacePopupPanel(ContentPanel panel)
    {
        if (m_ContentStack != null)
        {
            m_ContentStack.replacePopupPanel(panel);
        }
    }

    public void closePopupPanel()
    {
        if (m_ContentStack != null)
        {
            m_ContentStack.closePopupPanel();
        }
    }

    /**
     * An open popup takes precedence. Without one, this pops the top of the stack, which need not
     * be this panel.
     */
    public void closePanel()
    {
        if (m_ContentStack != null)
        {
            if (m_ContentStack.getPopupPanel() != null)
            {
                closePopupPanel();
            }
            else
            {
                popContentPanel();
            }
        }
    }

    public String getPanelId()
    {
        return m_PanelId;
    }

    public void onPanelWillPush(ContentPanel from)
    {

    }

    public void onPanelDidPush(ContentPanel from)
    {

    }

    public void onPanelWillPop(ContentPanel to)
    {
    }

    public void onPanelDidPop(ContentPanel to)
    {
    }

    /*
    Empty hooks for subclasses to override when they need to react to these events.
     */
    public void onPanelWillPush()
    {
    }

    public void onPanelDidPush()
    {
    }

    public void onPanelWillPop()
    {
    }

    public void onPanelDidPop()
    {
    }

    public void onPanelWillPopUp()
    {
    }

    public void onPanelDidPopUp()
    {
    }

    public void onPanelWillPopOut()
    {
    }

    public void onPanelDidPopOut()
    {
    }

    public void clearUIResources()
    {
    }

    public void createUIResources()
    {
    }

    public String getAnalyticsPanelName()
    {
        // Default analytics name is the runtime class's simple name, so each subclass reports
        // under its own name.
        return this.getClass().getSimpleName();
    }

    public boolean getWantsFullScreen()
    {
        return false;
    }

    public void doAction(String cmd, Object params)
    {
        // Header back, menu and config-defined button actions all arrive here; without a stack
        // they are dropped.
        if (m_ContentStack != null)
        {
            m_ContentStack.doAction(cmd, params);
        }
    }

    protected void enableUI(boolean enable)
    {
        Context context = getContext();
        // Touch enabling works only when the hosting context implements UITouchEnabler; otherwise
        // the call does nothing.
        if (context instanceof UITouchEnabler)
        {
            ((UITouchEnabler) context).uiEnableTouch(enable);
        }
    }

    protected boolean uiEnableOrientation()
    {
        Context context = getContext();
        if (context instanceof UIOrientationEnabler)
        {
            // Reports orientation changes as allowed (true) when the context does not implement
            // UIOrientationEnabler.
            return ((UIOrientationEnabler) context).uiEnableOrientation();
        }

        return true;
    }

    protected void uiEnableOrientation(boolean enable)
    {
        Context context = getContext();
        if (context instanceof UIOrientationEnabler)
        {
            ((UIOrientationEnabler) context).uiEnableOrientation(enable);
        }
    }

    public Activity getActivity()
    {
        Context context = getContext();
        // null when the view's context is not an Activity, for example when it is a wrapper around
        // one.
        return (context instanceof Activity) ? (Activity) context : null;
    }
}
