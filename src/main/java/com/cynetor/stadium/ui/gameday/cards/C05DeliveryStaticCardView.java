/*
 * Shows one in-seat delivery order as a game-day card, with a three-step progress indicator, a
 * large order number while the order is en route, the seat, and buttons to report a problem or
 * take a survey. The order lives in m_Order: activate registers a Stadium listener whose
 * onOrdersChanged re-fetches the order by UUID and calls updateContent. updateContent sets texts,
 * colors and visibilities, then calls updateOrientationContent and doLayout. layoutContent picks a
 * landscape layout (a blue full-screen number view) or a portrait layout. A Timer polls every ten
 * minutes until the report button may appear, and deactivate and onCardDidHide cancel it.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.controls.RoundedTextButtonControl;
import com.cynetor.vncore.ui.panels.WebPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnfoodmerchandise.ui.FoodOrderTicketPanel;
import com.cynetor.vnfoodmerchandise.ui.FoodOrdersPanel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static getAvailableSourceItems and createInstance, together with isSourceOf, let the card
 * framework build one card per delivery order and match existing cards to orders by UUID.
 */
@SuppressLint("NewApi")
public class C05DeliveryStaticCardView extends CardContentPanel {

    /**
     * The order shown. It is null when the card was built from a non-Order source item, or after
     * updateOrder no longer finds the UUID. Most updates are skipped while it is null.
     */
    protected Order m_Order;

    protected ImageView m_BackImageView;
    /**
     * Translucent blue rounded overlay over the whole card, made visible by updateContent only
     * while the order is assigned (en route).
     */
    protected RoundedRectControl m_CompleteLayer;
    protected View
            m_LandscapeLayerView,
            m_BottomLayer,
            m_BottomSplitter;
    protected TextView
            m_TitleLabel,
            m_Status1Label,
            m_Status2Label,
            m_NumberLabel;
    /**
     * Three-step progress indicator whose current step updateContent sets from the order state.
     */
    protected StatusControl m_StatusControl;
    protected TextView
            m_RotateLabel,
            m_SeatLabel,
            m_InstructionLabel;

    protected RoundedTextButtonControl m_ReportProblemBtn;
    protected RoundedTextButtonControl m_SurveyBtn;

    /**
     * Each Utils create helper and StatusControl.create add the new view to this panel, so
     * construction order is also drawing order. Font sizes are picked by Screen.isSmall. Texts
     * left empty here are filled later by updateContent.
     */
    public C05DeliveryStaticCardView(Context context) {
        super(context, Card.Type.Delivery);
        m_BackImageView = Utils.Icon.create(this, R.drawable.delivery_card_bg);
        m_CompleteLayer = RoundedRectControl.create(this, 10, 0xAA1742D9);
        m_LandscapeLayerView = Utils.Layer.create(this, 0xFF2552ED);
        m_BottomLayer = Utils.Layer.create(this, 0xFFFFFFFF);
        m_BottomSplitter = Utils.Splitter.create(this, 0xFFA5ACAF);
        m_TitleLabel = Utils.Label.create(this, "In-Seat Delivery", ((!Screen.isSmall()) ? 24 : 18), 0xFF191919, Font.Style.Book);
        m_Status1Label = Utils.Label.create(this, "", ((!Screen.isSmall()) ? 56 : 35), 0xFF191919, Font.Style.Bold, Gravity.CENTER, true);
        m_Status2Label = Utils.Label.create(this, "", ((!Screen.isSmall()) ? 28 : 22), 0xFF191919, Font.Style.Bold, Gravity.CENTER, true);
        m_NumberLabel = Utils.Label.create(this, "", ((!Screen.isSmall()) ? 76 : 40), Color.WHITE, Font.Style.Bold);
        m_StatusControl = StatusControl.create(this);
        m_RotateLabel = Utils.Label.create(this, "(rotate to expand)", ((!Screen.isSmall()) ? 20 : 17), 0xFF191919, Font.Style.Book);
        m_SeatLabel = Utils.Label.create(this, "", ((!Screen.isSmall()) ? 28 : 18), 0xFF191919, Font.Style.Bold);
        m_InstructionLabel = Utils.Label.create(this, "Please be at your seat and have your order number ready.", (!Screen.isSmall() ? 20 : 14), 0xFF7F7F7F, Font.Style.Book, Gravity.CENTER, true);

        // Clicking hides the game-day panel and pushes a ticket panel for the current m_Order onto
        // the main content stack.
        m_ReportProblemBtn = new RoundedTextButtonControl(
                context,                                            // context
                "Report a Problem",                                 // text
                (!Screen.isSmall()) ? 24 : 17,                      // size
                Color.WHITE,                                        // text color
                0xFF0180B3,                                         // back color
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
                        FoodOrderTicketPanel panel = new FoodOrderTicketPanel(
                                getContext(),           // context
                                m_Order,                // order
                                true
                        );
                        MainActivity.getInstance().getMainFrame().getMainPanel().getContentPanelStack().push(panel);
                    }
                }                                                   // click listener
        );
        // Fixed content height. The portrait layout measures the button unconstrained and uses its
        // measured height, while forcing the width to the content width.
        m_ReportProblemBtn.m_ContentH = (!Screen.isSmall()) ? 60 : 40;
        addView(m_ReportProblemBtn);

        m_SurveyBtn = new RoundedTextButtonControl(
                context,                // context
                "Take Survey",          // text
                (!Screen.isSmall()) ? 24 : 17, // size
                Color.WHITE,            // text color
                0xFF0180B3,             // back color
                new View.OnClickListener() {    // click listener
                    @Override
                    public void onClick(View v) {
                        // updateOrder may have set m_Order to null while the button was still on
                        // screen.
                        if (m_Order == null)
                            return;
                        MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
                        try {
                            JSONObject params = new JSONObject();
                            // JSONObject.put declares a checked JSONException. If it is thrown,
                            // the game-day panel is already hidden but no web panel is pushed.
                            params.put("url", m_Order.getSurveyUrl());

                            WebPanel panel = new WebPanel(getContext(), params);
                            MainActivity.getInstance().getMainFrame().getMainPanel().getContentPanelStack().push(panel);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        m_SurveyBtn.m_ContentH = (!Screen.isSmall()) ? 60 : 40;
        addView(m_SurveyBtn);

        // Runs after every child has been added, so the inherited info button stays drawn above
        // all of them.
        infoButton.bringToFront();
    }

    /**
     * The children are built by the other constructor before the order is assigned. Nothing shows
     * the order until activate calls updateContent.
     */
    public C05DeliveryStaticCardView(Context context, Order order) {
        this(context);
        m_Order = order;
    }

    @Override
    protected void layoutContent(int l, int t, int w, int h) {
        super.layoutContent(l, t, w, h);

        // Portrait is the fallback for any orientation other than landscape.
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            layoutLandscapeContent(l, t, w, h);
        else
            layoutPortraitContent(l, t, w, h);
    }

    /**
     * Landscape stacks three horizontally centered labels: status at the top, seat at the bottom,
     * and the order number centered in the gap between them. The back image and blue layer are
     * 0.66 of the width high, e.g. 660 for w = 1000.
     */
    protected void layoutLandscapeContent(int l, int t, int w, int h) {
        int backImageH = Math.round(w * 0.66f);
        m_BackImageView.layout(0, 0, w, backImageH);

        m_LandscapeLayerView.layout(0, 0, w, backImageH);

        int h_Pady = Screen.ddpY(10);

        int W = w;
        int H = Math.max(h - h_Pady * 2, 0);
        int Y = t + h_Pady;

        // A height spec of 0 is UNSPECIFIED, so the label takes its natural height, while its
        // width is capped at W.
        m_Status1Label.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST), 0);
        int Status1LabelH = m_Status1Label.getMeasuredHeight();
        int Status1LabelW = m_Status1Label.getMeasuredWidth();
        int Status1LabelX = W / 2 - Status1LabelW / 2;
        int Status1LabelY = Y;
        m_Status1Label.layout(Status1LabelX, Status1LabelY, Status1LabelX + Status1LabelW, Status1LabelY + Status1LabelH);

        m_SeatLabel.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST), 0);
        int SeatLabelH = m_SeatLabel.getMeasuredHeight();
        int SeatLabelW = m_SeatLabel.getMeasuredWidth();
        int SeatLabelX = W / 2 - SeatLabelW / 2;
        int SeatLabelY = h_Pady + H - SeatLabelH;
        m_SeatLabel.layout(SeatLabelX, SeatLabelY, SeatLabelX + SeatLabelW, SeatLabelY + SeatLabelH);

        // Worked example with h = 400 and a 10-pixel pad: H = 380. With a status height of 60 and
        // a seat height of 30, FreeH = 290. A 200-high number then sits at 10 + 60 + 145 - 100 =
        // 115.
        int FreeH = H - Status1LabelH - SeatLabelH;

        m_NumberLabel.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST), 0);
        int NumberLabelW = m_NumberLabel.getMeasuredWidth();
        int NumberLabelH = m_NumberLabel.getMeasuredHeight();
        int NumberLabelX = W / 2 - NumberLabelW / 2;
        int NumberLabelY = h_Pady + Status1LabelH + FreeH / 2 - NumberLabelH / 2;
        m_NumberLabel.layout(NumberLabelX, NumberLabelY, NumberLabelX + NumberLabelW, NumberLabelY + NumberLabelH);
    }

    /**
     * Portrait layout. The back image is vertically centered and the status control sits two
     * thirds down it. Title and status are centered above the control. The bottom white layer runs
     * from the image bottom to the card bottom and holds the seat and instruction text. The
     * buttons stack upward from just above that layer, and the number label sits below the status.
     */
    protected void layoutPortraitContent(int l, int t, int w, int h) {
        int h_Padx = Screen.ddpX(6);
        int h_Pady = Screen.ddpY(6);
        int v_Padx = Screen.ddpX(10);

        int v_PadX = h_Padx + v_Padx;

        int backImageH = Math.round(w * 0.66f);
        // Example: h = 800 and w = 600 give backImageH = 396 and backImageY = t + 202. The offset
        // is clamped so the image never starts above the card top.
        int backImageY = t + Math.max((h - backImageH) / 2, 0);
        m_BackImageView.layout(l, backImageY, l + w, backImageY + backImageH);

        m_CompleteLayer.layout(l, t, l + w, t + h - h_Pady);

        // The two t terms cancel, so the bottom layer starts exactly at the image bottom and gets
        // the rest of the card height, e.g. 800 - 598 = 202.
        int bottomLayerY = t + backImageY + backImageH - t;
        int bottomLayerH = h - (backImageY + backImageH - t);
        m_BottomLayer.layout(l, bottomLayerY, l + w, bottomLayerY + bottomLayerH - h_Pady);

        // Keeps the splitter at least one pixel thick on low-density screens.
        int splitterH = Math.max(Screen.ddpY(1), 1);
        m_BottomSplitter.layout(l, bottomLayerY, l + w, bottomLayerY + splitterH);

        // Horizontal padding combines the card inset with an extra content inset on each side. W
        // is clamped so very narrow cards don't get a negative width.
        int W = Math.max(w - 2 * v_PadX, 0);
        int X = l + v_PadX;
        int Y = t;

        m_StatusControl.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST), 0);
        int StatusControlH = m_StatusControl.getMeasuredHeight();
        int StatusControlW = m_StatusControl.getMeasuredWidth();
        // Two thirds of the image's spare height, e.g. (396 - 40) * 2 / 3 = 237, so the control
        // sits in the lower part of the image.
        int StatusControlOffsetY = Math.max(backImageH - StatusControlH, 0) * 2 / 3;
        int StatusControlY = backImageY + StatusControlOffsetY;
        int StatusControlX = X + (W - StatusControlW) / 2;
        m_StatusControl.layout(StatusControlX, StatusControlY, StatusControlX + StatusControlW, StatusControlY + StatusControlH);

        m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST), 0);
        int TitleLabelH = m_TitleLabel.getMeasuredHeight();
        int TitleLabelW = m_TitleLabel.getMeasuredWidth();
        int TitleLabelX = X + (W - TitleLabelW) / 2;

        m_Status1Label.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST), 0);
        int Status1LabelH = m_Status1Label.getMeasuredHeight();
        int Status1LabelW = m_Status1Label.getMeasuredWidth();
        int Status1LabelX = X + (W - Status1LabelW) / 2;

        int h_PadY = ((!Screen.isSmall()) ? Screen.ddpY(20) : Screen.ddpY(8));

        // Title and status are centered in the space above the status control
        int RealH = TitleLabelH + h_PadY + Status1LabelH;
        // RealY is relative to t and centers the title-plus-status block between the card top and
        // the control top. Example: (202 + 237 - 170) / 2 = 134.
        int RealY = ((backImageY - t) + StatusControlOffsetY - RealH) / 2;

        int TitleLabelY = Y + RealY;
        m_TitleLabel.layout(TitleLabelX, TitleLabelY, TitleLabelX + TitleLabelW, TitleLabelY + TitleLabelH);

        int Status1LabelY = TitleLabelY + TitleLabelH + h_PadY;

        m_Status2Label.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST), 0);
        int Status2LabelH = m_Status2Label.getMeasuredHeight();
        int Status2LabelW = m_Status2Label.getMeasuredWidth();
        int Status2LabelX = X + (W - Status2LabelW) / 2;
        // Status2 shares Status1's position. Each state handled in updateContent sets only one of
        // the two texts, so only one is seen at a time.
        int Status2LabelY = Status1LabelY;
        m_Status2Label.layout(Status2LabelX, Status2LabelY, Status2LabelX + Status2LabelW, Status2LabelY + Status2LabelH);

        m_Status1Label.layout(Status1LabelX, Status1LabelY, Status1LabelX + Status1LabelW, Status1LabelY + Status1LabelH);

        int RotateLabelH = 0;
        int RotateLabelW = 0;
        int RotateLabelY = 0;
        int RotateLabelX = 0;
        m_RotateLabel.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST), 0);
        RotateLabelH = m_RotateLabel.getMeasuredHeight();
        RotateLabelW = m_RotateLabel.getMeasuredWidth();
        // The rotate hint sits directly above the bottom layer, with a 15-unit gap on larger
        // screens and none on small ones.
        RotateLabelY = bottomLayerY - ((!Screen.isSmall()) ? Screen.ddpY(15) : 0) - RotateLabelH;
        RotateLabelX = X + (W - RotateLabelW) / 2;
        m_RotateLabel.layout(RotateLabelX, RotateLabelY, RotateLabelX + RotateLabelW, RotateLabelY + RotateLabelH);

        int b_Pady = Screen.ddpY(10);

        // Buttons stack upward from 10 units above the bottom layer: the report button is lowest
        // and the survey button above it with a 2-unit gap. Their visibility must already have
        // been set by updateOrientationContent.
        int ButtonsY = bottomLayerY - b_Pady;

        if (m_ReportProblemBtn.getVisibility() == View.VISIBLE) {
            m_ReportProblemBtn.measure(0, 0);
            int ReportProblemBtnH = m_ReportProblemBtn.getMeasuredHeight();
            int ReportProblemBtnY = ButtonsY - ReportProblemBtnH;
            m_ReportProblemBtn.layout(X, ReportProblemBtnY, X + W, ReportProblemBtnY + ReportProblemBtnH);
            ButtonsY -= ReportProblemBtnH + Screen.ddpY(2);
        }

        if (m_SurveyBtn.getVisibility() == View.VISIBLE) {
            m_SurveyBtn.measure(0, 0);
            int SurveyBtnH = m_SurveyBtn.getMeasuredHeight();
            int SurveyBtnY = ButtonsY - SurveyBtnH;
            int SurveyBtnX = X;
            m_SurveyBtn.layout(SurveyBtnX, SurveyBtnY, SurveyBtnX + W, SurveyBtnY + SurveyBtnH);
        }

        int NumberAreaY = Status1LabelY + Status1LabelH;

        m_NumberLabel.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST), 0);
        int NumberLabelH = m_NumberLabel.getMeasuredHeight();
        int NumberLabelW = m_NumberLabel.getMeasuredWidth();
        // FreeH is the space between the status bottom and the rotate hint, clamped at 0. The
        // number is pushed down one eighth of the leftover space: FreeH = 200 with a 120-high
        // number gives an offset of 10. When the number is taller than FreeH, the negative eighth
        // moves it slightly up.
        int FreeH = Math.max(RotateLabelY - NumberAreaY, 0);
        int NumberLabelY = NumberAreaY + (FreeH - NumberLabelH) / 8;
        int NumberLabelX = X + (W - NumberLabelW) / 2;
        m_NumberLabel.layout(NumberLabelX, NumberLabelY, NumberLabelX + NumberLabelW, NumberLabelY + NumberLabelH);

        m_SeatLabel.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST), 0);
        int SeatLabelH = m_SeatLabel.getMeasuredHeight();
        int SeatLabelW = m_SeatLabel.getMeasuredWidth();
        int SeatLabelX = X + (W - SeatLabelW) / 2;

        m_InstructionLabel.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST), 0);
        int InstructionLabelH = m_InstructionLabel.getMeasuredHeight();
        int InstructionLabelW = m_InstructionLabel.getMeasuredWidth();
        int InstructionLabelX = X + (W - InstructionLabelW) / 2;

        // The same variable is reused as the gap between the seat and instruction labels.
        h_PadY = Screen.ddpY(10);

        RealH = SeatLabelH + h_PadY + InstructionLabelH;
        // Centers the seat-plus-instruction block within the full bottom layer height measured
        // from bottomLayerY.
        RealY = (bottomLayerH - RealH) / 2;

        int SeatLabelY = bottomLayerY + RealY;
        m_SeatLabel.layout(SeatLabelX, SeatLabelY, SeatLabelX + SeatLabelW, SeatLabelY + SeatLabelH);

        int InstructionLabelY = SeatLabelY + SeatLabelH + h_PadY;
        m_InstructionLabel.layout(InstructionLabelX, InstructionLabelY, InstructionLabelX + InstructionLabelW, InstructionLabelY + InstructionLabelH);
    }

    /**
     * Registers the listener before the first updateContent so that order changes from then on
     * refresh the card. Every registration must be undone by deactivate.
     */
    public void activate() {
        super.activate();

        Stadium.getInstance().addListener(m_StadiumListner);

        updateContent();

        doLayout();
    }

    /**
     * Stops the ten-minute poll and turns orientation unlocking off, so an inactive card neither
     * keeps a Timer thread nor allows rotation.
     */
    public void deactivate() {
        super.deactivate();

        Stadium.getInstance().removeListener(m_StadiumListner);

        if (reportProblemTimer != null) {
            reportProblemTimer.cancel();
            reportProblemTimer = null;
        }

        uiEnableOrientation(false);
    }

    /**
     * Uses the inherited m_Orientation field, so only the landscape layout asks for full screen.
     */
    public boolean getWantsFullScreen() {
        return (m_Orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * In landscape, Back requests portrait and consumes the event instead of leaving the card. In
     * portrait it falls through to the base handling.
     */
    public boolean onBackPressed() {
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            MainActivity.getInstance().setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
        else
            return super.onBackPressed();

        return true;
    }

    /**
     * Refreshes the report button, then enables rotation only while the order is Assigned (en
     * route), which is the only state whose landscape view has content.
     */
    public void onCardDidShow() {
        super.onCardDidShow();

        updateReportProblemButton();

        if (m_Order != null) {
            int state = m_Order.getOrderState();
            Activity activity = getActivity();

            if (activity != null) {
                // en route
                if (state == Order.State.Assigned) {
                    uiEnableOrientation(true);

                    int flags = activity.getWindow().getAttributes().flags;

                    // Records whether the window was not full screen. updateOrientationContent
                    // later adds or clears FLAG_FULLSCREEN on rotation only when this is true, so
                    // a window that was already full screen is left untouched.
                    m_SystemBarVisible = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
                    flags = 0;

                    if (m_SystemBarVisible)
                        flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

                    if (flags != 0)
                        activity.getWindow().clearFlags(flags);

                    // System UI visibility flags need API 11 (Honeycomb) or later.
                    if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
                        setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                else {
                    uiEnableOrientation(false);
                }
            }
        }
    }

    /**
     * Same cleanup as deactivate, except that the Stadium listener stays registered, so a hidden
     * but active card keeps its order current.
     */
    public void onCardDidHide() {
        super.onCardDidHide();

        if (reportProblemTimer != null) {
            reportProblemTimer.cancel();
            reportProblemTimer = null;
        }

        uiEnableOrientation(false);
    }

    /**
     * Applies orientation-dependent visibility and styling. It must run after updateContent,
     * because the status control rule reads the button visibilities and the order state.
     */
    private void updateOrientationContent() {
        boolean landscapeLayout = (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) ? true : false;

        infoButton.setVisibility((landscapeLayout) ? View.GONE : View.VISIBLE);

        m_BottomLayer.setVisibility((landscapeLayout) ? View.GONE : View.VISIBLE);

        m_BottomSplitter.setVisibility((landscapeLayout) ? View.GONE : View.VISIBLE);

        m_TitleLabel.setVisibility((landscapeLayout) ? View.GONE : View.VISIBLE);

        // The state stays -1 when there is no order.
        int state = -1;
        if (m_Order != null) {
            state = m_Order.getOrderState();
        }

        m_InstructionLabel.setVisibility((landscapeLayout) ? View.GONE : View.VISIBLE);

        m_LandscapeLayerView.setVisibility((landscapeLayout) ? View.VISIBLE : View.GONE);
        m_SeatLabel.setTextColor((landscapeLayout) ? 0xFFFFFFFF : 0xFF191919);
        // The landscape number is drawn at 190 so that it fills the blue view; portrait restores
        // the usual size.
        m_NumberLabel.setTextSize((landscapeLayout) ? 190 : ((!Screen.isSmall()) ? 76 : 40));

        // Must come before the status control check below, which reads both buttons' visibility.
        updateReportProblemButton();
        updateSurveyButton();

        // status control only while the order is at most being prepared
        boolean showStatusControl = ((landscapeLayout) || state > Order.State.Bumped) || m_ReportProblemBtn.getVisibility() == View.VISIBLE || m_SurveyBtn.getVisibility() == View.VISIBLE;
        // After the negation, the control shows only in portrait, with state at most Bumped, and
        // with neither button visible. This overrides the visibility updateContent just set.
        showStatusControl = !showStatusControl;
        m_StatusControl.setVisibility((showStatusControl) ? View.VISIBLE : View.GONE);

        // Full screen follows landscape, but only for windows that were not full screen when
        // rotation was enabled.
        if (m_SystemBarVisible) {
            if (landscapeLayout)
                MainActivity.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Low-profile dims the system bars in landscape; portrait restores them.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
            setSystemUiVisibility((!landscapeLayout) ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Set in onCardDidShow and updateContent, and read by updateOrientationContent to decide
     * whether it may toggle full screen.
     */
    protected boolean m_SystemBarVisible;

    private Timer reportProblemTimer;
    /**
     * Poll interval in milliseconds: 600000 ms is ten minutes.
     */
    private final int REPORT_PROBLEM_UPDATE_TIME = 600000;

    /**
     * The button shows only in portrait when the order says a problem can be reported. If it may
     * become reportable later (not already reported, and a visible-at time is set), a repeating
     * timer re-runs this method every ten minutes. Once the button shows, or can never show, the
     * timer is cancelled. In landscape, or with no order, the timer is left as it is and the
     * button is hidden.
     */
    private void updateReportProblemButton() {

        boolean isReportProblemVisible = false;
        boolean portrait = getOrientation() == Configuration.ORIENTATION_PORTRAIT;
        if (portrait && m_Order != null) {
            isReportProblemVisible = m_Order.canReportProblem();

            // state 12: problem already reported
            boolean canBeVisible = m_Order.getOrderState() != Order.State.ProblemReported && m_Order.getReportProblemVisibleAt() != null;
            if (canBeVisible && !isReportProblemVisible) {
                // The null check keeps repeated calls from starting a second timer.
                if (reportProblemTimer == null) {
                    reportProblemTimer = new Timer();
                    reportProblemTimer.schedule(new TimerTask(){
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's own thread, and views may only be
                            // changed on the UI thread, so the update is posted there.
                            Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                                public void run() {
                                    updateReportProblemButton();
                                }
                            });
                        }
                    }, REPORT_PROBLEM_UPDATE_TIME, REPORT_PROBLEM_UPDATE_TIME);
                }
            }
            else {
                if (reportProblemTimer != null) {
                    reportProblemTimer.cancel();
                    reportProblemTimer = null;
                }
            }
        }
        m_ReportProblemBtn.setVisibility((isReportProblemVisible) ? View.VISIBLE : View.GONE);
    }


    /**
     * The survey button shows only in portrait for an order that has a survey URL; the same URL is
     * later passed to the web panel.
     */
    private void updateSurveyButton() {
        boolean isSurveyVisible = false;
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT &&  m_Order != null) {
            isSurveyVisible = m_Order.getSurveyUrl() != null;
        }
        m_SurveyBtn.setVisibility((isSurveyVisible) ? View.VISIBLE : View.GONE);
    }

    /**
     * Rotation first re-applies the orientation styling and then lays out, so the layout sees the
     * new visibilities.
     */
    public void onOrientationChanged() {
        super.onOrientationChanged();

        updateOrientationContent();

        doLayout();
    }

    /**
     * Every order-list change re-fetches the order and refreshes the card.
     */
    protected Stadium.Listener m_StadiumListner = new Stadium.Listener() {
        public void onOrdersChanged() {
            updateOrder();
        }
    };

    protected void updateOrder() {
        Order.List orders = Stadium.getInstance().getOrders();

        // Re-looks the order up by UUID in the fresh list. If the list is null or no longer holds
        // the order, m_Order becomes null. After that, updateContent does nothing and the card
        // keeps its last content, and this path never restores an order.
        m_Order = (m_Order != null) ? ((orders != null) ? orders.getOrder(m_Order.getOrderUuid()) : null) : null;

        updateContent();
    }

    /**
     * Maps the order state to a step index and texts. The pre-kitchen states map to step 0 "Order
     * Received", Bumped to step 1, and Assigned to step 2 "En Route". Final states leave step -1
     * and set a sentence in status2, with "food " inserted for food orders, e.g. "Your food order
     * was delivered". States not listed leave both texts null and the step at -1.
     */
    protected void updateContent() {
        if (m_Order != null) {
            String status1 = null;
            String status2 = null;
            String statusForType = "";
            if (m_Order.getProductType() == Product.Type.Food)
                statusForType = "food ";

            int currentState = -1;

            switch (m_Order.getOrderState()) {
                case Order.State.Incomplete:
                case Order.State.Queued:
                case Order.State.Submitting:
                case Order.State.Submitted:
                case Order.State.Processing:
                    status1 = "Order\nReceived";
                    currentState = 0;
                    break;

                case Order.State.Bumped:
                    status1 = "Being\nPrepared";
                    currentState = 1;
                    break;

                case Order.State.Assigned:
                    status1 = "En Route";
                    currentState = 2;
                    break;

                case Order.State.Completed:
                    status2 = String.format("Your %sorder was delivered", statusForType);
                    break;

                case Order.State.DeliveryFailed:
                    status2 = String.format("Your %sorder delivery failed", statusForType);
                    break;

                case Order.State.SubmissionFailed:
                    status2 = String.format("Your %sorder submission failed", statusForType);
                    break;

                case Order.State.PaymentFailed:
                    status2 = String.format("Your %sorder payment failed", statusForType);
                    break;

                case Order.State.OrderCancelled:
                    status2 = String.format("Your %sorder was canceled", statusForType);
                    break;

                case Order.State.ProblemReported:
                    status2 = String.format("Your %sorder problem was reported", statusForType);
                    break;
            }

            boolean assigned = currentState == 2;

            // Relies on the numeric order of the Order.State constants: every state at or after
            // Completed counts as completed and gets the smaller status font.
            boolean completed = Order.State.Completed <= m_Order.getOrderState();

            boolean canReportProblem = m_Order.canReportProblem();

            // The order number exists only once a submission result is present; before that the
            // number label is cleared.
            String orderNumber = (m_Order.getSubmissionResult() != null) ? m_Order.getSubmissionResult().getOrderNumber() : null;

            String userSeat = null;

            // The label starts with "Seat:" or "Suite:" depending on inSuite, and the seat's short
            // form uses a wide vertical-bar separator.
            Seat seat = (m_Order.getSeat() != null) ? m_Order.getSeat() : null;
            if (seat != null) {
                boolean inSuite = seat.inSuite();

                if (!inSuite)
                    userSeat = String.format("Seat:    %s",  seat.toShortString("    |    "));

                else
                    userSeat = String.format("Suite:   %s",  seat.toShortString("    |    "));
            }

            m_Status1Label.setText(status1);
            m_Status2Label.setText(status2);
            m_StatusControl.setCurrentState(currentState);
            m_NumberLabel.setText(orderNumber);
            m_SeatLabel.setText(userSeat);

            // While assigned, the blue overlay, the order number and the rotate hint show, and the
            // title, status, number and hint turn white so they read on the overlay.
            m_CompleteLayer.setVisibility((assigned) ? View.VISIBLE : View.GONE);
            m_NumberLabel.setVisibility((assigned) ? View.VISIBLE : View.GONE);
            m_RotateLabel.setVisibility((assigned) ? View.VISIBLE : View.GONE);
            // A first pass that updateOrientationContent recomputes a few lines below with its own
            // rule.
            m_StatusControl.setVisibility((assigned || canReportProblem) ? View.GONE : View.VISIBLE);

            // The report button turns red while the order is en route, and is blue otherwise.
            m_ReportProblemBtn.setBackColor((!assigned) ? 0xFF0180B3 : 0xFFAA0000);

            m_TitleLabel.setTextColor((assigned) ? Color.WHITE : 0xFF191919);
            m_Status1Label.setTextColor((assigned) ? Color.WHITE : 0xFF191919);
            m_NumberLabel.setTextColor((assigned) ? Color.WHITE : 0xFF191919);
            m_RotateLabel.setTextColor((assigned) ? Color.WHITE : 0xFF191919);

            int textSize = (!Screen.isSmall()) ? 56 : 35;
            if (completed)
                textSize = (!Screen.isSmall()) ? 24 : 20;

            Utils.Label.setTextSize(m_Status1Label, textSize);

            Activity activity = getActivity();

            if (activity != null) {
                // Rotation is enabled only for an en-route order on a card that is currently shown
                // (panelShown). This mirrors onCardDidShow, so a state change while the card is
                // visible unlocks or locks rotation at once.
                if ((currentState == 2) && (panelShown)) {
                    int flags = activity.getWindow().getAttributes().flags;
                    m_SystemBarVisible = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;

                    uiEnableOrientation(true);

                    flags = 0;
                    if (m_SystemBarVisible)
                        flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    if (flags != 0)
                        activity.getWindow().clearFlags(flags);

                    if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
                        setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                else {
                    uiEnableOrientation(false);
                }
            }

            // Applies orientation styling and button visibility to the new content, then positions
            // everything.
            updateOrientationContent();

            doLayout();
        }
    }

    /**
     * Asks the user whether to view order details. OK hides the game-day panel and pushes the food
     * orders list, and NO just dismisses the dialog.
     */
    private void showOnOrderFailedMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        String title = String.format("Order Failed");

        alert.setTitle(title);
        alert.setMessage("Would you like to see order details?");

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                MainPanel panel = MainActivity.getInstance().getMainFrame().getMainPanel();
                panel.hideGameDayPanel();
                panel.pushContentPanelToStack(new FoodOrdersPanel(getContext()));
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }


    /**
     * Opens the card's back side as a popup for the same order.
     */
    protected void didInfo() {
        m_ContentStack.showPopupPanel(new C05DeliveryBackView(getContext(), m_Order));
    }


    /**
     * Source items for building cards: the delivery-card orders from the current order list, or
     * null when there is no list.
     */
    public static ArrayList<?> getAvailableSourceItems() {
        Order.List orders = Stadium.getInstance().getOrders();
        return (orders != null) ? orders.getDeliveryCardOrders() : null;
    }

    /**
     * A non-Order or null source item still yields a card, just with no order.
     */
    public static CardContentPanel createInstance(Context context, Object sourceItem) {
        Order order = (sourceItem != null && sourceItem instanceof Order) ? (Order)sourceItem : null;
        return new C05DeliveryStaticCardView(context, order);
    }

    /**
     * Matches only when both orders have non-null UUIDs that are equal, so two cards without
     * orders never match.
     */
    public boolean isSourceOf(Object sourceItem) {
        Order order = (sourceItem != null && sourceItem instanceof Order) ? (Order)sourceItem : null;

        return (order != null && order.getOrderUuid() != null &&
                m_Order != null && m_Order.getOrderUuid() != null &&
                m_Order.getOrderUuid().equals(order.getOrderUuid()));
    }

    /**
     * Draws m_StatesCount circles joined by horizontal bars. Circles up to the current state are
     * filled in the active color, with a white inner disc and their 1-based number. The bar after
     * step i is active only when the current state is past i, e.g. state 1 activates circles 0 and
     * 1 and bar 0.
     */
    public static class StatusControl extends View {
        protected int m_StatesCount;
        protected int m_CurrentState;

        /**
         * Outer and inner circle diameters and bar thickness, in units scaled through Screen.ddpX
         * or ddpY.
         */
        public int m_D1 = (!Screen.isSmall()) ? 40 : 20;
        public int m_D2 = (!Screen.isSmall()) ? 25 : 17;
        public int m_LineH = (!Screen.isSmall()) ? 12 : 10;
        public int m_ActiveColor = 0xFF2552ED;
        public int m_InactiveColor = 0xFFA5ACAF;
        public int m_InnerColor = 0xFFFFFFFF;
        public int m_TextColor = Color.BLACK;
        public int m_TextSize = (!Screen.isSmall()) ? 20 : 17;
        public int m_TextStyle = Font.Style.Bold;

        protected Paint m_Paint;
        protected Paint m_TextPaint;
        protected Rect m_TextBounds;

        protected String[] m_StateTexts;


        public StatusControl(Context context) {
            super(context);

            m_StatesCount = 3;
            // -1 leaves every step inactive, which is also what updateContent passes for final
            // states.
            m_CurrentState = -1;

            m_Paint = new Paint();

            m_Paint.setStyle(Paint.Style.FILL);

            m_TextPaint = createTextPaint(m_TextSize, m_TextStyle);

            m_TextBounds = new Rect();

            buildStateTexts();
        }


        public int getCurrentState() {
            return m_CurrentState;
        }

        /**
         * Redraws only on a real change.
         */
        public void setCurrentState(int currentState) {
            if (m_CurrentState != currentState) {
                m_CurrentState = currentState;

                invalidate();
            }
        }


        @Override
        protected void onDraw(Canvas canvas) {
            float W = getWidth();
            float H = getHeight();

            float D1 = Screen.ddpY(m_D1);
            float R1 = D1 / 2.0f;
            float D2 = Screen.ddpY(m_D2);
            float R2 = D2 / 2.0f;
            float LineH = Screen.ddpY(m_LineH);
            float LineW = 0;

            // The remaining width is shared equally among the gaps. Example: W = 600, D1 = 40,
            // three states gives LineW = (600 - 120) / 2 = 240, TotalW = 600 and X = 0. With one
            // state, LineW stays 0.
            if (1 < m_StatesCount)
                LineW = Math.max(W - m_StatesCount * D1, 0.0f) / (m_StatesCount - 1);

            float TotalW = m_StatesCount * D1 + Math.max(m_StatesCount - 1, 0) * LineW;
            // Each bar extends DD into both neighbouring circles so no seam shows. The circles,
            // drawn after their bar in the loop, cover the overlap.
            float DD = (D1 - D2) / 2.0f;

            float X = (W - TotalW) / 2.0f;
            float Y = H / 2.0f;

            for (int idx = 0; idx < m_StatesCount; idx += 1) {
                if ((idx + 1) < m_StatesCount) {
                    m_Paint.setColor((idx < m_CurrentState) ? m_ActiveColor : m_InactiveColor);

                    canvas.drawRect(X + D1 - DD, Y - LineH / 2.0f, X + D1 - DD + LineW + 2 * DD, Y + LineH / 2.0f, m_Paint);
                }

                float CX = X + R1;
                float CY = Y;

                boolean active = (idx <= m_CurrentState);

                m_Paint.setColor((active) ? m_ActiveColor : m_InactiveColor);

                canvas.drawCircle(CX, CY, R1, m_Paint);

                if (active) {
                    m_Paint.setColor(m_InnerColor);

                    canvas.drawCircle(CX, CY, R2, m_Paint);

                    String text = m_StateTexts[idx];

                    m_TextPaint.getTextBounds(text, 0, text.length(), m_TextBounds);

                    // Centers the number: x is moved back half the text width, and the baseline
                    // sits half the text bounds height below the center.
                    canvas.drawText(text, CX - m_TextBounds.width() / 2.0f, CY + m_TextBounds.height() / 2.0f, m_TextPaint);
                }

                X += D1 + LineW;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the given specs. The width is one diameter per state plus one diameter per
            // gap, e.g. 5 × D1 for three states, so onDraw's LineW works out to about one
            // diameter.
            int D1 = Screen.ddpX(m_D1);

            int w = m_StatesCount * D1 + Math.max(m_StatesCount - 1, 0) * D1;
            int h = D1;

            setMeasuredDimension(w, h);
        }


        /**
         * Anti-aliased paint with the size scaled for the screen and the typeface from the given
         * font style.
         */
        protected Paint createTextPaint(int textSize, int textStyle) {
            Paint result = new Paint(Paint.ANTI_ALIAS_FLAG);

            result.setTextSize(Screen.ddpY(textSize));
            result.setTypeface(Font.create(textStyle));

            return result;
        }

        /**
         * Builds the labels "1", "2" and "3" for the default three states; must run after
         * m_StatesCount is set.
         */
        protected void buildStateTexts() {
            m_StateTexts = new String[m_StatesCount];

            for (int idx = 0; idx < m_StatesCount; idx += 1) {
                m_StateTexts[idx] = String.format("%d", idx + 1);
            }
        }


        /**
         * Creates the control in the panel's context and adds it to the panel, so the caller only
         * needs to keep the reference.
         */
        public static StatusControl create(ViewGroup panel) {
            StatusControl result = new StatusControl(panel.getContext());

            panel.addView(result);

            return result;
        }
    }
}
