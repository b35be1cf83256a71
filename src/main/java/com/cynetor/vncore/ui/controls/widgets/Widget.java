/*
 * Builds Android views from JSON descriptions. A base widget reads an id, position, size, gutters,
 * a rounded back panel, clickable actions and meta bindings, and nested subclasses add an image, a
 * play overlay, text, a spacer, a command row and a coloured layer. Each setData call first clears
 * the earlier state, and the list-item update methods call setData again with adapter item data,
 * so a view can be reused for new content. Measuring scales JSON sizes against a base design size
 * and the available screen size. Layout places one clickable layer per action, then lets the
 * subclass fill the gutter-inset frame through layoutInFrame. Clicks reach an ActionListener
 * unless the device is offline and the action defines an offline dialog or message; applyMetaData
 * later changes visibility, alpha, text, url, bitmap or colour from a map of runtime values.
 */
package com.cynetor.vncore.ui.controls.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.vncore.R;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Connectivity;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base view whose state is filled only by setData and emptied by clearData; subclasses extend
 * setData, measurement and layoutInFrame but keep the base order of steps.
 */
public class Widget extends BaseView {

    protected ProgressBar progressBar;
    /**
     * Child widgets that clearSubWidgets removes from the view tree; clearData empties this list
     * on every setData.
     */
    protected ArrayList<Widget> widgets = new ArrayList<>();
    /**
     * Stays null in the base class; CommandWidget and LayerWidget create it, and setBackPanel
     * styles it only when it exists.
     */
    protected View m_BackView;
    /**
     * clearData does not reset the back colour, radius or corner mode, so a reused widget keeps
     * the values from its previous data unless the new JSON sets them.
     */
    protected int m_BackColor = Color.WHITE;
    protected int m_Radius = 5;
    protected int m_Rounding = RoundedCornerControl.Rounding.NONE;
    protected ArrayList<WidgetAction> m_Actions = new ArrayList<>();
    /**
     * Holds the raw meta-* JSON blocks keyed by their tag name; the applyMetaData methods read
     * them back to decide which runtime value drives which property.
     */
    public Map<String, JSONObject> metaData = new HashMap<>();

    /**
     * Receives action clicks; the offline dialog buttons also read this field at click time rather
     * than the listener captured when the click handlers were set.
     */
    protected ActionListener actionListener;

    /**
     * Prefix that ImageWidget.validateUrl puts before relative urls.
     */
    protected String m_EnvUrl;
    /**
     * Design-space dimensions that JSON pixel sizes and positions are divided by to turn them into
     * fractions.
     */
    protected double baseHeight;
    protected double baseWidth;
    /**
     * Real pixel space the fractions are multiplied by; setData takes it from the screen's
     * available size, and setParentSize can replace it afterwards.
     */
    protected double parentW;
    protected double parentH;

    /**
     * Aspect factors: a non-zero width ratio makes the width that multiple of the measured height,
     * and the height ratio works the other way.
     */
    private double m_SizeRatioW;
    private double m_SizeRatioH;

    /**
     * Fractions of the widget's width and height kept clear on each side of the inner frame; 0.05
     * on a 400 px width leaves 20 px left and right.
     */
    protected double m_GutterX;
    protected double m_GutterY;

    /**
     * Sizes in design units, scaled by parent/base in onMeasure; 0 means not set.
     */
    protected double m_SizeWidth;
    protected double m_SizeHeight;
    /**
     * Only ever null or "match_parent", which makes onMeasure take the whole parent size.
     */
    protected String sizeMode;

    /**
     * Position in design units from the "pos" object; -1 means unset and yields a negative ratio
     * from the getters.
     */
    private int xPos = -1;
    private int yPos = -1;

    private String widgetId;

    public Widget(Context context) {
        super(context);
    }

    /**
     * The steps run in a fixed order: clearData first so nothing from earlier data survives,
     * parent sizes before anything that measures, setActions before setActionListener because the
     * listener is attached only to the layers of actions that already exist, and meta data last.
     */
    public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, ActionListener actionListener) {
        clearData();
        setId(data);
        m_EnvUrl = envUrl;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        // The screen's available size becomes the reference for scaled sizes, so any setParentSize
        // call must come after setData.
        this.parentW = Screen.getAvailableWidth(getContext());
        this.parentH = Screen.getAvailableHeight(getContext());
        setPosition(data);
        setSize(data);
        setGutter(data);
        setBackPanel(data);
        setActions(data);
        setActionListener(actionListener);
        setMetaData(data);
    }

    /**
     * Returns every parsed field to its unset value and detaches the views setData created: action
     * click layers, sub-widgets and the listener.
     */
    public void clearData() {
        widgetId = null;
        m_EnvUrl = null;
        baseHeight = 0;
        baseWidth = 0;
        m_SizeRatioW = 0;
        m_SizeRatioH = 0;
        parentH = 0;
        parentW = 0;
        m_GutterX = 0;
        m_GutterY = 0;
        m_SizeWidth = 0;
        m_SizeHeight = 0;
        sizeMode = null;
        xPos = -1;
        yPos = -1;

        // Each action owns one clickable layer added to this view, so the layers are removed
        // before the list is dropped; otherwise stale touch areas would stay on screen.
        int count = m_Actions.size();
        if (count > 0) {
            for (WidgetAction action : m_Actions) {
                View layer = action.m_ClickableAreaView;
                if (layer != null) {
                    removeView(layer);
                }
            }
        }
        m_Actions.clear();

        clearSubWidgets();
        actionListener = null;
        metaData.clear();
    }

    protected void clearSubWidgets() {
        for (Widget widget : widgets) {
            removeView(widget);
        }
        widgets.clear();
    }

    /**
     * Only a present "id" key replaces widgetId; otherwise it stays null from clearData.
     */
    private void setId(JSONObject data) {
        if (data != null && data.has("id")) {
            String id = data.optString("id");
            if (id != null) widgetId = id;
        }
    }

    /**
     * Reads "pos" x and y with -1 as default, leaving both at -1 when the object is absent.
     */
    private void setPosition(JSONObject data) {
        try {
            if (data != null) {
                JSONObject pos = data.optJSONObject("pos");
                if (pos != null) {
                    xPos = Utils.JSON.optInt(pos, "x", -1);
                    yPos = Utils.JSON.optInt(pos, "y", -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null data object throws inside the try; the exception is swallowed, so every size field
     * keeps the zero or null clearData gave it. The same holds for a non-numeric value.
     */
    private void setSize(JSONObject data) {
        try {
            JSONObject size = data.optJSONObject("size-ratio");
            if (size != null) {
                m_SizeRatioW = Utils.JSON.optDouble(size, "w", 0);
                m_SizeRatioH = Utils.JSON.optDouble(size, "h", 0);
            }
            size = data.optJSONObject("size");
            if (size != null) {
                // Any mode name other than "match_parent" is ignored, leaving sizeMode null.
                JSONObject mode = size.optJSONObject("mode");
                if (mode != null) {
                    String name = mode.optString("name");
                    if (name.equals("match_parent")) sizeMode = name;
                }
                m_SizeWidth = Utils.JSON.optDouble(size, "w", 0);
                m_SizeHeight = Utils.JSON.optDouble(size, "h", 0);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Only "gutter-ratio" is read, and its values are already fractions, not design units.
     */
    private void setGutter(JSONObject data) {
        try {
            JSONObject gutter = data.optJSONObject("gutter-ratio");
            if (gutter != null) {
                m_GutterX = Utils.JSON.optDouble(gutter, "w", 0);
                m_GutterY = Utils.JSON.optDouble(gutter, "h", 0);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Colour, radius and corners are applied one by one, so a bad "radius" throws after a good
     * colour was already taken; the back view is then styled with whatever values were set.
     */
    private void setBackPanel(JSONObject data) {
        if (m_BackView != null) {
            if (data != null) {
                if (data.has("back")) {
                    try {
                        JSONObject back = data.getJSONObject("back");

                        if (back.has("color")) {
                            String color = back.optString("color");
                            // An unparseable colour string keeps the previous m_BackColor instead
                            // of failing the whole back block.
                            try {
                                m_BackColor = Color.parseColor(color);
                            } catch (Exception e) {
                            }
                        }

                        if (back.has("radius")) {
                            m_Radius = back.getInt("radius");
                        }

                        if (back.has("corners")) {
                            m_Rounding = back.getInt("corners");
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Runs even when the JSON has no "back" key, so the back view always gets the current
            // colour, radius and corner mode.
            Drawables.setRounded(m_BackView, m_BackColor, m_Radius, m_Rounding);
        }
    }

    /**
     * Accepts a single "action" object and an "actions" array, adding the single one first so it
     * comes first in m_Actions.
     */
    public void setActions(JSONObject data) {
        try {
            JSONObject actionObject = data.optJSONObject("action");

            if (actionObject != null) {
                addAction(actionObject);
            }

            // When "actions" is absent, reading its length throws and the exception is swallowed
            // after the single action was already added; an array entry that is not an object ends
            // the loop the same way.
            JSONArray actionArray = data.optJSONArray("actions");

            int i = 0;
            for (; i < actionArray.length(); i++) {
                actionObject = (JSONObject) actionArray.get(i);
                if (actionObject != null) {
                    addAction(actionObject);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds the action from JSON, falls back to the "action" key for its name when "name" is
     * missing, and gives it a clickable layer through Utils.Layer.create on this widget; clearData
     * later removes that layer as a child.
     */
    public void addAction(JSONObject actionData) {
        WidgetAction widgetAction = new WidgetAction(actionData);

        if (widgetAction != null && widgetAction.m_Name == null) {
            try {
                widgetAction.m_Name = Utils.JSON.optString(actionData, "action", null);
            } catch (Exception e) {

            }
        }

        if (widgetAction != null) {
            widgetAction.m_ClickableAreaView = Utils.Layer.create(this);
            m_Actions.add(widgetAction);
        }
    }

    /**
     * Attaches one click handler per action layer; calling it again replaces the handlers, and
     * each handler uses the listener passed here, not the actionListener field.
     */
    public void setActionListener(final ActionListener listener) {
        this.actionListener = listener;
        int count = m_Actions.size();

        if (count > 0) {
            for (final WidgetAction action : m_Actions) {
                View layer = action.m_ClickableAreaView;
                if (layer != null) {
                    layer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            boolean launchAction = true;

                            // Offline handling checks the offline action first and the offline
                            // message second; when neither exists the click goes through to the
                            // listener even without connectivity.
                            if (action != null && !Connectivity.getInstance().isOnline()) {
                                if (action.getOfflineAction() != null) {
                                    launchAction = false;
                                    // On a JSONException the stack trace is printed and
                                    // launchAction stays false, so the click is dropped.
                                    try {
                                        Widget.this.showOfflineAlert(Widget.this.getContext(), action.getOfflineAction());
                                        return;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (action.getOfflineMessage() != null) {
                                    launchAction = false;
                                    Widget.showOfflineAlert(Widget.this.getContext(), action.getOfflineMessage());
                                }
                            }

                            if (launchAction) listener.onAction(Widget.this, action);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows a "Warning" dialog with the offline action's "message", or "Warning" when that key is
     * absent, and one button per "buttons" entry whose "action" object is sent to actionListener
     * after the dialog closes.
     */
    public void showOfflineAlert(Context ctx, JSONObject offlineAction) throws JSONException {

        if (offlineAction != null) {

            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            String message = offlineAction.optString("message", "Warning");
            alert.setTitle("Warning");
            alert.setMessage(message);

            JSONArray buttons = offlineAction.optJSONArray("buttons");

            if (null != buttons) {
                // Each entry goes through setNeutralButton, and AlertDialog.Builder keeps one
                // neutral button, so with several entries the dialog shows the title and action of
                // the last one.
                for (int i = 0; i <= buttons.length() - 1; i++) {
                    JSONObject buttonData = buttons.getJSONObject(i);

                    if (buttonData != null) {

                        String title = buttonData.optString("title");

                        JSONObject actionJSON = buttonData.optJSONObject("action");
                        // A button without an "action" object only dismisses the dialog.
                        final WidgetAction offlineWidgetAction = (actionJSON != null) ? new WidgetAction(actionJSON) : null;

                        alert.setNeutralButton(title, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                if (offlineWidgetAction != null) {
                                    Widget.this.actionListener.onAction(Widget.this, offlineWidgetAction);
                                }
                            }
                        });
                    }
                }
            }
            alert.show();
        }
    }

    /**
     * True once setMetaData or a subclass stored at least one meta block.
     */
    public boolean haveMetaData() {
        return ((metaData != null) && (!metaData.isEmpty()));
    }

    /**
     * Stores the visibility and alpha bindings; subclasses add their own meta-* keys after calling
     * super.setData.
     */
    private void setMetaData(JSONObject data) {
        if (data != null) {
            JSONObject metaVisible = data.optJSONObject("meta-visible");
            if (metaVisible != null) {
                metaData.put("meta-visible", metaVisible);
            }
            JSONObject metaAlpha = data.optJSONObject("meta-alpha");
            if (metaAlpha != null) {
                metaData.put("meta-alpha", metaAlpha);
            }
        }
    }

    /**
     * Simple offline notice with only an OK button that dismisses it; used when an action has a
     * text message but no offline action.
     */
    public static void showOfflineAlert(Context ctx, String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        String title = "Warning";
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        alert.show();
    }

    public double getSizeRatioH() {
        return m_SizeRatioH;
    }

    public double getSizeRatioW() {
        return m_SizeRatioW;
    }

    /**
     * Later rules override earlier ones: aspect ratios first, then fixed design sizes, then
     * match_parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int superW = super.getMeasuredWidth();
        int superH = super.getMeasuredHeight();

        int retW = superW;
        int retH = superH;

        // The width comes from the height BaseView measured: with superH 200 and a width ratio of
        // 1.5, retW becomes 300.
        if (m_SizeRatioW != 0) {
            retW = (int) (superH * m_SizeRatioW);
        }

        if (m_SizeRatioH != 0) {
            retH = (int) (superW * m_SizeRatioH);
        }

        // Design size scaled to the parent: parentW 1080, baseWidth 320 and m_SizeWidth 160 give
        // 1080 × 0.5 = 540.
        if (m_SizeWidth != 0) {
            retW = (int) (parentW * (m_SizeWidth / baseWidth));
        }

        if (m_SizeHeight != 0) {
            retH = (int) (parentH * (m_SizeHeight / baseHeight));
        }

        if (sizeMode != null) {
            if (sizeMode.equals("match_parent")) {
                retW = (int) parentW;
                retH = (int) parentH;
            }
        }

        super.setMeasuredDimension(retW, retH);
    }

    /**
     * Lays out action layers over the full widget area, then works out the gutter-inset frame that
     * the progress bar and layoutInFrame use.
     */
    @Override
    protected void doLayout(int width, int height) {

        int count = m_Actions.size();

        if (count > 0) {

            for (WidgetAction action : m_Actions) {
                layoutAction(action, width, height);
            }
        }

        // With width 400 and m_GutterX 0.05, x is 20 and w is 400 − 40 = 360; the frame is inset
        // equally on both sides.
        int x = (int) (width * m_GutterX);
        int y = (int) (height * m_GutterY);
        int w = width - x * 2;
        int h = height - y * 2;

        if (progressBar != null) {
            // measure(0, 0) passes UNSPECIFIED specs so the bar reports its natural size, which is
            // then enlarged by half and centred in the frame.
            progressBar.measure(0, 0);
            int newW = progressBar.getMeasuredWidth() * 3 / 2;
            int newH = progressBar.getMeasuredHeight() * 3 / 2;
            int newX = x + (w - newW) / 2;
            int newY = y + (h - newH) / 2;
            progressBar.layout(newX, newY, newX + newW, newY + newH);
        }

        layoutInFrame(x, y, w, h);
    }

    /**
     * Places an action layer from the ratios the action parsed, in the widget's own coordinates.
     */
    private void layoutAction(final WidgetAction action, int parentW, int parentH) {
        if (action != null) {
            JSONObject ratios = action.m_RectRatios;
            JSONObject rect = action.m_Rect;
            JSONObject baseSize = action.m_BaseSize;

            // Actions with neither rect-ratios nor a complete rect plus base-size cover the whole
            // widget, so a plain "action" makes the entire view clickable.
            if ((rect == null || baseSize == null) && ratios == null) {
                action.m_ClickableAreaView.layout(0, 0, parentW, parentH);
                return;
            }

            // Ratios map straight to pixels: with an x ratio of 0.25 and width 400, the layer
            // starts at 100.
            int w = (int)(action.getWRatio() * parentW);
            int h = (int)(action.getHRatio() * parentH);
            int x = (int)(action.getXRatio() * parentW);
            int y = (int)(action.getYRatio() * parentH);

            action.m_ClickableAreaView.layout(x, y, x + w, y + h);
        }
    }

    /**
     * Hook for subclasses; the frame already excludes the gutters, and the base widget places
     * nothing in it.
     */
    @SuppressWarnings("unused")
    protected void layoutInFrame(int x, int y, int w, int h) {
    }

    /**
     * Empty hooks here, for subclasses or callers to use as lifecycle and refresh points;
     * ImageWidget gives update() a body.
     */
    public void activate() {
    }

    public void deactivate() {
    }

    public void update() {
    }

    /**
     * Returns the first action whose name matches exactly, or null; unnamed actions never match.
     */
    @SuppressWarnings("unused")
    public WidgetAction getAction(String actionName) {
        if (m_Actions != null) {
            for (WidgetAction action : m_Actions) {
                if (action.m_Name != null) {
                    if (action.m_Name.equals(actionName)) {
                        return action;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Applies the base bindings; subclasses call this first and then apply their own meta blocks.
     */
    public void applyMetaData(Map<String, Object> metaValues) {
        applyMetaVisible(metaValues);
        applyMetaAlpha(metaValues);
    }

    private void applyMetaVisible(Map<String, Object> metaValues) {
        if (metaValues != null) {
            JSONObject metaVisible = metaData.get("meta-visible");
            if (metaVisible != null) {
                String key = metaVisible.optString("@key");
                if (key != null) {
                    if (metaValues.containsKey(key)) {
                        // Unboxing requires a non-null Boolean; any other type fails with a
                        // ClassCastException.
                        boolean on = (Boolean) metaValues.get(key);
                        this.setVisibility(on ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The value under the meta-alpha key must be a Float, such as 0.5f for half transparency; a
     * Double or Integer fails the cast.
     */
    private void applyMetaAlpha(Map<String, Object> metaValues) {
        if (metaValues != null) {
            JSONObject metaAlpha = metaData.get("meta-alpha");
            if (metaAlpha != null) {
                String key = metaAlpha.optString("@key");
                if (key != null) {
                    if (metaValues.containsKey(key)) {
                        float alpha = (Float) metaValues.get(key);
                        this.setAlpha(alpha);
                    }
                }
            }
        }
    }

    public String getWidgetId() {
        return widgetId;
    }

    /**
     * Converts the design-space position to a fraction: xPos 80 and baseWidth 320 give 0.25. An
     * unset position of -1 gives a negative result.
     */
    public double getXPosRatio() {
        return xPos / baseWidth;
    }

    public double getYPosRatio() {
        return yPos / baseHeight;
    }

    public ArrayList<Widget> getWidgets() {
        return widgets;
    }

    /**
     * Creates the spinner only on the first show and runs doLayout() right away; hiding removes it
     * and drops the reference, so repeated calls are harmless.
     */
    public void showProgress(boolean show) {
        if (show) {
            if( progressBar == null) {
                addView(progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));
                doLayout();
            }
        } else {
            if( progressBar != null ) {
                removeView(progressBar);
                progressBar = null;
            }
        }
    }

    /**
     * Shows one image loaded from a url, with meta bindings that can swap the url or set a bitmap
     * directly.
     */
    public static class ImageWidget extends Widget implements ListViewAdapter.ListItemInterface {

        protected ImageControl m_ImageControl;
        protected String m_Url;
        protected String m_RetryUrl;

        public ImageWidget(Context context) {
            super(context);

            // The image control is created once here and survives every setData; only its content
            // and scale type change.
            m_ImageControl = new ImageControl(context);
            addView(m_ImageControl);
        }

        @Override
        protected void layoutInFrame(int x, int y, int w, int h) {
            m_ImageControl.layout(x, y, x + w, y + h);
        }

        /**
         * After the base reset, stores the url with relative paths prefixed, copies it as the
         * retry url, and sets the scale type; the image itself loads only when update runs.
         */
        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, ActionListener listener) {
            super.setData(data, envUrl, baseWidth, baseHeight, listener);
            // A recycled widget that had a url drops the image it showed when it gets no data.
            if (data == null && m_Url != null) {
                m_ImageControl.update(null);
            }
            m_Url = null;
            m_RetryUrl = null;

            if (data != null) {
                JSONObject metaUrl = data.optJSONObject("meta-url");
                if (metaUrl != null) metaData.put("meta-url", metaUrl);

                JSONObject metaImage = data.optJSONObject("meta-image");
                if (metaImage != null) metaData.put("meta-image", metaImage);

                // m_RetryUrl starts equal to m_Url; update(String) later changes only m_Url, so
                // retries still use this first address.
                m_Url = validateUrl(Utils.JSON.optString(data, "url", null));
                m_RetryUrl = m_Url;

                String scaleTypeStr = data.optString("scale-type");
                ImageView.ScaleType scaleType = WidgetHelper.getScaleType(scaleTypeStr);

                m_ImageControl.setScaleType(scaleType);
            }
        }

        protected String validateUrl(String url) {
            if (url != null) {
                if (url.length() > 4) {
                    if (url.substring(0, 4).compareToIgnoreCase("http") != 0) {
                        return m_EnvUrl + url;
                    }
                }
            }

            return url;
        }

        /**
         * When the base rules produce a zero dimension, the image control's own measurement
         * decides both sizes; the control is then measured again at exactly the final size so it
         * fills the widget.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int retW = super.getMeasuredWidth();
            int retH = super.getMeasuredHeight();

            if (retW == 0 || retH == 0) {
                m_ImageControl.measure(widthMeasureSpec, heightMeasureSpec);
                retW = m_ImageControl.getMeasuredWidth();
                retH = m_ImageControl.getMeasuredHeight();
            }

            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(retW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(retH, MeasureSpec.EXACTLY));

            super.setMeasuredDimension(retW, retH);
        }

        @Override
        public void applyMetaData(Map<String, Object> metaValues) {
            super.applyMetaData(metaValues);
            if (metaValues != null) {
                JSONObject metaUrl = metaData.get("meta-url");
                if (metaUrl != null) {
                    String key = metaUrl.optString("@key");
                    String url;
                    // A runtime value under "@key" wins; otherwise the "@default" template is
                    // tried, and it changes the url only when every parameter it lists is
                    // available.
                    if (key != null && metaValues.containsKey(key)) {
                        url = (String) metaValues.get(key);
                        setUrlMetaData(url);
                    } else {
                        useDefaultUrl(metaValues, metaUrl);
                    }
                }
                JSONObject metaImage = metaData.get("meta-image");
                if (metaImage != null) {
                    String key = metaImage.optString("@key");
                    Bitmap image;
                    // The value must be a Bitmap; it is set directly and bypasses url loading.
                    if (key != null && metaValues.containsKey(key)) {
                        image = (Bitmap) metaValues.get(key);
                        m_ImageControl.setBitmap(image);
                    }
                }
            }
        }

        private void useDefaultUrl(Map<String, Object> metaValues, JSONObject metaUrl) {
            try {
                JSONObject metaDefault = metaUrl.optJSONObject("@default");
                JSONArray params = metaDefault.optJSONArray("params");
                // Missing any single parameter leaves the current image unchanged rather than
                // loading a half-filled url.
                for (int i = 0; i < params.length(); i++) {
                    String key = (String)params.get(i);
                    if (!metaValues.containsKey(key)) {
                        return;
                    }
                }
                String url = metaDefault.optString("text");
                if (url != null) {
                    for (int i = 0; i < params.length(); i++) {
                        String key = (String)params.get(i);
                        String value = (String)metaValues.get(key);
                        if (value != null) {
                            url = url.replace("%" + (i+1), value);
                        }
                    }
                }
                setUrlMetaData(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Unlike validateUrl, the "http" check here is case-sensitive and the prefix is the
         * config's content base url; with no config loaded nothing is loaded at all. m_Url is not
         * changed, so a later update() reloads the JSON url.
         */
        public void setUrlMetaData(String url) {
            String FullUrl;
            Configs.Config config = Configs.getInstance().getConfig();
            if (config != null) {
                if (url != null && !url.startsWith("http")) {
                    FullUrl = config.getContentBaseUrl() + url;
                } else {
                    FullUrl = url;
                }
                m_ImageControl.update(FullUrl);
            }
        }

        @Override
        public View getView() {
            return this;
        }

        /**
         * Starts the load with 3 retries and a wait value of 10 passed to the image control, and
         * does nothing until a url is set.
         */
        @SuppressWarnings("unused")
        public void update() {
            if (m_ImageControl != null && m_Url != null) {
                m_ImageControl.setRetryCount(3);
                m_ImageControl.setRetryWaitTime(10);
                m_ImageControl.update(m_Url, m_RetryUrl);
            }
        }

        public void update(String url) {
            m_Url = url;
            update();
        }

        /**
         * Reuses this view for an adapter ImageItem: setData resets state, the image load starts,
         * and doLayout runs so the new size and action layers apply.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null) {
                if (data instanceof WidgetHelper.ImageItem) {
                    WidgetHelper.ImageItem item = (WidgetHelper.ImageItem) data;
                    m_EnvUrl = item.envUrl;

                    setData(item.data, item.envUrl, item.baseWidth, item.baseHeight, item.listener);

                    m_ImageControl.setRetryCount(3);
                    m_ImageControl.setRetryWaitTime(10);
                    m_ImageControl.update(m_Url, m_RetryUrl);

                    doLayout();
                }
            }
        }
    }

    /**
     * Image widget with a play icon centred over the area of its first action.
     */
    public static class PlayWidget extends ImageWidget {

        private ImageView m_PlayImage;

        public PlayWidget(Context context) {
            super(context);

            m_PlayImage = Utils.Icon.create(this, R.drawable.video_play_button_b_64x64, ImageView.ScaleType.FIT_CENTER);
        }

        /**
         * Runs after the base layout so the first action's layer already has its bounds; the icon
         * is measured AT_MOST that area and centred. A 400×300 area at 0,0 and a 64×64 icon give
         * left 168 and top 118.
         */
        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);

            if (m_Actions.size() > 0) {
                WidgetAction action = m_Actions.get(0);
                if (action != null && action.m_ClickableAreaView != null) {
                    View view = action.m_ClickableAreaView;
                    int x = view.getLeft();
                    int y = view.getTop();
                    int w = view.getRight() - x;
                    int h = view.getBottom() - y;

                    m_PlayImage.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));

                    int imageWidth = m_PlayImage.getMeasuredWidth();
                    int imageHeight = m_PlayImage.getMeasuredHeight();

                    x = x + w / 2 - imageWidth / 2;
                    y = y + h / 2 - imageHeight / 2;

                    m_PlayImage.layout(x, y, x + imageWidth, y + imageHeight);
                }
            }
        }

        /**
         * For a PlayItem, m_CanPlay hides or shows both the icon and the first action's layer
         * together, so a non-playable item also loses that click area.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            super.update(data);
            if (data != null) {
                if (data instanceof WidgetHelper.PlayItem) {
                    WidgetHelper.PlayItem item = (WidgetHelper.PlayItem) data;

                    m_PlayImage.setVisibility(item.m_CanPlay ? View.VISIBLE : View.GONE);

                    if (m_Actions.size() > 0) {
                        WidgetAction action = m_Actions.get(0);
                        View view = action.m_ClickableAreaView;
                        if (view != null) {
                            view.setVisibility(item.m_CanPlay ? View.VISIBLE : View.GONE);
                        }
                    }

                    doLayout();
                }
            }
        }
    }

    /**
     * Spacer with no content of its own; it has the base size, position and actions.
     */
    public static class SpaceWidget extends Widget implements ListViewAdapter.ListItemInterface {

        public SpaceWidget(Context context) {
            super(context);
        }

        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, ActionListener listener) {
            super.setData(data, envUrl, baseWidth, baseHeight, listener);
        }


        @Override
        public View getView() {
            return this;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null) {
                if (data instanceof WidgetHelper.SpaceItem) {
                    WidgetHelper.SpaceItem item = (WidgetHelper.SpaceItem) data;

                    setData(item.data, item.envUrl, item.baseWidth, item.baseHeight, item.listener);
                }
            }
        }
    }

    /**
     * Single text label whose size can follow the text or be fixed by scaled design sizes.
     */
    public static class TextWidget extends Widget implements ListViewAdapter.ListItemInterface {

        private TextView titleView;
        private static final double FONT_RATIO = 1.3;

        public TextWidget(Context context) {
            super(context);
            titleView = Utils.Label.create(this, "", 20, Color.BLACK, Font.Style.Book);
        }

        /**
         * Measures the label with the incoming specs first; the gutter passes and the fixed-size
         * cases then measure it again, and the last call decides the label's final size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int wSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int hSize = View.MeasureSpec.getSize(heightMeasureSpec);

            titleView.measure(widthMeasureSpec, heightMeasureSpec);

            int titleW = titleView.getMeasuredWidth();
            int titleH = titleView.getMeasuredHeight();

            // Gutter pixels come from the spec sizes, but the narrowed label spec subtracts them
            // from the label's own first measured size, not from the spec size.
            int gutterX = (int) (wSize * m_GutterX);
            int gutterY = (int) (hSize * m_GutterY);

            if (m_GutterX != 0) {
                titleView.measure(View.MeasureSpec.makeMeasureSpec((titleW - gutterX * 2), View.MeasureSpec.EXACTLY), heightMeasureSpec);
            }

            if (m_GutterY != 0) {
                titleView.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((titleH - gutterY * 2), View.MeasureSpec.EXACTLY));
            }

            if (m_GutterX != 0 && m_GutterY != 0) {
                titleView.measure(View.MeasureSpec.makeMeasureSpec((titleW - gutterX * 2), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec((titleH - gutterY * 2), View.MeasureSpec.EXACTLY));
            }

            int retW = titleW;
            int retH = titleH;

            int textFixedSizeW = 0;
            int textFixedSizeH = 0;

            // A spec size of 0, as from measure(0, 0), falls back to the full screen width as
            // reference: wSize 1080, m_SizeWidth 160 and baseWidth 320 give 540.
            if (m_SizeWidth != 0) {
                int w = 0;
                if (wSize > 0) w = wSize;
                else w = Screen.width();

                textFixedSizeW = (int) (w * (m_SizeWidth / baseWidth));
            }

            if (m_SizeHeight != 0) {
                int h = 0;
                if (hSize > 0) h = hSize;
                else h = Screen.height();

                textFixedSizeH = (int) (h * (m_SizeHeight / baseHeight));
            }

            // Width fixed only: the label gets exactly that width and a spec of 0, which is
            // UNSPECIFIED, so its height follows the wrapped text.
            if (textFixedSizeW != 0 && textFixedSizeH == 0) {
                retW = textFixedSizeW;
                titleView.measure(View.MeasureSpec.makeMeasureSpec(retW, View.MeasureSpec.EXACTLY), 0);
                retH = titleView.getMeasuredHeight();
            }

            // Height fixed only: the mirror case, with the width taken from the label at that
            // exact height.
            if (textFixedSizeW == 0 && textFixedSizeH != 0) {
                retH = textFixedSizeH;
                titleView.measure(0, View.MeasureSpec.makeMeasureSpec(retH, View.MeasureSpec.EXACTLY));
                retW = titleView.getMeasuredWidth();
            }

            if (textFixedSizeW != 0 && textFixedSizeH != 0) {
                retW = textFixedSizeW;
                retH = textFixedSizeH;
                titleView.measure(View.MeasureSpec.makeMeasureSpec(retW, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(retH, View.MeasureSpec.EXACTLY));
            }

            setMeasuredDimension(retW, retH);
        }

        /**
         * Places the label at the frame's top-left at its measured size, without stretching it to
         * the frame.
         */
        @Override
        protected void layoutInFrame(int x, int y, int w, int h) {
            int titleW = titleView.getMeasuredWidth();
            int titleH = titleView.getMeasuredHeight();

            titleView.layout(x, y, x + titleW, y + titleH);
        }

        /**
         * Needs a non-null data object, because the base setData accepts null but the lookups
         * below do not.
         */
        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, ActionListener listener) {
            super.setData(data, envUrl, baseWidth, baseHeight, listener);

            JSONObject metaText = data.optJSONObject("meta-text");
            if (metaText != null) metaData.put("meta-text", metaText);

            // "html" takes precedence and turns on link clicks; otherwise a non-empty
            // "text_android" replaces "text".
            if (data.has("html")) {
                String html = data.optString("html");
                titleView.setClickable(true);
                titleView.setMovementMethod(LinkMovementMethod.getInstance());
                titleView.setText(Html.fromHtml(html));
            }
            else {
                String text = data.optString("text");
                String textAndroid = data.optString("text_android");
                if (textAndroid != null && !("".equals(textAndroid))) {
                    text = textAndroid;
                }

                titleView.setText(text);
            }

            JSONObject font = data.optJSONObject("font");

            if (font != null) {
                WidgetHelper.applyFontData(titleView, font);
            }

            String color = data.optString("color");

            // An unparseable colour string is ignored, and the label keeps its current colour.
            if (color != null) {
                try {
                    int c = Color.parseColor(color);
                    titleView.setTextColor(c);
                } catch (Exception e) {

                }
            }

            // Default is one line; any other "line-count" switches to multiline, and only values
            // above 1 also cap the line count, so 0 gives multiline without a cap.
            int maxLines = 1;
            if(data.has("line-count")) {
                maxLines = data.optInt("line-count");
            }

            Utils.Label.setMultiline(titleView, maxLines != 1);

            if(maxLines > 1) {
                titleView.setMaxLines(maxLines);
            }

            String align = data.optString("align");

            // Only "left", "center" and "right" are recognised; any other value centres the text.
            if (align != null) {
                int a = Gravity.CENTER;
                if (align.equals("left")) a = Gravity.LEFT;
                else if (align.equals("center")) a = Gravity.CENTER;
                else if (align.equals("right")) a = Gravity.RIGHT;
                titleView.setGravity(a);
            }
        }

        public void setText(String text) {
            titleView.setText(text);
        }

        /**
         * Never returns null; an absent label text comes back as "".
         */
        public String getText() {
            CharSequence chSeq = titleView.getText();
            return (chSeq != null) ? chSeq.toString() : "";
        }

        @Override
        public void applyMetaData(Map<String, Object> metaValues) {
            super.applyMetaData(metaValues);
            if (metaValues != null) {
                JSONObject metaText = metaData.get("meta-text");
                if (metaText != null) {
                    try {
                        String key = metaText.optString("@key");
                        if (key != null && metaValues.containsKey(key)) {
                            useKeyText(metaValues, metaText);
                        } else {
                            useDefaultText(metaValues, metaText);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private void useKeyText(Map<String, Object> metaValues, JSONObject metaData) throws JSONException {
            String key = metaData.optString("@key");
            String keyValue = (String) metaValues.get(key);
            JSONObject myKeyData = metaData.optJSONObject(keyValue);
            if (myKeyData != null) {
                String keyText = myKeyData.optString("text");
                String myText = null;
                // An entry whose text is the string "null" clears the label by setting null text.
                if (keyText != null && !keyText.equals("null")) {
                    myText = populateText(keyValue, metaValues, metaData);
                }
                setText(myText);
            } else {
                useDefaultText(metaValues, metaData);
            }
        }

        /**
         * A null result leaves the current label text in place.
         */
        private void useDefaultText(Map<String, Object> metaValues, JSONObject metaData) throws JSONException {
            String defaultText = populateText("@default", metaValues, metaData);
            if (defaultText != null) {
                setText(defaultText);
            }
        }


        /**
         * Returns the entry's raw text when it lists no params or any listed param is missing,
         * otherwise replaces %1, %2 and so on in order. A missing entry throws a
         * NullPointerException that reaches the caller's catch.
         */
        private String populateText(String key, Map<String, Object> metaValues, JSONObject metaData) throws JSONException {
            JSONObject myKeyData =  metaData.optJSONObject(key);
            JSONArray params = myKeyData.optJSONArray("params");
            String text = myKeyData.optString("text");
            if (params == null || params.length() == 0) {
                return text;
            }
            for (int i = 0; i < params.length(); i++) {
                String paramKey = (String)params.get(i);
                if (!metaValues.containsKey(paramKey)) {
                    return text;
                }
            }
            if (text != null) {
                for (int i = 0; i < params.length(); i++) {
                    String paramKey = (String)params.get(i);
                    String paramValue = (String)metaValues.get(paramKey);
                    if (paramValue != null) {
                        text = text.replace("%" + (i+1), paramValue);
                    }
                }
            }
            return text;
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null) {
                if (data instanceof WidgetHelper.TextItem) {
                    WidgetHelper.TextItem item = (WidgetHelper.TextItem) data;

                    setData(item.data, item.envUrl, item.baseWidth, item.baseHeight, item.listener);
                }
            }
        }
    }

    /**
     * A row with an optional left icon, a title, an optional right icon and a detail label, laid
     * out horizontally over a back panel.
     */
    public static class CommandWidget extends Widget implements ListViewAdapter.ListItemInterface {

        // Where the detail label goes: under the title, or centered left of the right icon
        public enum DetailLayoutMode {
            BOTTOM_LEFT,
            MIDDLE_RIGHT
        }

        /**
         * BOTTOM_LEFT places the detail under the title; MIDDLE_RIGHT centres it vertically and
         * ends it one gutter before the right icon.
         */
        protected DetailLayoutMode detailLayoutMode = DetailLayoutMode.BOTTOM_LEFT;
        protected ImageWidget leftIconView;
        protected TextWidget titleView;
        protected ImageWidget rightIconView;
        protected TextView detailView;

        public CommandWidget(Context context) {
            super(context);

            m_BackView = Utils.Layer.create(this);

            leftIconView = new ImageWidget(context);
            addView(leftIconView);

            titleView = new TextWidget(context);

            addView(titleView);

            rightIconView = new ImageWidget(context);
            addView(rightIconView);

            detailView = Utils.Label.create(this, "", 18, 0xFF777777, Font.Style.Book);
        }

        /**
         * Widths are consumed from left to right: the left icon, then the right icon, and the
         * title and detail get what remains.
         */
        @Override
        protected void layoutInFrame(int x, int y, int w, int h) {
            m_BackView.layout(x, y, x + w, y + h);

            // The gutter is the frame's x inset, or 2% of the width when there is none: with x 0
            // and w 500 the gutter is 10, centerX 10 and centerW 480.
            int gutter = x;
            if (gutter == 0) gutter = (int) (w * 0.02);

            int centerX = x + gutter;
            int centerW = w - gutter * 2;

            double maxW = 1;
            double maxH = 1;

            // Icons scale against the row's own design size when it has one, otherwise against the
            // base design size.
            if (m_SizeWidth > 0) {
                maxW = m_SizeWidth;
            } else {
                maxW = this.baseWidth;
            }

            if (m_SizeHeight > 0) {
                maxH = m_SizeHeight;
            } else {
                maxH = this.baseHeight;
            }

            // Base and parent sizes must be set before measure, because the icon's onMeasure
            // scales its JSON size with them; measure(0, 0) then returns a zero size for an icon
            // without a usable size, which hides it.
            leftIconView.setBaseSize(maxW, maxH);
            leftIconView.setParentSize(centerW, h);
            leftIconView.measure(0, 0);

            int leftW = leftIconView.getMeasuredWidth();
            int leftH = leftIconView.getMeasuredHeight();

            boolean showLeftIcon = leftW > 0 && leftH > 0;

            if (showLeftIcon) {
                // The vertical centre is taken from the frame height alone, without adding y.
                int newY = h / 2 - leftH / 2;
                leftIconView.layout(centerX, newY, centerX + leftW, newY + leftH);
                // A 40 px left icon moves centerX from 10 to 60 and shrinks centerW from 480 to
                // 430.
                centerX += (leftW + gutter);
                centerW -= (leftW + gutter);
            }

            rightIconView.setBaseSize(maxW, maxH);
            rightIconView.setParentSize(centerW, h);
            rightIconView.measure(0, 0);

            int rightW = rightIconView.getMeasuredWidth();
            int rightH = rightIconView.getMeasuredHeight();

            // Without a right icon, this position lies one gutter past the text area, which is
            // where MIDDLE_RIGHT detail text ends.
            int rightIconX = centerX + centerW + gutter;
            boolean showRightIcon = rightW > 0 && rightH > 0;

            if (showRightIcon) {
                // Continuing the example, a 30 px right icon sits at 60 + 430 − 30 = 460, and the
                // text width drops to 430 − 40 = 390.
                rightIconX = centerX + centerW - rightW;
                int newY = h / 2 - rightH / 2;
                rightIconView.layout(rightIconX, newY, rightIconX + rightW, newY + rightH);
                centerW -= (rightW + gutter);
            }

            // With a left icon, the title and detail may be narrower than the space; without one,
            // they take the whole width.
            int spec = showLeftIcon ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY;
            titleView.measure(MeasureSpec.makeMeasureSpec(centerW, spec), 0);
            int titleW = titleView.getMeasuredWidth();
            int titleH = titleView.getMeasuredHeight();

            detailView.measure(MeasureSpec.makeMeasureSpec(centerW, spec), 0);
            int detailW = detailView.getMeasuredWidth();
            int detailH = detailView.getMeasuredHeight();

            boolean showDetailView = detailView.getVisibility() == View.VISIBLE;
            // The title alone, or title plus detail when the detail is visible, is centred as one
            // block.
            int textH = showDetailView ? (titleH + detailH) : titleH;
            int newY = h / 2 - textH / 2;

            titleView.layout(centerX, newY, centerX + titleW, newY + titleH);

            if (showDetailView) {
                switch (detailLayoutMode) {
                    case BOTTOM_LEFT:
                        newY = newY + titleH;
                        detailView.layout(centerX, newY, centerX + detailW, newY + detailH);
                        break;
                    case MIDDLE_RIGHT:
                        newY = h / 2 - detailH / 2;
                        int newX = rightIconX - detailW - gutter;
                        detailView.layout(newX, newY, newX + detailW, newY + detailH);
                        break;
                }
            }
        }

        /**
         * Requires non-null data. The title is a TextWidget filled from the "title" object, and
         * both icons load with the config's content base url as their prefix; a missing icon
         * object passes null, which clears that icon.
         */
        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, ActionListener listener) {
            super.setData(data, envUrl, baseWidth, baseHeight, listener);

            JSONObject json = data.optJSONObject("title");

            if (json != null) {
                titleView.setData(json, envUrl, baseWidth, baseHeight, listener);
            }

            String text = null;
            json = data.optJSONObject("detail");
            if (json != null) {
                text = json.optString("text");
            }

            // The detail label is hidden with INVISIBLE only when there is no "detail" object at
            // all.
            detailView.setText(text);
            detailView.setVisibility(text != null ? View.VISIBLE : View.INVISIBLE);

            String contentUrl = null;
            Configs.Config config = Configs.getInstance().getConfig();
            if(config != null) {
                contentUrl = config.getContentBaseUrl();
            }

            leftIconView.setData(data.optJSONObject("left-icon"), contentUrl, baseWidth, baseHeight, listener);
            leftIconView.update();

            rightIconView.setData(data.optJSONObject("right-icon"), contentUrl, baseWidth, baseHeight, listener);
            rightIconView.update();
        }

        /**
         * Forwards the same runtime values to the icons and title, so meta bindings inside them
         * work as on standalone widgets.
         */
        @Override
        public void applyMetaData(Map<String, Object> metaValues) {
            super.applyMetaData(metaValues);
            if (leftIconView != null) {
                leftIconView.applyMetaData(metaValues);
            }
            if (titleView != null) {
                titleView.applyMetaData(metaValues);
            }
            if (rightIconView != null) {
                rightIconView.applyMetaData(metaValues);
            }
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null) {
                if (data instanceof WidgetHelper.CommandItem) {
                    WidgetHelper.CommandItem command = (WidgetHelper.CommandItem) data;
                    m_EnvUrl = command.envUrl;

                    setData(command.data, command.envUrl, command.baseWidth, command.baseHeight, command.listener);
                }
            }
        }
    }

    /**
     * Plain coloured rectangle filling the gutter-inset frame, with an optional runtime colour
     * binding.
     */
    public static class LayerWidget extends Widget implements ListViewAdapter.ListItemInterface {

        public LayerWidget(Context context) {
            super(context);

            m_BackView = Utils.Layer.create(this);
        }

        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, ActionListener listener) {
            super.setData(data, envUrl, baseWidth, baseHeight, listener);

            JSONObject metaColor = data.optJSONObject("meta-color");
            if (metaColor != null) metaData.put("meta-color", metaColor);

            // The colour is set on the back view directly, over the rounded drawable setBackPanel
            // applied; an unparseable string leaves that drawable in place.
            String color = data.optString("color");
            if (color != null) {
                try {
                    int c = Color.parseColor(color);
                    m_BackView.setBackgroundColor(c);
                } catch (Exception e) {

                }
            }
        }

        @Override
        protected void layoutInFrame(int x, int y, int w, int h) {
            m_BackView.layout(x, y, x + w, y + h);
        }

        @Override
        public void applyMetaData(Map<String, Object> metaValues) {
            super.applyMetaData(metaValues);
            if (metaValues != null) {
                JSONObject metaColor = metaData.get("meta-color");
                if (metaColor != null) {
                    String key = metaColor.optString("@key");
                    if (key != null) {
                        if (metaValues.containsKey(key)) {
                            // The runtime value must be an Integer colour such as 0xFFFF0000;
                            // other types fail the cast.
                            int color = (Integer) metaValues.get(key);
                            m_BackView.setBackgroundColor(color);
                        }
                    }
                }
            }
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null) {
                if (data instanceof WidgetHelper.LayerItem) {
                    WidgetHelper.LayerItem item = (WidgetHelper.LayerItem) data;

                    setData(item.data, item.envUrl, item.baseWidth, item.baseHeight, item.listener);
                }
            }
        }
    }

    /**
     * Overrides the design size used to scale JSON sizes, for example when a parent lays out child
     * widgets against its own size.
     */
    public void setBaseSize(double baseWidth, double baseHeight) {
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
    }

    /**
     * Replaces the reference pixel size from setData; CommandWidget calls it on each icon during
     * layout, after setData.
     */
    public void setParentSize(double w, double h) {
        this.parentW = w;
        this.parentH = h;
    }

    /**
     * Parsed form of one JSON action: name, tab, params, offline handling, an optional follow-up
     * action and the rectangle of its click layer as fractions of the widget size.
     */
    @SuppressWarnings("unused")
    public class WidgetAction {

        private WidgetAction postAction;
        public String m_Name;
        public String m_Tab;
        public JSONObject m_Params;
        private JSONObject m_ActionData;
        public String m_OfflaneMessage;
        private JSONObject offlineAction;
        public JSONObject m_RectRatios;
        private double m_XRatio;
        private double m_YRatio;
        private double m_WRatio;
        private double m_HRatio;
        public JSONObject m_Rect;
        public JSONObject m_BaseSize;

        /**
         * Assigned only by addAction, so actions built directly, such as offline dialog or post
         * actions, have no click layer.
         */
        private View m_ClickableAreaView;

        public WidgetAction(JSONObject actionData) {
            m_ActionData = actionData;
            // The name may still be null here; addAction then tries the "action" key.
            m_Name = Utils.JSON.optString(actionData, "name", null);
            m_Tab = Utils.JSON.optString(actionData, "tab", null);
            m_Params = actionData.optJSONObject("params");
            m_OfflaneMessage = Utils.JSON.optString(actionData, "offline_message", null);
            if (m_OfflaneMessage != null) {
                // A leading '@' marks a key into the config's content strings
                if (String.valueOf(m_OfflaneMessage.charAt(0)).equalsIgnoreCase("@")) {
                    StringBuilder builder = new StringBuilder(m_OfflaneMessage);
                    builder.deleteCharAt(0);
                    String key = builder.toString();
                    m_OfflaneMessage = Configs.getInstance().getConfig().getContentString(key, null);
                }
            }
            // rect-ratios are used as given; otherwise a rect in design pixels is divided by
            // base-size. A rect of x 40 and w 160 with a base width of 320 gives 0.125 and 0.5.
            m_RectRatios = actionData.optJSONObject("rect-ratios");
            try {
                if(m_RectRatios != null) {
                    m_XRatio = m_RectRatios.getDouble("x");
                    m_YRatio = m_RectRatios.getDouble("y");
                    m_WRatio = m_RectRatios.getDouble("w");
                    m_HRatio = m_RectRatios.getDouble("h");
                }
                else {
                    m_Rect = actionData.optJSONObject("rect");
                    m_BaseSize = actionData.optJSONObject("base-size");
                    if((m_Rect != null) && (m_BaseSize != null)) {
                        double x = m_Rect.getInt("x");
                        double y = m_Rect.getInt("y");
                        double w = m_Rect.getInt("w");
                        double h = m_Rect.getInt("h");
                        double baseW = m_BaseSize.getInt("w");
                        double baseH = m_BaseSize.getInt("h");
                        m_XRatio = x / baseW;
                        m_YRatio = y / baseH;
                        m_WRatio = w / baseW;
                        m_HRatio = h / baseH;
                    }
                }
            }
            catch(JSONException ignore) {}
            
            // Post actions are parsed recursively, so a chain of any length is built in advance.
            JSONObject obj = actionData.optJSONObject("post_action");
            if (obj != null) {
                postAction = new WidgetAction(obj);
            }

            // offline_action is read only when the action also has "params"; without them,
            // getOfflineAction stays null.
            if (m_Params != null) {
                obj = actionData.optJSONObject("offline_action");
                if (obj != null) {
                    offlineAction = obj;
                }
            }
        }
        
        public String getOfflineMessage() {
            return m_OfflaneMessage;
        }

        public double getXRatio() {
            return m_XRatio;
        }

        public double getYRatio() {
            return m_YRatio;
        }

        public double getWRatio() {
            return m_WRatio;
        }

        public double getHRatio() {
            return m_HRatio;
        }

        public View getClickableAreaView() {
            return m_ClickableAreaView;
        }

        public WidgetAction getPostAction() {
            return postAction;
        }

        public JSONObject getOfflineAction() {
            return offlineAction;
        }

        public JSONObject getActionData() {
            return m_ActionData;
        }
    }

    public ArrayList<WidgetAction> getActions() {
        return m_Actions;
    }

    /**
     * Implemented by the owner of the widgets to run a clicked or dialog-chosen action, with the
     * widget it came from.
     */
    public interface ActionListener {

        void onAction(Widget sourceWidget, WidgetAction action);
    }
}
