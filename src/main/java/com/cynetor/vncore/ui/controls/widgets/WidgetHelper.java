/*
 * Builds UI widgets and list-adapter items from JSON descriptions, choosing the concrete class
 * from the JSON "type" string, and applies JSON styling (text, fonts, colors, gradients, header
 * bars) to existing views. Both factories, createWidget and create, first ask the CoreService held
 * by the Core singleton for an object and use the built-in type mapping only when that service is
 * absent or returns null. The Item subclasses keep a row's JSON, environment url, base size and
 * listener, report a CommonWidgetItem number as their type and build an empty widget for that
 * type. BASE_WIDTH and BASE_HEIGHT are the default reference sizes that the overloads and the
 * header-bar code pass along.
 */
package com.cynetor.vncore.ui.controls.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.vncore.Core;
import com.cynetor.vncore.CoreService;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Designed to be solution to interact with Widgets.<br>
 * Call {@link #createWidget(Context, JSONObject, String, Widget.ActionListener)} to get a Widget from WidgetHelper.<br>
 */
public class WidgetHelper {

    /**
     * Default reference width and height handed to widgets by the overloads without explicit
     * sizes; applyWidgetsHeaderData always uses these two values for its buttons and complex
     * title.
     */
    public final static double BASE_WIDTH = 320;
    public final static double BASE_HEIGHT = 568;

    /**
     * Convenience overload that forwards to the full createWidget with BASE_WIDTH and BASE_HEIGHT.
     */
    public static Widget createWidget(Context context, JSONObject contentData, String envUrl, Widget.ActionListener actionListener) {
        return createWidget(context, BASE_WIDTH, BASE_HEIGHT, contentData, envUrl, actionListener);
    }
    /**
     * Creates widget from json contentData.
     */
    public static Widget createWidget(Context context, final double baseWidth, final double baseHeight, JSONObject contentData, String envUrl, Widget.ActionListener actionListener) {
        // Returns null when contentData is null, has no "type", or names a type not listed below.
        Widget widget = null;
        Core core = Core.getInstance();
        CoreService service = null;
        if (core != null)
            service = core.coreService;
        // A widget supplied by the service is returned as-is, so the setData and update calls at
        // the end of this method are skipped for it.
        if (service != null){
            widget = service.createWidget(context, baseWidth, baseHeight, contentData, envUrl, actionListener);
            if (widget != null) {
                return widget;
            }
        }
        // The type string is matched exactly and case-sensitively, so "Image" yields no widget.
        String widgetType = null;
        if (contentData!=null)
            widgetType = Utils.JSON.optString(contentData, "type", null);
        if (widgetType!=null) {
            if (widgetType.equals("image")) {
                widget = new Widget.ImageWidget(context);
            } else if (widgetType.equals("spacing")) {
                widget = new Widget.SpaceWidget(context);
            } else if (widgetType.equals("play")) {
                widget = new Widget.PlayWidget(context);
            } else if (widgetType.equals("command")) {
                widget = new Widget.CommandWidget(context);
            }else if (widgetType.equals("swiper")){
                widget = new SwiperWidget(context);
            }else if (widgetType.equals("text")){
                widget = new Widget.TextWidget(context);
            }else if (widgetType.equals("layer")){
                widget = new Widget.LayerWidget(context);
            }else if (widgetType.equals("linear-layout")){
                widget = new LinearLayoutWidget(context);
            }else if (widgetType.equals("frame")){
                widget = new FrameWidget(context);
            }else if (widgetType.equals("checklist")){
                widget = new ChecklistWidget(context);
            }else if (widgetType.equals("countdown")){
                widget = new CountdownWidget(context);
            }else if (widgetType.equals("state-image")){
                // Unlike the other types, this one goes through a factory that also receives the
                // JSON, and its result may differ from a plain constructor call.
                widget = StateImageWidget.create(context, contentData);
            }else if (widgetType.equals("scroll-image")){
                widget = new ScrollImageWidget(context);
            } else if (widgetType.equals("command_orders")){
                widget = new CommandOrdersWidget(context);
            }
        }
        // setData must come before update so the widget renders the new JSON, base size and
        // listener; nothing is configured when no type matched.
        if (widget != null) {
            widget.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);
            widget.update();
        }
        // Image widgets receive a second update call after the general one above.
        if (widget instanceof Widget.ImageWidget) {
            ((Widget.ImageWidget) widget).update();
        }
        return widget;
    }

    /**
     * Helper method to process the gradient parameter in json
     *
     * @param parentView - View to add GradientDrawable to
     * @param drawableGradientEx - JSON value of the gradient
     */
    public static void setGradient(View parentView, JSONObject drawableGradientEx)
    {
        // optString yields an empty string for a missing key, so an absent orientation matches
        // neither branch below and no gradient is set.
        String orientation = drawableGradientEx.optString("orientation");
        JSONArray colorGradient = drawableGradientEx.optJSONArray("colors");
        int gradientColor1 = 0, gradientColor2 = 0;

        // With fewer than two colors, both colors stay 0 and a gradient is still applied when the
        // orientation matches; a three-entry array contributes only entries 0 and 1.
        if(colorGradient != null && colorGradient.length() > 1) {
            try {
                // Only the first two colors are taken into account
                gradientColor1 = Utils.Colors.getColor((String) colorGradient.get(0));
                gradientColor2 = Utils.Colors.getColor((String) colorGradient.get(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(orientation.equals("horizontal"))
        {
            Drawables.setHorizontalGradient(parentView, gradientColor1, gradientColor2);
        }
        else if(orientation.equals("vertical"))
        {
            Drawables.setVerticalGradient(parentView, gradientColor1, gradientColor2);
        }
    }

    /**
     * Helper method to set font size and type to TextView
     */
    public static void applyFontData(TextView view, JSONObject fontData){
        // A null fontData changes nothing; otherwise size, family and weight are each optional.
        if (fontData!=null) {
            if (fontData.has("size")) {
                int fontSize = fontData.optInt("size");
                // The compound assignment multiplies by 1.3 and truncates back to int, e.g. size
                // 15 becomes 19 (19.5 truncated) and size 10 becomes 13.
                fontSize *= 1.3;
                Utils.Label.setTextSize(view, fontSize);
            }
            // Family and weight fall back to this default family and to null, and setFontFamily
            // runs even when the JSON only carries a size.
            String fontFamily = "StagSans";
            String fontWeight = null;
            if (fontData.has("family")) {
                fontFamily = fontData.optString("family");
            }
            if (fontData.has("weight")) {
                fontWeight = fontData.optString("weight");
            }
            Utils.Label.setFontFamily(view, fontFamily, fontWeight);
        }
    }

    /**
     * Helper method to process text view parameters in json
     */
    public static void applyTextViewData(TextView view, JSONObject data) {

        // Each of "text", "color" and "font" is applied only when its key is present, so absent
        // keys keep the view's current values.
        if(data == null)
            return;

        if(data.has("text")){
            String title =  data.optString("text");
            view.setText(title);
        }

        if (data.has("color")){
            int titleColor = Utils.Colors.getColor(data.optString("color"));
            view.setTextColor(titleColor);
        }
        if (data.has("font")){
            // A "font" value that is not an object becomes null here and applyFontData then
            // ignores it.
            JSONObject fontData = data.optJSONObject("font");
            applyFontData(view, fontData);
        }
    }

    /**
     * Helper method to process applying data to widgets header bar
     */

    public static void applyWidgetsHeaderData(ContentPanel.WidgetHeaderBar widgetHeaderBar, JSONObject headingData) {
        // Nothing is applied unless both the Configs singleton and its config exist, because the
        // config supplies the base url used for the buttons below.
        if(Configs.getInstance() == null)
            return;

        Configs.Config config = Configs.getInstance().getConfig();
        if (config == null || headingData==null)
            return;

        JSONObject headerData;
        headerData = headingData.optJSONObject("back");
        // A "back" object only sets the header bar's background color through applyBackData.
        if (headerData!=null) {
            applyBackData(widgetHeaderBar, headerData);
        }
        headerData = headingData.optJSONObject("footer");
        if (headerData!=null) {
            String backgroundColor = headerData.optString("color");
            int heightDip = headerData.optInt("height");
            widgetHeaderBar.m_Footer.update(backgroundColor, heightDip);
        }else widgetHeaderBar.m_Footer.setVisibility(View.INVISIBLE);
        headerData = headingData.optJSONObject("title");
        if (headerData!=null)
            applyTextViewData(widgetHeaderBar.m_TitleView, headerData);

        headerData = headingData.optJSONObject("size");
        // An explicit "size" object sets the content height from "h", truncated to int and 0 when
        // missing; without it the height defaults to 70 only if it is still 0, so an earlier
        // height is kept.
        if (headerData!=null) {
            widgetHeaderBar.m_ContentHeight = (int) Utils.JSON.optDouble(headerData, "h", 0);
        }else if (widgetHeaderBar.m_ContentHeight==0)
            widgetHeaderBar.m_ContentHeight = 70;
        // A "footer" key whose value is not an object, when it is the only key, collapses the bar:
        // {"footer": false} hides the footer above and forces the height from 70 to 0.
        if (headingData.has("footer") && headingData.optJSONObject("footer") ==null && headingData.length()==1)
            widgetHeaderBar.m_ContentHeight = 0;


        String baseUrl = config.getContentBaseUrl();
        JSONObject buttonData = headingData.optJSONObject("menu-icon");
        if(buttonData != null) {
            // The menu button gets BASE_WIDTH and BASE_HEIGHT and no action listener.
            widgetHeaderBar.menuButton.setData(buttonData, baseUrl, BASE_WIDTH, BASE_HEIGHT, null);
            widgetHeaderBar.menuButton.update();
        }

        buttonData = headingData.optJSONObject("right");
        if(buttonData != null) {
            // initRightButton runs here for an object value and again further below whenever the
            // "right" key exists; rightInitializedFromConfig is cleared only on this path.
            widgetHeaderBar.initRightButton(buttonData, baseUrl);
            widgetHeaderBar.rightInitializedFromConfig = false;
        }

        buttonData = headingData.optJSONObject("back-icon");
        if(buttonData != null) {
            widgetHeaderBar.backButton.setData(buttonData, baseUrl, BASE_WIDTH, BASE_HEIGHT, null);
            widgetHeaderBar.backButton.update();
        }

        buttonData = headingData.optJSONObject("complex-title");
        if(buttonData != null) {
            // createWidget already calls setData and update for the built-in types; the calls
            // below repeat them with the same arguments after the widget is attached to the bar.
            Widget widget = WidgetHelper.createWidget(widgetHeaderBar.getContext(), BASE_WIDTH, BASE_HEIGHT, buttonData, baseUrl, null);
            if (widget != null) {
                widgetHeaderBar.addView(widget);
                widget.setData(buttonData, baseUrl, BASE_WIDTH, BASE_HEIGHT, null);
                widget.update();
            }
            // initComplexTitle runs even when no widget could be built for the JSON.
            widgetHeaderBar.initComplexTitle(buttonData);
        }
        buttonData = headingData.optJSONObject("title-icon");
        if(buttonData != null){
            widgetHeaderBar.initTitleIcon(buttonData, baseUrl);
        }
        buttonData = headingData.optJSONObject("left");
        if(buttonData != null) {
            widgetHeaderBar.initLeftButton(buttonData, baseUrl);
        }
        buttonData = headingData.optJSONObject("right");
        // The check is on the key, not on the value, so a "right" value that is not an object
        // reaches initRightButton as null.
        if(headingData.has("right")) {
            widgetHeaderBar.initRightButton(buttonData, baseUrl);
        }
        // Like "right", initFooter runs whenever the key exists and receives null when the value
        // is not an object.
        if(headingData.has("footer"))
            widgetHeaderBar.initFooter(headingData.optJSONObject("footer"));
    }

    /**
     * Helper method to set views background color
     */
    public static void applyBackData(View parent, JSONObject data) {
        // Only the "color" key is read; a null data object or a missing key leaves the background
        // unchanged.
        if(data == null)
            return;
        if (data.has("color")) {
            int backColor = Utils.Colors.getColor(data.optString("color"));
            parent.setBackgroundColor(backColor);
        }
    }

    /**
     * Helper method to get a ScaleType object by string.
     * @param scaleType scale type name
     * @return scale type
     */
    public static ImageView.ScaleType getScaleType(String scaleType){

        // Null or unrecognised names fall back to FIT_XY; the match is case-sensitive, so
        // "CENTER_CROP" also yields FIT_XY.
        ImageView.ScaleType scaleTypeObj = ImageView.ScaleType.FIT_XY;
        if(scaleType != null) {
            switch (scaleType) {
                case "center_crop":
                        scaleTypeObj = ImageView.ScaleType.CENTER_CROP;
                    break;
                case "fit_center":
                    scaleTypeObj = ImageView.ScaleType.FIT_CENTER;
                    break;
                case "center_inside":
                    scaleTypeObj = ImageView.ScaleType.CENTER_INSIDE;
                    break;
                case "fit_xy":
                    scaleTypeObj = ImageView.ScaleType.FIT_XY;
                    break;
                case "fit_start":
                    scaleTypeObj = ImageView.ScaleType.FIT_START;
                    break;
                case "fit_end":
                    scaleTypeObj = ImageView.ScaleType.FIT_END;
                    break;
                case "matrix":
                    scaleTypeObj = ImageView.ScaleType.MATRIX;
                    break;
                case "center":
                    scaleTypeObj = ImageView.ScaleType.CENTER;
                    break;
            }
        }
        return scaleTypeObj;
    }

    /**
     * Helper method to place the widget on the action's view
     *
     * @param widget The widget to fit to action
     * @param action The action
     */
    public static void fitWidgetToAction(Widget widget, Widget.WidgetAction action){
        // A null action or an action without a clickable area view leaves the widget where it is.
        if (action != null){
            View clickableAreaView = action.getClickableAreaView();
            if (clickableAreaView != null) {
                // Passing 0 for both measure specs is MeasureSpec UNSPECIFIED, so the widget
                // reports its preferred size before it is centered.
                widget.measure(0, 0);
                int indicatorWidgetH = widget.getMeasuredHeight();
                int indicatorWidgetW = widget.getMeasuredWidth();
                // Centers the widget over the area with integer division: left 100, right 200 and
                // widget width 40 give 100 + 50 - 20 = 130, so it spans 130 to 170.
                int actionX = clickableAreaView.getLeft() + (clickableAreaView.getRight() - clickableAreaView.getLeft()) / 2 - indicatorWidgetW / 2;
                // Same centering vertically from the bottom edge: top 10, bottom 50 and height 20
                // give 50 - 20 - 10 = 20, so it spans 20 to 40.
                int actionY =  clickableAreaView.getBottom() - (clickableAreaView.getBottom() - clickableAreaView.getTop()) / 2 - indicatorWidgetH / 2;
                // Uses the clickable area's position within its own parent as the widget's layout
                // bounds in its parent.
                widget.layout(actionX, actionY, actionX + indicatorWidgetW, actionY + indicatorWidgetH);
            }
        }
    }


    /**
     * Convenience overload that forwards to the full create with BASE_WIDTH and BASE_HEIGHT.
     */
    public static ListViewAdapter.BaseDataType create(JSONObject data, final String envUrl, Widget.ActionListener actionListener){
        return create(BASE_WIDTH, BASE_HEIGHT, data, envUrl, actionListener);
    }

    /**
     * Builds the list-adapter counterpart of createWidget: the service is asked first and its
     * non-null result is returned, otherwise the "type" string selects an Item subclass.
     */
    public static ListViewAdapter.BaseDataType create(final double baseWidth, final double baseHeight, JSONObject data, final String envUrl, Widget.ActionListener actionListener){
        ListViewAdapter.BaseDataType baseDataType = null;
        Core core = Core.getInstance();
        CoreService service = null;
        if (core!=null)
            service = core.coreService;
        if (service!=null){
            baseDataType = service.create(baseWidth, baseHeight, data, envUrl, actionListener);
            if (baseDataType!=null) {
                return baseDataType;
            }
        }
        String type = null;
        if(data != null)
            type = Utils.JSON.optString(data, "type", null);
        // This mapping has no "countdown" or "command_orders" entries, so those types, like
        // unknown, missing or null data, yield null here.
        if(type != null) {
            if (type.equals("image")) {
                baseDataType = new ImageItem(data, envUrl, baseWidth, baseHeight, actionListener);
            } else if (type.equals("spacing")) {
                baseDataType = new SpaceItem(data, envUrl, baseWidth, baseHeight, actionListener);
            } else if (type.equals("play")) {
                baseDataType = new PlayItem(data, envUrl, baseWidth, baseHeight, actionListener);
            } else if (type.equals("command")) {
                baseDataType = new CommandItem(data, envUrl, baseWidth, baseHeight, actionListener);
            }else if (type.equals("swiper")){
                baseDataType = new SwiperItem(data, envUrl, baseWidth, baseHeight, actionListener);
            }else if (type.equals("text")){
                baseDataType = new TextItem(data, envUrl, baseWidth, baseHeight, actionListener);
            }else if (type.equals("layer")){
                baseDataType = new LayerItem(data, envUrl, baseWidth, baseHeight, actionListener);
            }else if (type.equals("linear-layout")){
                baseDataType = new LinearLayoutItem(data, envUrl, baseWidth, baseHeight, actionListener);
            }else if (type.equals("frame")){
                baseDataType = new FrameItem(data, envUrl, baseWidth, baseHeight, actionListener);
            }else if (type.equals("checklist")){
                baseDataType = new ChecklistItem(data, envUrl, baseWidth, baseHeight, actionListener);
            }else if (type.equals("state-image")){
                baseDataType = new StateImageItem(data, envUrl, baseWidth, baseHeight, actionListener);
            }else if (type.equals("scroll-image")){
                baseDataType = new ScrollImageItem(data, envUrl, baseWidth, baseHeight, actionListener);
            }
        }
        return baseDataType;
    }

    /**
     * Numbers 1 to 12 that the Item subclasses return from getType, one per built-in item kind.
     */
    public enum CommonWidgetItem{
        SPACE(1),
        IMAGE(2),
        PLAY(3),
        COMMAND(4),
        SWIPER(5),
        TEXT(6),
        LAYER(7),
        LINEAR_LAYOUT(8),
        FRAME(9),
        CHECKLIST(10),
        STATE_IMAGE(11),
        SCROLL_IMAGE(12);

        private final int number;

        CommonWidgetItem(int number){
            this.number = number;
        }

        public int getNumber(){
            return number;
        }

        /**
         * Returns the constant count plus one, 13, so the highest number 12 stays below the
         * returned count.
         */
        public static int getCount(){
            return (WidgetHelper.CommonWidgetItem.values()).length+1;
        }
    }

    /**
     * Base for all list items: keeps the JSON, environment url, reference size and listener
     * exactly as passed, in public mutable fields.
     */
    public static abstract class Item extends ListViewAdapter.BaseDataType{
        public JSONObject data;
        public String envUrl;
        public Widget.ActionListener listener;
        public double baseWidth;
        public double baseHeight;

        public Item(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            this.data = data;
            this.envUrl = envUrl;
            this.baseWidth = baseWidth;
            this.baseHeight = baseHeight;
            this.listener = listener;
        }
    }

    public static class ImageItem extends Item{

        public ImageItem(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        /**
         * Returns the "url" value, or null when it is missing.
         */
        public String getImageUrl(){
            String url = Utils.JSON.optString(data, "url", null);
            // Requiring more than 4 characters keeps substring(0, 5) in range; shorter values are
            // returned unchanged without the prefix.
            if ((url != null) && (url.length() > 4)) {
                // Relative urls are resolved against the environment url
                if (url.substring(0, 5).compareToIgnoreCase("http:") != 0
                        && !url.regionMatches(true, 0, "https:", 0, 6)) {
                    // Plain concatenation with no separator added: envUrl "base/" and url
                    // "img/a.png" give "base/img/a.png".
                    url = envUrl + url;
                }
            }
            return url;
        }

        /**
         * Returns a new, unconfigured widget; the click listener argument is not used and the
         * stored data is not applied here, a pattern every Item subclass below follows.
         */
        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new Widget.ImageWidget(context);
        }

        @Override
        public int getType() {
            return WidgetHelper.CommonWidgetItem.IMAGE.getNumber();
        }
    }

    public static class SpaceItem extends Item{

        public SpaceItem(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new Widget.SpaceWidget(context);
        }

        @Override
        public int getType() {
            return WidgetHelper.CommonWidgetItem.SPACE.getNumber();
        }
    }

    /**
     * Inherits getImageUrl from ImageItem, so its "url" is resolved against envUrl the same way.
     */
    public static class PlayItem extends ImageItem{
        /**
         * Starts true and is not read anywhere in this class.
         */
        public boolean m_CanPlay = true;
        public PlayItem(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new Widget.PlayWidget(context);
        }

        @Override
        public int getType() {
            return WidgetHelper.CommonWidgetItem.PLAY.getNumber();
        }
    }

    public static class CommandItem extends Item{

        public CommandItem(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new Widget.CommandWidget(context);
        }

        @Override
        public int getType() {
            return WidgetHelper.CommonWidgetItem.COMMAND.getNumber();
        }
    }

    public static class SwiperItem extends Item{

        public SwiperItem(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new SwiperWidget(context);
        }

        @Override
        public int getType() {
            return WidgetHelper.CommonWidgetItem.SWIPER.getNumber();
        }
    }

    public static class TextItem extends Item{

        public TextItem(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new Widget.TextWidget(context);
        }

        @Override
        public int getType() {
            return WidgetHelper.CommonWidgetItem.TEXT.getNumber();
        }
    }

    public static class LayerItem extends Item{

        public LayerItem(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new Widget.LayerWidget(context);
        }

        @Override
        public int getType() {
            return WidgetHelper.CommonWidgetItem.LAYER.getNumber();
        }
    }

    public static class LinearLayoutItem extends Item{

        public LinearLayoutItem(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new LinearLayoutWidget(context);
        }

        @Override
        public int getType() {
            return WidgetHelper.CommonWidgetItem.LINEAR_LAYOUT.getNumber();
        }
    }

    public static class FrameItem extends Item{

        public FrameItem(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            // Builds a LinearLayoutWidget while reporting the FRAME type number below.
            return new LinearLayoutWidget(context);
        }

        @Override
        public int getType() {
            return WidgetHelper.CommonWidgetItem.FRAME.getNumber();
        }
    }

    public static class ChecklistItem extends Item{

        public ChecklistItem(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            // Builds a LinearLayoutWidget while reporting the CHECKLIST type number below.
            return new LinearLayoutWidget(context);
        }

        @Override
        public int getType() {
            return WidgetHelper.CommonWidgetItem.CHECKLIST.getNumber();
        }
    }

    public static class StateImageItem extends Item{

        public StateImageItem(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            // Builds a LinearLayoutWidget while reporting the STATE_IMAGE type number below.
            return new LinearLayoutWidget(context);
        }

        @Override
        public int getType() {
            return WidgetHelper.CommonWidgetItem.STATE_IMAGE.getNumber();
        }
    }

    public static class ScrollImageItem extends Item{

        public ScrollImageItem(JSONObject data, final String envUrl, final double baseWidth, final double baseHeight, Widget.ActionListener listener){
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            // The scroll-image item is one of the few that builds the same widget class
            // createWidget uses for its type.
            return new ScrollImageWidget(context);
        }

        @Override
        public int getType() {
            return WidgetHelper.CommonWidgetItem.SCROLL_IMAGE.getNumber();
        }
    }
}
