/*
 * Shows one parking lot's map for a chosen direction of approach, with an optional text overlay
 * and a bar of buttons for switching direction. The constructor builds the map control, a
 * translucent white layer, a toggle label, the overlay text box and the nested DirectionsView, and
 * activate then picks the first direction. A selection flows from a button in DirectionsView
 * through setCurrentDirection into updateContent, which reloads the map and sets what the overlay
 * shows. The shared isOverlay flag is flipped by the toggle label and by the translucent layer,
 * and every direction change resets it to false, so a new direction always opens with the overlay
 * hidden.
 */
package com.cynetor.vnexplore.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.ParkingLots;
import com.cynetor.vncore.ui.controls.RadioGroupButtonsView;
import com.cynetor.vncore.ui.controls.ZoomableImageControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;

import org.json.JSONObject;

public class ExploreParkingLotPanel extends ContentPanel {

    /**
     * Gutter in unscaled units. doLayout scales it with Screen.ddpX and Screen.ddpY and uses it to
     * inset the toggle label, the overlay and the directions bar.
     */
    private int gutter = 5;

    private ParkingLots.ParkingLot lot;
    private ZoomableImageControl mapImageControl;
    private TextView overlayButton;
    private LinearLayout overlayView;
    private TextView overlayTextView;
    private View overlayLayerView;
    private ParkingLots.ParkingLotDirection currentDirection;
    /**
     * True while the overlay text and the translucent layer are shown. updateContent reads it to
     * set the visibility of both views together.
     */
    private boolean isOverlay;

    private DirectionsView directionsView;

    public ExploreParkingLotPanel(Context context, ParkingLots.ParkingLot lot) {
        super(context);
        this.lot = lot;

        // get the config values
        final Configs.Config config = Configs.getInstance().getConfig();

        // The header starts with the configured string for this lot. activate later replaces it
        // with the bare lot name when that name is not empty.
        m_HeaderBar = ContentPanel.HeaderBar.create(this, config.getContentString("panel_title_explore_parking_lot", this.lot.getName()));

        mapImageControl = new ZoomableImageControl(context);
        addView(mapImageControl);

        // The layer covers the map area while the overlay is open. A tap on it flips isOverlay
        // back, so tapping anywhere off the text closes the overlay.
        overlayLayerView = Utils.Layer.create(this);
        overlayLayerView.setBackgroundColor(0xffffffff);
        overlayLayerView.setAlpha(0.75f);
        overlayLayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOverlay = !isOverlay;
                updateContent();
            }
        });


        // This class never changes the label's text. The label only serves as the tap target that
        // opens and closes the overlay.
        overlayButton = Utils.Label.create(this, "TEXT", 23, Color.WHITE, Font.Style.Book, Gravity.LEFT, true);
        overlayButton.setPadding(Screen.ddpX(7), Screen.ddpY(7), Screen.ddpX(7), Screen.ddpY(7));
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOverlay = !isOverlay;
                updateContent();
            }
        });
        overlayButton.setBackgroundColor(Color.BLACK);

        overlayView = new LinearLayout(context);
        overlayView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        overlayView.setOrientation(LinearLayout.VERTICAL);
        overlayView.setPadding(Screen.ddpX(3), Screen.ddpY(3), Screen.ddpX(3), Screen.ddpY(3));
        overlayView.setBackgroundColor(Color.BLACK);
        // The 3-unit black padding around the white text label gives the overlay a thin black
        // frame.
        overlayTextView = Utils.Label.create(overlayView, "", 23, Color.BLACK, Font.Style.Book, Gravity.LEFT, true);
        overlayTextView.setBackgroundColor(Color.WHITE);
        addView(overlayView);

        // The bar receives the lot's own directions list, so a button index maps straight to an
        // entry of lot.getDirections().
        directionsView = new DirectionsView(context, this.lot.getDirections());
        addView(directionsView);
    }

    @Override
    public void activate() {
        super.activate();

        // update the title to reflect the lot name
        if (lot.getName() != null && lot.getName().length() > 0) {
            m_HeaderBar.getTitleView().setText(lot.getName());
        }

        // automatically select the first direction
        final ParkingLots.ParkingLotDirection.List directions = this.lot.getDirections();
        // Each activation reselects the first direction, which also closes any open overlay. For a
        // lot with a null or empty list, this method sets no direction and loads no map.
        final ParkingLots.ParkingLotDirection direction = (directions != null && directions.size() > 0) ? directions.get(0) : null;

        // force set the current direction if we have one
        if (direction != null) {
            setCurrentDirection(direction);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    /**
     * The header sits at the top, and the map and the translucent layer fill everything below it.
     * The toggle label sits in the top right corner one gutter in, the overlay runs directly under
     * the label, and the directions bar is pinned one gutter above the bottom edge.
     */
    @Override
    protected void doLayout(int contentWidth, int contentHeight) {

        // header bar
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);

        x = 0;
        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);

        // map fills the entire screen area
        mapImageControl.measure(View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        int mapWidth = mapImageControl.getMeasuredWidth();
        int mapHeight = mapImageControl.getMeasuredHeight();
        mapImageControl.layout(x, y, x + w, y + h);

        // overlay layer
        overlayLayerView.layout(x, y, x + w, y + h);

        // overlay button
        int xx = Screen.ddpX(gutter);
        int yy = Screen.ddpY(gutter);
        overlayButton.measure(0, 0);
        int tW = overlayButton.getMeasuredWidth();
        int tH = overlayButton.getMeasuredHeight();
        // The label is right-aligned. With contentWidth 400, a gutter that scales to 5 pixels and
        // a label 80 wide, the label spans x 315 to 395.
        x = contentWidth - xx - tW;
        y += yy;
        overlayButton.layout(x, y, x + tW, y + tH);

        // From here on, w is the panel width less a gutter on each side, so 400 becomes 390. The
        // overlay and the directions bar are both forced to exactly that width.
        w -= (xx * 2);

        // the overlay spanning the panel width inside the gutters
        overlayView.measure(View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        int oW = overlayView.getMeasuredWidth();
        int oH = overlayView.getMeasuredHeight();
        x = xx;
        // y already includes the header height and the top gutter, so the overlay starts right at
        // the bottom edge of the toggle label.
        y += tH;
        overlayView.layout(x, y, x + oW, y + oH);

        // the directions
        directionsView.measure(View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        int dW = directionsView.getMeasuredWidth();
        int dH = directionsView.getMeasuredHeight();
        x = xx;
        // The bar is anchored from contentHeight, so it is drawn over the lower part of the map.
        y = contentHeight - dH - yy;
        directionsView.layout(x, y, x + dW, y + dH);
    }

    /**
     * Selects the given direction, shows the directions bar only when the direction has a
     * label, and refreshes the map and overlay.
     */
    private void setCurrentDirection(final ParkingLots.ParkingLotDirection direction) {

        this.currentDirection = direction;
        this.isOverlay = false;

        // update the current selection
        directionsView.setSelected(direction);

        // The label passes only if it is non-null, not empty and not exactly one space. A label of
        // " " hides the bar just like a missing one, while "North" shows it.
        final String checkLabel = (direction != null) ? direction.getLabel() : null;
        final String checkLabelValue = (checkLabel != null && !checkLabel.isEmpty()) ? checkLabel : null;
        final String checkAsciiValue = (checkLabelValue != null && !checkLabelValue.contentEquals(" ")) ? checkLabel : null;

        if (checkAsciiValue == null) {
            directionsView.setVisibility(View.GONE);
        } else {
            directionsView.setVisibility(View.VISIBLE);
        }
        updateContent();
    }

    /**
     * Without a current direction, only the two overlay visibilities are applied. The map, the
     * toggle label and the text stay as they were.
     */
    private void updateContent() {

        if (this.currentDirection != null)  {

            final String mapUrl = this.currentDirection.getMapUrl();
            mapImageControl.update(mapUrl);

            // set the overlay image + text based on if the view is visible
            final String overlay = this.currentDirection.getOverlay();
            // This is the same test as for the direction label. A null, empty or single-space
            // overlay hides the toggle label, so the overlay cannot be opened from it, although
            // the text is still set below.
            final String checkOverlayValue = (overlay != null && !overlay.isEmpty()) ? overlay : null;
            final String checkOverlayAsciiValue = (checkOverlayValue != null && !checkOverlayValue.contentEquals(" ")) ? checkOverlayValue : null;

            // if we do not have an overlay, disable the layer
            if (checkOverlayAsciiValue == null) {
                overlayButton.setVisibility(View.GONE);
            } else {
                overlayButton.setVisibility(View.VISIBLE);
            }

            // Each bullet followed by a space gets a line break and a leading space put before it;
            // the backslash in the replacement makes replaceAll insert the newline literally. For
            // example, "• A • B" becomes a line break, " • A ", a line break, then " • B". A null
            // overlay shows as an empty string.
            String updatedOverlay = (overlay != null) ? overlay.replaceAll("\u2022 ","\\\n \u2022 ") : "";
            overlayTextView.setText(updatedOverlay);
        }

        overlayView.setVisibility(this.isOverlay ? View.VISIBLE : View.GONE);
        overlayLayerView.setVisibility(this.isOverlay ? View.VISIBLE : View.GONE);
    }

    /**
     * Bottom bar with a centered caption above a row of radio buttons, one button per direction in
     * list order. It reports each selection back through setCurrentDirection.
     */
    private class DirectionsView extends BaseView {

        private ParkingLots.ParkingLotDirection.List directions;
        private android.widget.TextView directionsView;
        private com.cynetor.vncore.ui.controls.RadioGroupButtonsView buttonsView;

        public DirectionsView(Context context, ParkingLots.ParkingLotDirection.List directions) {
            super(context);

            this.directions = directions;

            directionsView = Utils.Label.create(this, "DIRECTIONS FROM THE", 26, 0xff7f7f7f, Font.Style.Book, Gravity.CENTER);
            directionsView.setPadding(Screen.ddpX(5), Screen.ddpY(5), Screen.ddpX(5), Screen.ddpY(5));
            directionsView.setBackgroundColor(Color.WHITE);

            String[] directionsNames = null;

            if (this.directions != null) {
                directionsNames = new String[this.directions.size()];
                for (int i = 0; i < this.directions.size(); i++) {
                    final ParkingLots.ParkingLotDirection direction = this.directions.get(i);
                    // Labels are uppercased for display only. A null label becomes an empty button
                    // name, so button indexes stay aligned with the directions list.
                    directionsNames[i] = (direction.getLabel() != null) ? direction.getLabel().toUpperCase() : "";
                }
            }

            final int normalTextColor = Color.WHITE;
            final int normalBackColor = Utils.Colors.getColor("#545454");
            final int selectedTextColor = Color.WHITE;
            final int selectedBackColor = Color.BLACK;
            final int textSize = 25;
            buttonsView = new RadioGroupButtonsView(context, directionsNames, buttonsListener, normalTextColor, normalBackColor, selectedTextColor, selectedBackColor, textSize);
            addView(buttonsView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = 0;

            // directions
            directionsView.measure(0, 0);
            contentHeight += directionsView.getMeasuredHeight();

            // buttons
            buttonsView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
            contentHeight += buttonsView.getMeasuredHeight();

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            // labels
            int dW = directionsView.getMeasuredWidth();
            int dH = directionsView.getMeasuredHeight();
            // Centers the caption horizontally from its measured width. A content width of 390 and
            // a caption 200 wide give dX 95.
            int dX = (contentWidth / 2) - (dW / 2);
            int dY = 0;
            directionsView.layout(dX, dY, dX + dW, dY + dH);

            // buttons
            int x = 0;
            int y = dY + dH;
            final int bW = buttonsView.getMeasuredWidth();
            final int bH = buttonsView.getMeasuredHeight();
            buttonsView.layout(x, y, x + bW, y + bH);
        }

        public void setSelected(final ParkingLots.ParkingLotDirection direction) {
            // Selects the button of the first direction whose label equals the given one, ignoring
            // case. With no match the first button is selected, and a null list leaves the buttons
            // unchanged.
            int index = 0;
            if (directions != null) {
                for (int i = 0; i < directions.size(); i++) {
                    final ParkingLots.ParkingLotDirection cDirection = directions.get(i);
                    final String cName = cDirection.getLabel();
                    final String name = direction.getLabel();
                    if (cName.equalsIgnoreCase(name)) {
                        index = i;
                        break;
                    }
                }
                buttonsView.setSelected(index);
            }
        }

        /**
         * Turns the selected button index back into the direction at the same position and makes
         * it current, which also closes the overlay and reloads the map.
         */
        private RadioGroupButtonsView.Listener buttonsListener = new RadioGroupButtonsView.Listener() {

            @Override
            public void onChanged(RadioGroupButtonsView View) {
                final int index = View.getSelected();
                final ParkingLots.ParkingLotDirection direction = (directions != null) ? directions.get(index) : null;
                if (direction == null) {
                    CyneTorLog.e(this, "directions are missing!");
                } else {
                    setCurrentDirection(direction);
                }
            }
        };
    }

    /**
     * userData may be a ParkingLot or a JSONObject holding "lot_uuid". Any other type, or a uuid
     * of no known lot, gives null and no panel. A missing key gives optString's empty string as
     * the uuid.
     */
    public static ExploreParkingLotPanel create(Context context, Object userData) {

        ParkingLots.ParkingLot lot = null;
        if (userData instanceof ParkingLots.ParkingLot) {
            lot = (ParkingLots.ParkingLot)userData;
        }
        if (userData instanceof JSONObject) {
            final JSONObject data = (JSONObject)userData;
            final String lotUuid = data.optString("lot_uuid");
            lot = ParkingLots.getInstance().getParkingLotByUuid(lotUuid);
        }

        return lot != null ? new ExploreParkingLotPanel(context, lot) : null;
    }

}
