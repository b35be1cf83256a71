package com.pelvinex.checkout.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.VisaMcomLibrary;
import com.pelvinex.checkout.cache.ImageCache;
import com.pelvinex.checkout.event.SdkInitCompleteEvent;
import com.pelvinex.checkout.event.SdkInitFailedEvent;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.model.api.dd.EventSource;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.session.LogReporter;
import com.pelvinex.checkout.session.SdkInitializer;
import com.pelvinex.checkout.utils.AnalyticsBuilder;
import com.pelvinex.checkout.utils.CheckoutSettings;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

import de.greenrobot.event.EventBus;

/**
 * Its a custom button that initiates the Visa Checkout flow
 */
public final class VisaPaymentButton extends ImageButton {

    private static final String TAG = VisaPaymentButton.class.getSimpleName();

    private ButtonParams mParams;
    private Context mContext;
    // Width in dp as set by attributes or setButtonWidth, before any clamping by the parent.
    private int mRequestedButtonWidth;

    public VisaPaymentButton(Context context) {
        this(context, null);
    }

    public VisaPaymentButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }


    /**
     * In the layout editor only the logo is shown. No event bus registration, params or SDK init
     * happen there.
     */
    public VisaPaymentButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            setImageResource(R.drawable.com_pelvinex_checkout_button_logo_neutral);
        } else {
            mContext = context;
            // Initializes param to build Payment Button
            mParams = new ButtonParams(mContext, attrs);
            mRequestedButtonWidth = mParams.getButtonWidth();
            // onDraw must run because it is where the button hides itself on an unsupported SDK
            // version.
            setWillNotDraw(false);
            setContentDescription(mContext.getResources().getString(R.string.com_pelvinex_checkout_acc_visa_checkout_button));
            setAdjustViewBounds(true);
            // Results arrive later as SdkInitCompleteEvent or SdkInitFailedEvent and are handled
            // below.
            startSdkInit();
        }
    }

    private void startSdkInit() {
        byte firstSeed = encodedStrings[18];
        byte secondSeed = encodedStrings[35];
        decodeString(firstSeed, secondSeed, secondSeed & 0xe7);
        byte thirdSeed = encodedStrings[18];
        decodeString(163, thirdSeed, thirdSeed + 5);
        byte fourthSeed = encodedStrings[18];
        decodeString(101, fourthSeed, fourthSeed);
        // Sets CheckoutSetting.currentState to mode one.
        CheckoutSettings.setCurrentState(CheckoutSettings.buttonMode);
        // When a retry is not allowed, initialize is not called and the button keeps its current
        // look.
        if (SdkInitializer.isInitReady()) {
            SdkInitializer.getInstance().initialize(mContext, CheckoutSettings.getEnvironmentConfig());
        } else {
            decodeString(217, 73, -encodedStrings[2]);
        }
    }
    /**
     * sets button drawable ninepatch background according to the OS version
     * @param background contains a nine patch .
     */
    private void setButtonBackgroundDrawable(Drawable background) {
        // setBackground exists only from API 16; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(background);
        } else {
            setBackgroundDrawable(background);
        }
    }

    /*
     *  (non-Javadoc)
     *  @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // An UNSPECIFIED width gives no usable size, so measuring falls back to the default.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {

                // width allowed by the parent view, in px
                int allowedPxByParent = MeasureSpec.getSize(widthMeasureSpec);

                // let’s validate the width of our view so it does’t exceed Parent’s allowed width
                int previousButtonWidth = mParams.getButtonWidth();
                int buttonWidth = (int) CheckoutTextUtils.dpToPx(mContext, mRequestedButtonWidth);
                // A MATCH_PARENT value or a too-wide requested width is clamped to the parent width;
                // the width in use is stored in dp. Both conversions truncate: 721px at density 2
                // becomes 360dp, then 720px.
                if (mRequestedButtonWidth == ButtonParams.ButtonWidthMode.MATCH_PARENT.value || buttonWidth > allowedPxByParent) {
                    // if actual button width is greater then allowed by parent width will set width of the button to allowed by parent width
                    mParams.setButtonWidth(getContext(), (int) CheckoutTextUtils.pxToDp(getContext(), allowedPxByParent));
                    buttonWidth = (int) CheckoutTextUtils.dpToPx(mContext, mParams.getButtonWidth());
                } else if (previousButtonWidth != mRequestedButtonWidth) {
                    mParams.setButtonWidth(getContext(), mRequestedButtonWidth);
                }
                int buttonHeight = (int) CheckoutTextUtils.dpToPx(mContext, mParams.getButtonHeight());
                // Both dimensions are exact; the parent's height constraint is not consulted.
                setMeasuredDimension(
                    MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));

                // if no drawable is set set ninepatch background
                if (getDrawable() == null) {
                    setVisaCheckoutButtonDrawable(true);
                } else if (mParams.getButtonWidth() != previousButtonWidth) {
                    setVisaCheckoutButtonDrawable(isEnabled());
                }
            } else {
                // if width of The Button is not set will use the default behaviour
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } catch (Exception ex) {
            // if anything goes wrong will use the default behaviour
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        // The SDK check is skipped in the layout editor. On an unsupported version the view turns
        // GONE from inside onDraw, which triggers a new layout.
        boolean isSdkVersionSupported = isInEditMode() ? true : SdkInitializer.getInstance().isSdkVersionSupported(mContext);
        if (isSdkVersionSupported) {
            super.onDraw(canvas);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Sets the Visa Checkout button background bitmap drawable.
     */
    private void setVisaCheckoutButtonDrawable(boolean isEnabled) {

        BitmapDrawable bitmapDrawableButtonBackground = null;


        // The disabled look never comes from the cache; it is always rebuilt.
        if (isEnabled) {
            /*
             * will check whether the newRequired dimension background bitmap is cached or not, if cached then will fetch it from the cache.
             * else will regenerate the button .9 drawable according to the dimensions.
             */
            bitmapDrawableButtonBackground = ImageCache.loadBitmapDrawable(mContext, mParams.getButtonWidth(), mParams.getButtonHeight());
        }


        // The analytics action records whether the artwork was built here (GENERATED) or taken
        // from the cache (CACHED).
        if (bitmapDrawableButtonBackground == null) {
            LogReporter.getInstance().sendLog(
                    AnalyticsBuilder.build(new AnalyticsBuilder.AnalyticsBuilderStep()
                            .with(AnalyticsBuilder.AnalyticsField.BUTTON_DRAWABLE)
                            .with(AnalyticsBuilder.AnalyticsScreen.PAYMENT_BUTTON)
                            .with(AnalyticsBuilder.AnalyticsAction.GENERATED)));
            /*
             *  If newRequired dimension drawable is not found then regenerate the button background using   Nine patch drawable according to the
             *  newRequired dimensions
             */
            Resources res = getResources();

            if (res != null) {
                int buttonLogoNinePatchDrawableLeft;
                int buttonLogoNinePatchDrawableRight;
                if (isEnabled) {
                    buttonLogoNinePatchDrawableLeft = mParams.getButtonStyle().equals(ButtonParams.ButtonStyle.NEUTRAL)
                            ? R.drawable.com_pelvinex_checkout_button_backround_left_neutral
                            : R.drawable.com_pelvinex_checkout_button_backround_left;
                    buttonLogoNinePatchDrawableRight = mParams.getButtonStyle().equals(ButtonParams.ButtonStyle.NEUTRAL)
                            ? R.drawable.com_pelvinex_checkout_button_backround_right_neutral
                            : R.drawable.com_pelvinex_checkout_button_backround_right;
                } else {
                    buttonLogoNinePatchDrawableLeft = R.drawable.com_pelvinex_checkout_button_backround_left_disabled;
                    buttonLogoNinePatchDrawableRight = R.drawable.com_pelvinex_checkout_button_backround_right_disabled;
                }
                int buttonWidthPx = (int) CheckoutTextUtils.dpToPx(mContext, mParams.getButtonWidth());
                int buttonHeightPx = (int) CheckoutTextUtils.dpToPx(mContext, mParams.getButtonHeight());
                int buttonLogoSplitPositionPx = (int) CheckoutTextUtils.dpToPx(mContext, mParams.getLogoSplitPosition());
                // Bitmap.createBitmap rejects a zero width, so nothing is built until a positive
                // width is known.
                if (buttonWidthPx > 0) {
                    // generates a bitmap drawable with the new desired dimensions
                    bitmapDrawableButtonBackground = buildBitmapDrawableButtonBackground(buttonLogoNinePatchDrawableLeft, buttonLogoNinePatchDrawableRight, buttonWidthPx, buttonHeightPx,
                            buttonLogoSplitPositionPx);

                    Drawable drawableBtnLogo = mParams.getButtonStyle().equals(ButtonParams.ButtonStyle.NEUTRAL) ? res.getDrawable(R.drawable.com_pelvinex_checkout_button_logo_neutral) :
                            res.getDrawable(R.drawable.com_pelvinex_checkout_button_logo);

                    setVisaCheckoutButtonBackgroundWithLogo(bitmapDrawableButtonBackground, drawableBtnLogo);
                }
            }
        } else {
            LogReporter.getInstance().sendLog(
                    AnalyticsBuilder.build(new AnalyticsBuilder.AnalyticsBuilderStep()
                            .with(AnalyticsBuilder.AnalyticsField.BUTTON_DRAWABLE)
                            .with(AnalyticsBuilder.AnalyticsScreen.PAYMENT_BUTTON)
                            .with(AnalyticsBuilder.AnalyticsAction.CACHED)));
            // set the bitmap drawable which might be the cached version or already generated
            setVisaCheckoutButtonBackground(bitmapDrawableButtonBackground);
        }
    }

    /**
     * Sets the Visa checkout button background without logo
     * @param bitmapDrawableButtonBackground
     */
    private void setVisaCheckoutButtonBackground(Drawable bitmapDrawableButtonBackground) {
        setVisaCheckoutButtonBackgroundWithLogo(bitmapDrawableButtonBackground, null);
    }

    /**
     * This function sets the Visa checkout button background with the logo.
     * @param bitmapDrawableButtonBackground is the VCO button background
     * @param drawableBtnLogo is the logo
     */
    private void setVisaCheckoutButtonBackgroundWithLogo(Drawable bitmapDrawableButtonBackground, Drawable drawableBtnLogo) {
        // With no logo the background image fills the view by cropping. With a logo, the logo is
        // fitted inside the padded area.
        ScaleType buttonLogoWidthScaleType = (null == drawableBtnLogo) ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER;
        setScaleType(buttonLogoWidthScaleType);
        //sets the padding.
        int buttonPadding = 0;
        // A non-positive padding means none.
        if (mParams.getButtonPadding() > 0) {
            buttonPadding = (int) CheckoutTextUtils.dpToPx(mContext, mParams.getButtonPadding());
        }
        if (null != drawableBtnLogo) {
            setButtonBackgroundDrawable(bitmapDrawableButtonBackground); // set button background
            setImageDrawable(drawableBtnLogo); // set logo on the button
            // will adjust button padding so that button logo will remain at relevant position, start_padding = user specified padding + Logo custom padding..
            int buttonLogoPadding = (int) CheckoutTextUtils.dpToPx(mContext, mParams.getLogoSplitPosition());
            // The left padding moves the logo past the split. With a 60dp split and 4dp padding at
            // density 2, the left padding is 128px and the other sides are 8px.
            setPadding(buttonLogoPadding + buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        } else {
            setButtonBackgroundDrawable(null);
            setImageDrawable(bitmapDrawableButtonBackground); // set button background;
            setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        }
    }

    /**
     * @param leftNinePatchColor Ninepatch drawable for button left side.
     * @param rightNinePatchColor Ninepatch drawable for button right side.
     * @param width Width of the button.
     * @param height Height of the button.
     * @param buttonLogoSplitPositionPx Position of the button logo.
     * @return the combined button background
     */
    private BitmapDrawable buildBitmapDrawableButtonBackground(int leftNinePatchColor, int rightNinePatchColor, int width, int height, int buttonLogoSplitPositionPx) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        NinePatchDrawable leftPiece = (NinePatchDrawable) getResources().getDrawable(leftNinePatchColor);
        NinePatchDrawable rightPiece = (NinePatchDrawable) getResources().getDrawable(rightNinePatchColor);
        // The left piece spans the full height up to the split. The right piece fills the rest,
        // inset top and bottom by the padding dimension: height 96 with padding 10 gives 10..86.
        leftPiece.setBounds(new Rect(0, 0, buttonLogoSplitPositionPx, height));
        leftPiece.draw(canvas);

        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_ten_px);
        rightPiece.setBounds(new Rect(buttonLogoSplitPositionPx, padding, width, height - padding));
        rightPiece.draw(canvas);

        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * sets the logo and button background as Checkout is disabled.
     */
    private void lockOrHidePaymentButton(boolean isButtonLocked) {
        // Passing null still goes through the override below, which installs an analytics-only
        // wrapper. With the view disabled it receives no clicks.
        if (isButtonLocked) {
            setVisaCheckoutButtonDrawable(false);
            setVisibility(View.VISIBLE);
            setEnabled(false);
            setOnClickListener(null);
        } else {
            // INVISIBLE keeps the button's space in the layout.
            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * sets the logo and button background as Checkout is enabled.
     */
    private void everythingLooksGood() {
        setVisaCheckoutButtonDrawable(true);
        setVisibility(View.VISIBLE);
        setEnabled(true);
        setClickable(true);
    }

    /**
     * The main-thread handler updates the views. The async handler for the same event sends
     * analytics off the main thread.
     */
    public final void onEventMainThread(SdkInitCompleteEvent event) {
        int currentState = CheckoutSettings.getCurrentState();
        if (currentState == CheckoutSettings.buttonMode) {
            // everything looks good enabling checkout
            decodeString(52, -encodedStrings[150], -encodedStrings[44]);
            everythingLooksGood();
        }
    }

    public final void onEventAsync(SdkInitCompleteEvent event) {
        int currentState = CheckoutSettings.getCurrentState();
        if (currentState == CheckoutSettings.buttonMode) {
            decodeString(-encodedStrings[147], -encodedStrings[150], encodedStrings[5]);
            AnalyticsTracker.sendActionEvent(FlowStates.ButtonEvent.PAYMENT_BUTTON);
        }
    }

    public final void onEventMainThread(SdkInitFailedEvent event) {
        int currentState = CheckoutSettings.getCurrentState();
        if (currentState == CheckoutSettings.buttonMode) {
            // While a retry is pending the button is left unchanged.
            if (event.shouldRetryInitAgain) {
                decodeString(187, encodedStrings[41] - 1, encodedStrings[72]);
            } else {
                decodeString(120, -encodedStrings[150], 24);
                lockOrHidePaymentButton(event.isButtonLocked);
            }
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        // EventBus rejects a second registration of the same subscriber, hence the check. Sticky, so
        // an init outcome posted before attach, or while detached, is delivered now.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Registration happens while attached, so once detached this instance receives no
        // further init events until it is attached again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Tells the initializer the button has left the window.
        SdkInitializer.clearContext();
    }

    @Override
    public final void setOnClickListener(final View.OnClickListener listener) {
        // With a null listener, clicks only send analytics. Otherwise the library is obtained if
        // absent and the state is reset to buttonMode, so init events are accepted again. Then the
        // caller's listener runs with this button as the view.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (null != listener) {
                    if (!VisaLibrary.isVisaLibraryAvailable()) {
                        VisaMcomLibrary.getLibrary(getContext(), CheckoutSettings.getEnvironmentConfig());
                    }
                    CheckoutSettings.setCurrentState(CheckoutSettings.buttonMode);
                    listener.onClick(VisaPaymentButton.this);
                }
                AnalyticsTracker.sendActionEventForFragment(FlowStates.ButtonEvent.PAYMENT_BUTTON, EventSource.PAYMENT_BUTTON);
            }
        });
    }

    /**
     * Sets the width of the button in DP.
     * @param width : width of the button in dp
     */
    public final void setButtonWidth(int width) {
        // The width is in dp. onMeasure converts it to px and may clamp it to the parent's
        // width.
        mParams.setButtonWidth(this.getContext(), width);
        mRequestedButtonWidth = mParams.getButtonWidth();
    }

    /**
     * Set the height of the button in DP.
     * @param height : Height of the button in dp
     */
    public final void setButtonHeight(int height) {
        // The height is in dp; onMeasure uses it as the exact measured height.
        mParams.setButtonHeight(this.getContext(), height);
    }

    private static int lookupSeed = 0x00000055;
    private static final byte[] encodedStrings = {18, 60, -37, 86, -51, 2, -1, 12, -10, -7, 83,
            -66, -20, -1, 1, 8, 6, -20, 0, 14, -15, 82, -71, -13, 2, 1, 76, -78, 7, -14, 14, -6,
            6, -14, -7, 57, 47, -77, -20, -11, 17, 64, -38, -42, -9, 12, -10, 2, 0, 0, 7, -10, -7,
            83, -14, 12, -32, 77, -74, -6, 4, -12, 83, -68, -13, 1, -4, 3, 6, -16, 14, 56, 11, -81,
            -3, 2, 11, -3, -1, 0, -6, -6, 6, 40, -32, 77, -74, -6, 4, -12, 83, -68, -13, 1, -4, 3,
            6, -16, 14, 68, -34, -51, -7, 10, 10, -68, -25, -14, 14, -6, 6, -14, -7, 83, -34, -16,
            6, 40, -44, -27, -21, 88, -14, 12, -32, 77, -74, -6, 4, -12, 83, -71, 4, -9, -4, 6, 0,
            55, 11, -77, -4, 11, -9, 1, -6, 6, 70, -80, -4, 81, -69, -6, -11, 17, -2, -11, 2, -6,
            6, 70, -67, -20, 0, -1, 4, 0, 47, -68, -25, -14, 14, -6, 6, -14, -7, 83, -49, -35, 2,
            8, -4, -4, 6, 68, -47, -20, -13, 7, 68, -14, 12, -38, 4, -12, 83, -71, 4, -9, -4, 6, 0,
            55, 11, -88, 13, -4, -1, 75, -83, 12, -16, 1, -8, 88, -77, 10, -20, 14, -14, 67, -1, 14,
            -8, 42, -74, -6, 4, -12, 83, -66, -12, -7, 12, 3, -4, -22, 88, -84, -2, 18, -18, -3, 14,
            0, 67, -80, -4, 81, -79, -2, -6, 83, -70, -10, -2, -7, 13, -2, 71, -74, -6, 7, -10, 78,
            -85, 4, 78, -84, -2, 18, -18, -3, 83, -74, -6, 4, -12};

    // Decodes an obfuscated string from encodedStrings.
    private static String decodeString(int offset, int value, int lengthSeed) {
        byte[] bytes = encodedStrings;
        int position = offset + 4;
        int length = lengthSeed + 20;
        int current = value + 10;
        byte[] result = new byte[length];
        int last = length - 1;
        int index;
        if (bytes == null) {
            index = -1;
            current = current - last - 1;
            position++;
        } else {
            index = -1;
        }

        while (true) {
            index++;
            result[index] = (byte) current;
            if (index == last) {
                return (new String(result, 0)).intern();
            }
            current = current - bytes[position] - 1;
            position++;
        }
    }
}
