package com.pelvinex.checkout.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvinex.checkout.utils.CheckoutTextUtils;

/**
 * The payment button's size and look, in dp, as its layout sets them with the app namespace's
 * buttonWidth, buttonHeight, buttonPadding, logoSplitPosition and buttonStyle (standard or
 * neutral) attributes. A width of match_parent or -1 takes the parent's width.
 */
public class ButtonParams {

    private static final String APP_NAMESPACE = "http://schemas.android.com/apk/res-auto";
    private static final int DEFAULT_HEIGHT = 47;

    public enum ButtonStyle {
        STANDARD, NEUTRAL
    }

    public enum ButtonWidthMode {
        MATCH_PARENT(-1);

        public final int value;

        ButtonWidthMode(int value) {
            this.value = value;
        }
    }

    /**
     * Sizes of the button art the service draws, by width in dp.
     */
    public enum ButtonSize {
        DEFAULT(213);

        private final int value;

        ButtonSize(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private int buttonWidth = ButtonSize.DEFAULT.getValue();
    private int buttonHeight = DEFAULT_HEIGHT;
    private int buttonPadding;
    private int logoSplitPosition;
    private ButtonStyle buttonStyle = ButtonStyle.STANDARD;

    public ButtonParams(Context context, AttributeSet attrs) {
        if (attrs != null) {
            String width = attrs.getAttributeValue(APP_NAMESPACE, "buttonWidth");
            if ("match_parent".equals(width)) {
                buttonWidth = ButtonWidthMode.MATCH_PARENT.value;
            } else {
                setButtonWidth(context, attrs.getAttributeIntValue(APP_NAMESPACE, "buttonWidth", buttonWidth));
            }
            setButtonHeight(context, attrs.getAttributeIntValue(APP_NAMESPACE, "buttonHeight", buttonHeight));
            buttonPadding = attrs.getAttributeIntValue(APP_NAMESPACE, "buttonPadding", 0);
            logoSplitPosition = attrs.getAttributeIntValue(APP_NAMESPACE, "logoSplitPosition", 0);
            if ("neutral".equalsIgnoreCase(attrs.getAttributeValue(APP_NAMESPACE, "buttonStyle"))) {
                buttonStyle = ButtonStyle.NEUTRAL;
            }
        }
    }

    public int getButtonWidth() {
        return buttonWidth;
    }

    /**
     * A width wider than the screen is cut to the screen's; -1 asks for the parent's width.
     */
    public void setButtonWidth(Context context, int width) {
        int screenWidth = (int) CheckoutTextUtils.pxToDp(context, context.getResources().getDisplayMetrics().widthPixels);
        buttonWidth = width > screenWidth ? screenWidth : width;
    }

    public int getButtonHeight() {
        return buttonHeight;
    }

    public void setButtonHeight(Context context, int height) {
        buttonHeight = height > 0 ? height : DEFAULT_HEIGHT;
    }

    public int getButtonPadding() {
        return buttonPadding;
    }

    public int getLogoSplitPosition() {
        return logoSplitPosition;
    }

    public ButtonStyle getButtonStyle() {
        return buttonStyle;
    }
}
