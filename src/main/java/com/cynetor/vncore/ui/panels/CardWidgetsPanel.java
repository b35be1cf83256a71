/*
 * Shows a card described by JSON as a header bar over two layers of widgets, one for portrait and
 * one for landscape, and only the layer for the current orientation is visible. activate registers
 * a Configs listener and calls initContent, which reads the id, heading, background and card_data.
 * initCard then asks the subclass's getState for the current state name, and initCardState fills
 * both layers from that state's portrait and landscape entries and pushes meta params into every
 * widget. doLayout hides the header in landscape, sizes the visible layer to the state's base
 * aspect ratio, centres it and places each widget at fractional positions. Widget actions come
 * back through onAction.
 */
package com.cynetor.vncore.ui.panels;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply getState and may override didInfo and initCardLocalMetaContent to fill
 * the card.
 */
public abstract class CardWidgetsPanel extends ContentPanel implements Widget.ActionListener {
    /**
     * The panel JSON from the constructor, read again on every initContent, so a config update
     * rebuilds the card from the same data.
     */
    private JSONObject contentData;
    /**
     * The "card_data" object of the content, replaced on each initContent; when null,
     * initCardState adds no widgets.
     */
    protected JSONObject cardData;
    protected BaseView portraitLayer;
    protected BaseView landscapeLayer;
    /**
     * Design size of the portrait card; layout uses only the ratio between width and height, and
     * the values stay 0 until a state with a portrait entry sets them.
     */
    private double mBaseCardWidth;
    private double mBaseCardHeight;
    private double mBaseLandscapeCardWidth;
    private double mBaseLandscapeCardHeight;
    /**
     * True when the current card state has a landscape entry; checkIfEnableOrientation uses it to
     * decide whether rotation is allowed.
     */
    private boolean hasLandscapeMode = false;
    /**
     * Merged meta data handed to each widget: local entries first, then server meta_params, which
     * overwrite local keys of the same name.
     */
    protected Map<String, Object> metaDataContent = new HashMap<>();
    /**
     * Records whether the window was not full screen when landscape support was switched on.
     */
    private boolean systemBarVisible;

    public CardWidgetsPanel(Context context, JSONObject data) {
        super(context);
        contentData = data;
        m_HeaderBar = HeaderBar.create(this, "");
        portraitLayer = BaseView.create(this);
        landscapeLayer = BaseView.create(this);
        // Both layers start hidden; updateOrientation in activate shows the one matching the
        // current orientation.
        landscapeLayer.setVisibility(GONE);
        portraitLayer.setVisibility(GONE);
    }

    @Override
    protected void doLayout(int w, int h) {
        super.doLayout(w, h);

        int x = 0;
        int y = 0;
        int width = w;
        int height = h;
        BaseView cardView;

        // place header
        if (landscapeLayer.getVisibility() == View.VISIBLE) {
            // In landscape the header is hidden and not laid out, so the card gets the whole w by
            // h area.
            m_HeaderBar.setVisibility(GONE);
            cardView = landscapeLayer;
        } else {
            // The header height is in design units and is converted with Screen.ddpY; the card
            // area starts below it, e.g. a 100 px header on a 1000 px panel leaves y=100 and
            // height 900.
            int mHeaderBarH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
            m_HeaderBar.layout(x, y, x + width, y + mHeaderBarH);
            y = y + mHeaderBarH;
            height = height - mHeaderBarH;
            m_HeaderBar.setVisibility(VISIBLE);
            cardView = portraitLayer;
        }

        layoutCardView(cardView, x, y, width, height);
    }

    @Override
    public void onPanelDidPush() {
        // Registers this panel as the action listener of the right button's image widget, so taps
        // on it arrive in onAction.
        WidgetHeaderBar headerBar = ((WidgetHeaderBar) m_HeaderBar);

        HeaderBtn rightBtn = headerBar.rightBtn;
        if (rightBtn != null && rightBtn.getImageWidget() != null) {
            Widget.ImageWidget imageWidget = rightBtn.getImageWidget();
            imageWidget.setActionListener(this);
        }
    }


    private void layoutCardView(BaseView baseView, int destX, int destY, int destW, int destH) {
        double wRatio = 0;
        double hRatio = 0;

        // The aspect ratios come from the base size of the current orientation; for any other
        // orientation value both ratios stay 0.
        int orientation = getOrientation();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            hRatio = mBaseCardHeight / mBaseCardWidth;
            wRatio = mBaseCardWidth / mBaseCardHeight;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hRatio = mBaseLandscapeCardHeight / mBaseLandscapeCardWidth;
            wRatio = mBaseLandscapeCardWidth / mBaseLandscapeCardHeight;
        }

        // Fits the width first and falls back to fitting the height. Example: base 300x400 into
        // 600x700 gives hRatio 1.333 and height 800, which exceeds 700, so height becomes 700 and
        // width 700*0.75=525.
        int width = destW;
        int height = (int) (width * hRatio);
        if (height > destH) {
			/* Что-то пошло не так. Велика вероятность, что у нас маленький экран. Подгоняем размер карточки по краям*/
            height = destH;
            width = (int) (height * wRatio);
        }
        // Centres the card in the destination area; with the example above x = 300 + destX - 262.
        int x = (destW / 2) + destX - (width / 2);
        int y = (destH / 2) + destY - (height / 2);

        baseView.layout(x, y, x + width, y + height);
        // Widgets are placed relative to the layer itself, so their origin is 0,0 and not the
        // layer's position in the panel.
        layoutLayer(baseView, 0, 0, width, height);

    }

    /* Размещаем виджеты. Их координаты внутри слое должны быть заданы в % [0-1] */
    private void layoutLayer(BaseView v, int destX, int destY, int destW, int destH) {
        // Each Widget child is told the layer size, measured with AT_MOST limits and placed at its
        // ratio times the layer size, e.g. an x ratio of 0.25 on a 525 px layer gives x=131. Other
        // children are left as they are.
        for (int i = 0; i < v.getChildCount(); i++) {
            View widget = v.getChildAt(i);
            if (widget instanceof Widget) {
                ((Widget) widget).setParentSize(destW, destH);
                widget.measure(
                        android.view.View.MeasureSpec.makeMeasureSpec(destW, View.MeasureSpec.AT_MOST),
                        android.view.View.MeasureSpec.makeMeasureSpec(destH, View.MeasureSpec.AT_MOST)
                );

                int w = widget.getMeasuredWidth();
                int h = widget.getMeasuredHeight();

                int x = destX + (int) (((Widget) widget).getXPosRatio() * destW);
                int y = destY + (int) (((Widget) widget).getYPosRatio() * destH);

                widget.layout(x, y, x + w, y + h);
            }
        }
    }

    @Override
    public void activate() {
        super.activate();
        // Without a Configs instance the panel works but is not rebuilt on config updates.
        if (Configs.getInstance() != null)
            Configs.getInstance().addListener(configsListener);
        // Content is built first, which may switch orientation support on; updateOrientation then
        // shows the matching layer.
        initContent();

        updateOrientation();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (Configs.getInstance() != null)
            Configs.getInstance().removeListener(configsListener);
        clearContent();
        // Rotation is turned off on leaving, whatever the card allowed.
        uiEnableOrientation(false);
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
        // Visibility must change before doLayout, because doLayout picks the layer and header
        // placement from landscapeLayer's visibility.
        updateOrientation();
        doLayout();
    }


    /**
     * A config update rebuilds the whole card, discarding the current widgets.
     */
    private Configs.Listener configsListener = new Configs.Listener() {
        @Override
        public void onConfigsUpdated() {
            initContent();
        }

    };

    /**
     * Any orientation other than landscape shows the portrait layer.
     */
    private void updateOrientation() {
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeLayer.setVisibility(VISIBLE);
            portraitLayer.setVisibility(GONE);
        } else {
            landscapeLayer.setVisibility(GONE);
            portraitLayer.setVisibility(VISIBLE);
        }
    }

    protected void initHeaderBar(JSONObject headerData, String baseUrl) {
        WidgetHeaderBar headerBar = (WidgetHeaderBar) m_HeaderBar;
        // Old header content is cleared first so a new heading does not mix with the previous one.
        headerBar.clearData();

        // A missing heading sets the header's content height to 0, so doLayout gives it no space.
        if (headerData == null)
            m_HeaderBar.m_ContentHeight = 0;
        else
            WidgetHelper.applyWidgetsHeaderData((WidgetHeaderBar) m_HeaderBar, headerData);

        // Keeps the header drawn above the card layers added after it.
        m_HeaderBar.bringToFront();
    }

    protected void initContent() {
        clearContent();

        if (contentData != null) {
            String baseUrl = contentData.optString("content_base_url", null);
            // A base URL in the panel data takes precedence over the config's base URL.
            if (baseUrl == null && Configs.getInstance() != null && Configs.getInstance().getConfig() != null)
                baseUrl = Configs.getInstance().getConfig().getContentBaseUrl();

            if (contentData.has("id"))
                m_PanelId = contentData.optString("id");

            // The header is built only while its title is empty, so a title already set is not
            // overwritten.
            if (m_HeaderBar == null || m_HeaderBar.m_TitleView.getText() == null || m_HeaderBar.m_TitleView.getText().toString().isEmpty()) {
                JSONObject headerData = contentData.optJSONObject("heading");
                initHeaderBar(headerData, baseUrl);
            }

            JSONObject vocContent = contentData.optJSONObject("content");
            if (vocContent != null) {

                // The panel's own background color is kept unless the content has a "back" object.
                int backColor = m_BackgroundColor;
                JSONObject back = vocContent.optJSONObject("back");
                if (back != null) {
                    backColor = Utils.Colors.getColor(back.optString("color"));
                }
                setBackgroundColor(backColor);

                cardData = vocContent.optJSONObject("card_data");
                initCard();
            }
        }
    }

    protected void clearContent() {
        clearCard();
    }

    /**
     * The returned object names the active state under "card_state" and may carry "meta_params";
     * it must not be null when the card data has "card_states".
     */
    protected abstract JSONObject getState();

    private void initCard() {
        clearCard();

        JSONObject cardState = getState();
        initCardState(cardState);
    }

    /**
     * Rebuilds both layers for the named state. An unknown state name adds no widgets but still
     * resets the meta content and orientation support.
     */
    protected void initCardState(JSONObject cardState) {
        clearCard();
        if (cardData != null && cardData.has("card_states")) {
            String currentState = cardState.optString("card_state");
            JSONObject cardStatesData = cardData.optJSONObject("card_states");
            JSONObject cardStateData = cardStatesData.optJSONObject(currentState);
            hasLandscapeMode = false;
            if (cardStateData != null) {

                JSONObject portaitdata = cardStateData.optJSONObject("portrait");
                if (portaitdata != null) {
                    // A portrait entry needs a "base-size" object with "w" and "h".
                    JSONObject baseSize = portaitdata.optJSONObject("base-size");
                    double baseWidth = baseSize.optDouble("w");
                    double baseHeight = baseSize.optDouble("h");

                    mBaseCardHeight = baseHeight;
                    mBaseCardWidth = baseWidth;

                    addWidgetsInLayer(portraitLayer, baseWidth, baseHeight, portaitdata);
                }

                JSONObject landscapeData = cardStateData.optJSONObject("landscape");
                if (landscapeData != null) {
                    hasLandscapeMode = true;
                    JSONObject baseSize = landscapeData.optJSONObject("base-size");
                    double baseWidth = baseSize.optDouble("w");
                    double baseHeight = baseSize.optDouble("h");

                    mBaseLandscapeCardHeight = baseHeight;
                    mBaseLandscapeCardWidth = baseWidth;

                    addWidgetsInLayer(landscapeLayer, baseWidth, baseHeight, landscapeData);
                } else {
                    hasLandscapeMode = false;
                }

            }
            // Meta params are applied after the widgets exist, so the new widgets receive them.
            JSONObject metaParams = cardState.optJSONObject("meta_params");
            initCardMetaContent(metaParams);
        }
        checkIfEnableOrientation();
    }

    private void checkIfEnableOrientation() {
        // When a landscape layout exists, rotation is enabled and the full-screen flag is cleared
        // if it was set, so the system bars show again.
        if (hasLandscapeMode) {
            uiEnableOrientation(true);
            Activity a = getActivity();
            if (a != null) {
                int flags = a.getWindow().getAttributes().flags;
                systemBarVisible = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
                int flagsToClear = 0;
                if (!systemBarVisible) flagsToClear |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                if (flagsToClear != 0)
                    a.getWindow().clearFlags(flagsToClear);
                // setSystemUiVisibility exists only from API level 11 (Honeycomb).
                if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        } else {
            uiEnableOrientation(false);
        }
    }

    @Override
    public void onAction(Widget widget, Widget.WidgetAction action) {
        // Null actions and unnamed actions are ignored; "info" goes to didInfo and any other name
        // goes to doAction with its params.
        if (action != null) {
            if (action.m_Name != null) {
                if (action.m_Name.equals(CardWidgetCommands.INFO))
                    didInfo();
                else {
                    doAction(action.m_Name, action.m_Params);
                }
            }
        }
    }

    /**
     * Hook for the "info" action; does nothing by default.
     */
    protected void didInfo() {
    }

    private void addWidgetsInLayer(BaseView v, double baseWidth, double baseHeight, JSONObject layerData) {
        // The base URL here comes only from the config, not from the content's own
        // "content_base_url".
        JSONArray widgetsData = layerData.optJSONArray("content");

        String baseUrl = null;

        if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null)
            baseUrl = Configs.getInstance().getConfig().getContentBaseUrl();

        // A missing "content" array or a bad entry throws and ends the loop; widgets added before
        // the failure stay in the layer. A null widget from createWidget is skipped.
        try {
            for (int i = 0; i < widgetsData.length(); i++) {
                JSONObject widgetData = widgetsData.getJSONObject(i);
                Widget widget = WidgetHelper.createWidget(getContext(), baseWidth, baseHeight, widgetData, baseUrl, this);

                if (widget != null) {
                    v.addView(widget);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initCardMetaContent(JSONObject baseMetaContent) {
        // Order matters: clear, add local entries, add server entries over them, then push the
        // result to both layers.
        metaDataContent.clear();
        initCardLocalMetaContent();
        try {
            if (baseMetaContent != null) {
                JSONArray names = baseMetaContent.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        String key = (String) names.get(i);
                        Object o = baseMetaContent.get(key);
                        metaDataContent.put(key, o);
                    }
                }
            }
            initCardMetaContentForLayer(portraitLayer);
            initCardMetaContentForLayer(landscapeLayer);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook for subclasses to add entries to metaDataContent before the server meta params are
     * merged.
     */
    protected void initCardLocalMetaContent() {
        return;
    }



    private void initCardMetaContentForLayer(BaseView v) {
        for (int i = 0; i < v.getChildCount(); i++) {
            View prop = v.getChildAt(i);
            if (prop instanceof Widget) {
                ((Widget) prop).applyMetaData(metaDataContent);
            }
        }
    }

    /**
     * Removes only Widget children, so other views in the layers stay, and empties the meta
     * content.
     */
    protected void clearCard() {
        clearWidgetsFromLayer(portraitLayer);
        clearWidgetsFromLayer(landscapeLayer);
        metaDataContent.clear();
    }

    private void clearWidgetsFromLayer(BaseView v) {

        // Widgets are collected first because removing while indexing would shift later children
        // and skip some.
        List<Widget> toRemoove = new ArrayList<>();

        for (int i = 0; i < v.getChildCount(); i++) {
            View prop = v.getChildAt(i);
            if (prop instanceof Widget) {
                toRemoove.add((Widget) prop);
            }
        }
        for (Widget card : toRemoove) {
            v.removeView(card);
        }
    }

    /**
     * Action names that onAction handles itself instead of passing to doAction.
     */
    public class CardWidgetCommands {
        public static final String INFO = "info";
    }
}
