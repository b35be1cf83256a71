/*
 * Runs a full-screen light show driven by messages from the Game listener: "color" sets the
 * background of the content layer and header, "flash" turns on the camera flashlight for a
 * duration and "end" closes the panel. An intro image and text stay up until the first message
 * arrives. Tapping the screen fades in a dismiss button that hides again after 10 seconds; the
 * button and back both ask for confirmation before closing. activate sets the full-screen flag,
 * adds the listener and sends analytics; deactivate undoes these, cancels the timer, turns off the
 * flashlight and reports how the show was left.
 */
package com.cynetor.vncore.ui.panels;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.vncore.R;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.OrientationClient;
import com.cynetor.vncore.utils.Device;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LightShowPanel extends ContentPanel implements OrientationClient {
    private View layer;
    private ButtonControl dismissButton;
    private ImageView introImageView;
    private TextView introTextView;
    /**
     * Last color applied to the layer and header.
     */
    private int color;
    /**
     * Set by the first light show message and never reset, so the intro is hidden only once.
     */
    private boolean showStarted;
    /**
     * Pending auto-hide for the dismiss button, replaced on each tap.
     */
    private Timer dismissButtonTimer;
    /**
     * "user" or "web_socket", set just before closing; deactivate sends whatever it holds, which
     * is null if the panel was left another way.
     */
    private String exitType;

    public LightShowPanel(Context context) {
        super(context);

        // The header's back button uses the same confirmation as the dismiss button.
        m_HeaderBar = HeaderBar.create(this, "Light Show");
        ((WidgetHeaderBar) m_HeaderBar).backBtnListener = dismissClickListener;

        layer = Utils.Layer.create(this);

        dismissButton = ButtonControl.create(this, "End Light Show", dismissClickListener);
        // Translucent white rounded background with black text and a white glow, so the label
        // stays readable over any show color.
        Drawables.setRounded(dismissButton.m_BackPanel, 0x40FFFFFF, 5);
        dismissButton.m_TextView.setTextColor(0xFF000000);
        dismissButton.m_TextView.setShadowLayer(8, 0, 0, 0xFFffffff);
        // Hidden until the user taps the screen.
        dismissButton.setVisibility(GONE);

        introImageView = Utils.Icon.create(this, R.drawable.constellation, ImageView.ScaleType.FIT_CENTER);
        introImageView.setPadding(Screen.ddpX(20), Screen.ddpY(10), Screen.ddpX(20), Screen.ddpY(10));
        introTextView = Utils.Label.create(this, "The light show\nwill begin shortly", 30, 0xFFDADADA, Font.Style.Regular, Gravity.CENTER, true);

        // Taps on both the header and the content layer toggle the dismiss button.
        m_HeaderBar.setOnClickListener(lightShowClickListener);
        layer.setOnClickListener(lightShowClickListener);
    }

    @Override
    protected void doLayout(int w, int h) {
        int mHeaderBarH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        // side margin of the dismiss button and the intro text
        int xGutter = (int) (w * 0.25);

        /** place header */
        {
            int x = 0;
            int y = 0;
            int width = w;
            int height = mHeaderBarH;

            m_HeaderBar.layout(x, y, x + width, y + height);
        }

        /** place content */
        {
            // The content layer fills everything below the header, so color changes cover the
            // screen.
            layer.layout(0, mHeaderBarH, w, h);
        }

        /** place dismiss button */
        {
            int margin = Screen.ddpY(10);
            // Example: w=1080 gives a gutter of 270 and a button width of 540 centred by the
            // gutter.
            int width = w - xGutter * 2;
            // A height spec of 0 is UNSPECIFIED, so the button takes its own height.
            dismissButton.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
            int height = dismissButton.getMeasuredHeight();

            int x = xGutter;
            int y = h - height - margin;

            dismissButton.layout(x, y, x + width, y + height);
        }

        /** place intro image */
        {
            // The image is measured as a w by w square directly below the header.
            introImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY));
            int width = introImageView.getMeasuredWidth();
            int height = introImageView.getMeasuredHeight();
            int x = 0;
            int y = mHeaderBarH;

            introImageView.layout(x, y, x + width, y + height);
        }

        /** place intro text */
        {
            // The text uses the same width as the dismiss button and sits below the image.
            introTextView.measure(MeasureSpec.makeMeasureSpec(w - xGutter * 2, MeasureSpec.EXACTLY), 0);
            int width = introTextView.getMeasuredWidth();
            int height = introTextView.getMeasuredHeight();
            int x = w / 2 - width / 2;
            int y = mHeaderBarH + introImageView.getMeasuredHeight();

            introTextView.layout(x, y, x + width, y + height);
        }
    }

    @Override
    public void activate() {
        super.activate();
        // Unlike Configs, Game.getInstance is used without a null check here.
        Game.getInstance().addListener(webSocketListener);

        /** set full screen     */
        Activity activity = getActivity();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The show starts on black until a color message arrives.
        setColor(0xFF000000);

        Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.LIGHTSHOW);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        Game.getInstance().removeListener(webSocketListener);
        // Cancelling the timer stops the auto-hide from firing after the panel is gone.
        if (dismissButtonTimer != null) {
            dismissButtonTimer.cancel();
            dismissButtonTimer = null;
        }

        /** clear full screen   */
        Activity activity = getActivity();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Turns the flashlight off in case a flash is still running.
        Device.Camera.turnOffFlashLight();

        Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.EXIT_LIGHTSHOW, new Analytics.Property[]{new Analytics.Property(Analytics.Properties.EXIT_TYPE, exitType)});
    }

    @Override
    public void onPause() {
        // The flashlight is turned off whenever the panel pauses.
        Device.Camera.turnOffFlashLight();
    }

    @Override
    public void onPanelDidPush() {
        WidgetHeaderBar headerBar = ((WidgetHeaderBar) m_HeaderBar);
        // The light show has no right header button.
        headerBar.clearRightButton();
    }

    public void setColor(int color) {
        this.color = color;
        // The header gets the same color so it blends with the content.
        layer.setBackgroundColor(this.color);
        m_HeaderBar.setBackgroundColor(this.color);
    }

    private Game.Listener webSocketListener = new Game.Listener() {

        @Override
        public void onLightShowChanged(final JSONObject data) {
            if (data != null) {
                // Only messages with a "data" object are processed.
                JSONObject update = data.optJSONObject("data");
                if (update != null) {
                    processAction(update);
                }
            }
        }

        private void processAction(JSONObject data) {
            // optString gives "" for a missing action, which matches no branch below but still
            // counts as the start of the show.
            String action = data.optString("action");

            if (!showStarted) {
                showStarted = true;
                introTextView.setVisibility(GONE);
                introImageView.setVisibility(GONE);
            }

            if (action.equals("color")) {
                JSONObject params = data.optJSONObject("params");
                if (params != null && params.has("color")) {
                    int flashColor = Utils.Colors.getColor(params.optString("color"));
                    setColor(flashColor);
                }
                // When both keys are present, "colors" wins because it is applied second. A missing
                // or empty array is ignored.
                JSONArray colors = params != null ? params.optJSONArray("colors") : null;
                if (colors != null && colors.length() > 0) {
                    // A new Random picks a uniform index in [0, length); empty strings in the
                    // array are skipped.
                    int randomPosition = new Random().nextInt(colors.length());
                    String randomColorHex = colors.optString(randomPosition);
                    if (randomColorHex != null && randomColorHex.length() > 0) {
                        int flashColor = Utils.Colors.getColor(randomColorHex);
                        setColor(flashColor);
                    }
                }
            } else if (action.equals("flash")) {
                // Used when params has no "duration".
                int duration = 2000;

                JSONObject params = data.optJSONObject("params");
                if (params != null && params.has("duration")) {
                    // optInt gives 0 if the value is not a number.
                    duration = params.optInt("duration");
                }

                Device.Camera.turnOnFlashLight(duration);
            } else if (action.equals("end")) {
                // Set before closing so deactivate reports that the show ended from a message.
                exitType = "web_socket";
                closePanel();
            }
        }
    };

    private OnClickListener dismissClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            processBack();
        }
    };

    private OnClickListener lightShowClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Visibility is read before any change; a button still fading out is VISIBLE, so a tap
            // then hides it.
            int currentVisibility = dismissButton.getVisibility();
            // Only one auto-hide may be pending, so the previous timer is cancelled.
            if (dismissButtonTimer != null) {
                dismissButtonTimer.cancel();
            }

            if (currentVisibility == GONE) {
                animateDismissButton(true);

                // The task cancels its own Timer through this local reference, which stays correct
                // even after dismissButtonTimer is replaced.
                final Timer timer = new Timer();
                dismissButtonTimer = timer;
                dismissButtonTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        animateDismissButton(false);
                    }

                }, 10000L);
            } else {
                animateDismissButton(false);
            }
        }

        private void animateDismissButton(final boolean show) {
            // Fades over 500; visibility changes only at the start of a fade-in and at the end of
            // a fade-out.
            dismissButton.animate().alpha(show ? 1.0f : 0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!show) {
                        // GONE after fading out, so the hidden button no longer takes taps or
                        // space.
                        dismissButton.setVisibility(GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (show) {
                        // Alpha goes to 0 before the view becomes visible, so the fade-in starts
                        // from transparent.
                        dismissButton.setAlpha(0.0f);
                        dismissButton.setVisibility(VISIBLE);
                    }
                }

            });
        }
    };

    @Override
    public boolean onBackPressed() {
        // Back is always consumed; the panel closes only after the user confirms.
        processBack();
        return true;
    }

    private void processBack() {
        // Only the positive choice closes the panel; the second listener is null, so dismissing
        // the alert leaves the show running.
        Utils.Alert.showAlert(getContext(), getResources().getString(R.string.app_name), "Are You Sure? You won\u2019t be able to rejoin this light show.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                exitType = "user";
                closePanel();
            }
        }
                , null);
    }

    public static LightShowPanel create(Context context, Object panelUserData) {
        // Any missing Configs instance or config counts as no light show, and then create returns
        // null, which callers must handle.
        boolean hasLightShow = Configs.getInstance() != null && Configs.getInstance().getConfig() != null && Configs.getInstance().getConfig().isHasLightShow();
        if (hasLightShow)
            return new LightShowPanel(context);
        else return null;
    }

    @Override
    public boolean getWantsFullScreen() {
        // Requests full-screen display, in line with the full-screen flag set in activate.
        return true;
    }
}
