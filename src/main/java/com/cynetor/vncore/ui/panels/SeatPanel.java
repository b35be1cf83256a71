/*
 * Lets the user set a stadium seat by typing a section and choosing a row and seat, then saves it
 * to the Stadium instance against the next game event. On activation the panel fetches the venue's
 * section list. Once it arrives, the panel seeds a starting seat from the stored stadium seat, a
 * valid next-event ticket or an empty seat, and writes that seat's section into the picker. Each
 * section edit is checked against the section list, and a known section triggers a request for its
 * rows and seats, which fills two number pickers and enables Save. The panel and its inner
 * SeatPicker share m_Seat and m_Sections, and both request types turn failures into null
 * responses.
 */
package com.cynetor.vncore.ui.panels;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cynetor.vncore.R;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Sections;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel moves through three states in updateContent. With no sections, the content is hidden,
 * a spinner is shown and the list is requested. With sections but no seat, initSeat picks one.
 * With both present, the content is shown. Save and Cancel hand control to the Listener when one
 * is set, and otherwise close the panel directly.
 */
public class SeatPanel extends ContentPanel {

    /**
     * Callbacks for the panel's outcome. By default onSave and onCancel both fall through to
     * onComplete, which pops this panel. A subclass that overrides only onComplete therefore
     * changes the end of every path, while one that overrides onSave alone must pop the panel
     * itself if the panel should close.
     */
    public static class Listener {
        protected void onSave(SeatPanel seatPanel) {
            onComplete(seatPanel);
        }

        protected void onCancel(SeatPanel seatPanel) {
            onComplete(seatPanel);
        }

        /**
         * Empty by default, so a Skip button leaves the panel open unless a subclass overrides
         * this. With no listener set, the skip click does nothing at all.
         */
        protected void onSkip(SeatPanel seatPanel) {

        }

        /**
         * Also called directly from onBackPressed, so the system back key skips onCancel and comes
         * straight here.
         */
        protected void onComplete(SeatPanel seatPanel) {
            seatPanel.popContentPanel();
        }
    }

    /**
     * Display texts and flags for one use of the panel. useStadiumSeat gates both reading the
     * starting seat from Stadium in initSeat and writing the saved seat back on Save.
     * useNextEventTicket lets initSeat fall back to a valid ticket for the next game event. reason
     * is sent with the saved seat, and "unknown" is sent instead when it is null or empty.
     */
    public static class SeatPanelData {
        protected String heading;
        protected String title;
        protected String subTitle;
        protected String sectionTitle;
        protected String saveButtonTitle;
        protected String reason;
        protected boolean useStadiumSeat = true;
        protected boolean useNextEventTicket = true;
        protected boolean hasSkipButton = false;

        public SeatPanelData(String heading, String title, String subTitle, String sectionTitle, String saveButtonTitle, boolean useStadiumSeat, boolean useNextEventTicket, String reason) {
            this.heading = heading;
            this.title = title;
            this.subTitle = subTitle;
            this.sectionTitle = sectionTitle;
            this.saveButtonTitle = saveButtonTitle;
            this.useStadiumSeat = useStadiumSeat;
            this.useNextEventTicket = useNextEventTicket;
            this.reason = reason;
        }

        /**
         * Same as the eight-argument form, which leaves hasSkipButton false; only this form can
         * add the Skip button.
         */
        public SeatPanelData(String heading, String title, String subTitle, String sectionTitle, String saveButtonTitle, boolean useStadiumSeat, boolean useNextEventTicket, String reason, boolean hasSkipButton) {
            this(heading, title, subTitle, sectionTitle, saveButtonTitle, useStadiumSeat, useNextEventTicket, reason);
            this.hasSkipButton = hasSkipButton;
        }
    }

    private SeatPanelData data;
    protected TextView m_TitleText = null;
    protected TextView m_SectionErrorText = null;
    protected LinearLayout m_ContentLayoutView = null;
    protected ScrollView m_ContentScrollView = null;
    protected ProgressBar m_ProgressBar;
    protected TextView m_ProgressStatusText = null;

    protected ButtonControl m_SaveButtonView;
    /**
     * The seat being edited. It stays null until initSeat runs after sections load; SeatPicker
     * reads its row and seat to preselect picker entries, and Save replaces or keeps it before
     * writing it out.
     */
    protected Seat m_Seat = null;
    /**
     * Section list for the venue, null until the sections request succeeds. While it is null,
     * section edits are not validated and no section data is requested.
     */
    protected Sections m_Sections = null;

    /**
     * Inside SeatPicker the name seatPicker refers to that class's own seat NumberPicker, which
     * shadows this field; only the outer panel code reaches the SeatPicker through this field.
     */
    private SeatPicker seatPicker;
    /**
     * Non-null only while a sections request is in flight, which keeps loadSections from queueing
     * a second one; it is cleared on delivery and on deactivate.
     */
    protected com.android.volley.Request<?> m_SectionsRequest = null;
    protected Listener m_Listener = null;
    protected String m_Reason;

    protected OnClickListener m_SaveClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker's seat replaces m_Seat only when the pickers have a row and seat loaded.
            // Otherwise the earlier seat is kept while its section is the typed one, else a seat
            // of the typed section alone replaces it, which covers sections that have no rows.
            Seat pickerSeat = seatPicker.getSeat();
            if(pickerSeat != null) {
                m_Seat = pickerSeat;
            } else if (!seatPicker.getSection().equals(m_Seat.getSection())) {
                m_Seat = new Seat();
                m_Seat.setSection(seatPicker.getSection());
                m_Seat.setLevel(m_Sections.getSectionLevel(m_Seat.getSection()));
            }

            // Example: a seat with a section and row but no seat number fails unless the loaded
            // section has no rows at all, in which case a section alone is enough.
            if (isSeatLocationComplete()) {
                // With no GameEvents instance or no next event, the seat is saved against an empty
                // event UUID rather than being refused.
                String event_uuid = "";
                if (GameEvents.getInstance() != null) {
                    GameEvents.GameEvent ge = GameEvents.getInstance().getNextEvent();
                    if (ge != null) {
                        event_uuid = ge.getEventUUID();
                    }
                }
                String reason_name = "unknown";
                if (m_Reason != null && m_Reason.length() > 0) {
                    reason_name = m_Reason;
                }

                // Save still completes and notifies the listener when useStadiumSeat is false or
                // Stadium is absent. Only the write to Stadium is skipped, and the caller can read
                // the result through getSeat.
                if (Stadium.getInstance() != null && data.useStadiumSeat) {
                    Stadium.getInstance().setSeat(m_Seat, event_uuid, reason_name);
                }

                // onSave runs after the Stadium write has been made; without a listener the panel
                // closes itself.
                if (m_Listener != null) {
                    m_Listener.onSave(SeatPanel.this);
                } else {
                    closePanel();
                }
            }
        }
    };

    /**
     * With a listener the key is always consumed and routed to onComplete, not onCancel, unlike
     * the header back button, which uses CancelListener.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;
        if (m_Listener != null) {
            m_Listener.onComplete(this);
            result = true;
        } else {
            result = super.onBackPressed();
        }

        return result;
    }

    /**
     * Wired to the header bar's back button in the constructor; it routes to onCancel when a
     * listener is set, and otherwise closes the panel.
     */
    public class CancelListener implements View.OnClickListener {
        protected CancelListener() {
            super();
        }

        @Override
        public void onClick(View v) {
            if (m_Listener != null) {
                m_Listener.onCancel(SeatPanel.this);
            } else {
                closePanel();
            }
        }
    }

    /**
     * Requires m_Seat to be non-null, which holds once initSeat has run. A complete location has a
     * section plus either both row and seat, or a section whose loaded row map is empty. For
     * example, a section with row A, a null seat and three loaded rows gives false, so the Save
     * tap ends without saving or closing.
     */
    protected boolean isSeatLocationComplete() {
        return (m_Seat.getSection() != null &&
                ((m_Seat.getRow() != null && m_Seat.getSeat() != null) || seatPicker.isSeatLocationSectionOnly()));
    }

    protected OnClickListener skipClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_Listener != null) {
                m_Listener.onSkip(SeatPanel.this);
            }
        }
    };

    /**
     * Builds the view tree below the header. A vertical layout inside a scroll view holds, from
     * top to bottom: the title, a hidden section error label, the SeatPicker, Save, an optional
     * Skip and bottom spacing. Nothing is loaded here; data requests start in activate.
     */
    public SeatPanel(Context context, SeatPanelData data) {
        super(context);
        this.data = data;
        m_Reason = this.data.reason;

        // Label
        m_ProgressStatusText = Utils.Label.create(getContext(), "", 18, 0xFF191919, Font.Style.Book, Gravity.CENTER, true);


        setBackgroundColor(m_BackgroundColor);

        // Header
        m_HeaderBar = ContentPanel.HeaderBar.create(this, data.heading);
        ((WidgetHeaderBar)m_HeaderBar).backBtnListener = new CancelListener();

        m_ContentScrollView = new ScrollView(getContext());

        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 5));
        m_TitleText = Utils.Label.create(m_ContentLayoutView, Html.fromHtml(data.title), 20, 0xFF191919, Font.Style.Book, true);
        m_TitleText.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 5));
        m_SectionErrorText = Utils.Label.create(m_ContentLayoutView, "Not a valid section or suite.", 18, Color.RED, Font.Style.Regular);
        m_SectionErrorText.setVisibility(View.GONE);

        LinearLayout saveLayoutView = new LinearLayout(getContext());
        saveLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        saveLayoutView.setOrientation(LinearLayout.VERTICAL);
        saveLayoutView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
        m_SaveButtonView = new ButtonControl(getContext(), data.saveButtonTitle, m_SaveClickListener);
        // Save starts disabled, and only a successful section-data load in SeatPicker enables it.
        // Every section edit disables it again until the new load finishes.
        m_SaveButtonView.setButtonEnabled(false);
        saveLayoutView.addView(m_SaveButtonView);

        // Added after the title so the section field sits above Save. Its constructor reads
        // nothing from m_Sections, so it can be built before sections load.
        seatPicker = new SeatPicker(context, data.sectionTitle);
        m_ContentLayoutView.addView(seatPicker);

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 5));
        m_ContentLayoutView.addView(saveLayoutView);

        if(this.data.hasSkipButton) {
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 5));
            LinearLayout skipLayoutView = new LinearLayout(getContext());
            skipLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            skipLayoutView.setOrientation(LinearLayout.VERTICAL);
            skipLayoutView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
            ButtonControl skipButtonView = new ButtonControl(getContext(), "Skip", skipClickListener);
            skipLayoutView.addView(skipButtonView);
            m_ContentLayoutView.addView(skipLayoutView);
        }

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));

        // Touching the content area hides the soft keyboard. Returning false leaves the touch
        // unconsumed, so the layout's normal touch handling still runs.
        m_ContentLayoutView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!(view instanceof EditText)) {
                    Utils.Keyboard.hide(view);
                }
                return false;
            }
        });
    }

    /**
     * Convenience form that attaches the listener right after the views are built.
     */
    public SeatPanel(Context context, SeatPanelData data, Listener listener) {
        this(context, data);
        setListener(listener);
    }

    // Content Panel Overrides
    @Override
    public void activate() {
        super.activate();

        // Runs on every activation. A panel reactivated after a failed or cancelled sections load
        // retries the load, while one with sections and seat already set just shows its content.
        updateContent();
    }

    /**
     * Each branch moves one step. Requesting sections leads to didLoadSections, which calls back
     * here. initSeat also calls back here, and that call reaches the last branch because m_Seat is
     * then always set.
     */
    private void updateContent() {
        if (m_Sections == null) {
            m_ContentLayoutView.setVisibility(View.GONE);
            showProgress(true);
            setProgressText(getLoadingSectionsMessage());
            loadSections();
        } else if (m_Seat == null) {
            initSeat();
        } else {
            m_ContentLayoutView.setVisibility(View.VISIBLE);
            showProgress(false);
        }
    }

    /**
     * Falls back to the built-in English text only when no config is loaded; a loaded config
     * supplies the panel_seat_text_loading_sections content string instead.
     */
    private String getLoadingSectionsMessage() {
        String loadingMessage = "Loading Stadium Sections";
        if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null) {
            loadingMessage = Configs.getInstance().getConfig().getContentString("panel_seat_text_loading_sections", "");
        }

        return loadingMessage;
    }

    /**
     * Adds or removes the spinner and status label together, keyed on m_ProgressBar, so repeated
     * calls with the same flag do nothing. The status label is added only when it has no parent,
     * since adding a view that already has one throws. doLayout then positions both.
     */
    private void showProgress(boolean show) {
        if (show && m_ProgressBar == null) {
            m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
            addView(m_ProgressBar);
            if (m_ProgressStatusText != null && m_ProgressStatusText.getParent() == null) {
                addView(m_ProgressStatusText);
            }
            doLayout();
        } else if (!show && m_ProgressBar != null) {
            removeView(m_ProgressBar);
            m_ProgressBar = null;
            if (m_ProgressStatusText != null) {
                removeView(m_ProgressStatusText);
            }
            doLayout();
        }
    }

    private void setProgressText(String text) {
        if (m_ProgressStatusText != null) {
            m_ProgressStatusText.setText(text);
        }
    }

    /**
     * Returns at once if a sections request is already pending. The URL uses the v2 endpoint
     * filtered by venue when the environment has a venue UUID, and otherwise the plain sections
     * endpoint.
     */
    private void loadSections() {
        if (m_SectionsRequest == null) {
            Environments.Environment env = Environments.getInstance().getEnvironment();
            String stadiumHost = null;
            if (env != null) {
                stadiumHost = env.getStadiumHost();
            }
            String venueUuid = env != null ? env.getVenueUuid() : null;
            String url;
            if (venueUuid != null) {
                // The host is joined with no separator, so it must end in a slash: a host h ending
                // in a slash and a venue v give h followed by v2/sections.json?venue_uuid=v.
                url = String.format("%sv2/sections.json?venue_uuid=%s", stadiumHost, venueUuid);
            } else {
                url = String.format("%ssections.json", stadiumHost);
            }

            m_SectionsRequest = new SectionsRequest(url, new Response.Listener<Sections>() {
                @Override
                public void onResponse(Sections response) {
                    didLoadSections(response);
                }
            });
            Requests.getInstance().getQueue().add(m_SectionsRequest);
        }
    }

    /**
     * A failed load arrives here as null, because SectionsRequest.deliverError delivers null, so
     * m_Sections stays null and the next activation starts another request.
     */
    private void didLoadSections(Sections sections) {
        m_SectionsRequest = null;
        m_Sections = sections;

        if (sections == null) {
            setProgressText("Unable to load stadium sections");
            return;
        }

        // With sections now present and no seat yet, this call reaches initSeat.
        updateContent();
    }

    /**
     * Picks the starting seat in priority order. First comes the Stadium seat if useStadiumSeat
     * allows it, then the seat on the first valid game ticket for the next event that has one,
     * then an empty Seat. The seat's section is then pushed into the picker, which validates it
     * and may start the row and seat request.
     */
    private void initSeat() {

        if(m_Seat == null && Stadium.getInstance() != null && Stadium.getInstance().getSeat() != null && data.useStadiumSeat) {
            m_Seat = new Seat(Stadium.getInstance().getSeat());
        }

        if(m_Seat == null && data.useNextEventTicket) {
            GameEvents.GameEvent gameEvent = null;
            if (GameEvents.getInstance() != null) {
                gameEvent = GameEvents.getInstance().getNextEvent();
            }

            Tickets.List ticketsList = null;
            if (Tickets.getInstance() != null && gameEvent != null) {
                ticketsList = Tickets.getInstance().getTicketsList(Tickets.Ticket.Type.Game, gameEvent, Tickets.Ticket.TicketState.VALID, true);
            }

            if (ticketsList != null) {
                // Only the first ticket that carries a seat is used; the loop breaks after it.
                for (Tickets.Ticket ticket : ticketsList) {
                    if(ticket.getSeat() != null) {
                        m_Seat = new Seat(ticket.getSeat());
                        // Ticket seats get their level from the section list here; a stadium seat
                        // keeps whatever level it was stored with.
                        if(m_Sections != null && m_Seat.getSection() != null) {
                            String sectionLevel = m_Sections.getSectionLevel(m_Seat.getSection());
                            m_Seat.setLevel(sectionLevel);
                        }

                        break;
                    }
                }
            }
        }

        // Guarantees m_Seat is non-null from here on, which isSeatLocationComplete, the Save
        // handler and the pickers rely on.
        if(m_Seat == null) {
            m_Seat = new Seat();
        }

        String section = m_Seat.getSection();
        // setText fires the text watcher, which validates and requests section data, and
        // setSectionText then validates once more. The second request cancels the first, so only
        // one load survives.
        seatPicker.setSectionText(section);

        // Second pass through updateContent, now with m_Seat set, which shows the content and
        // hides the spinner.
        updateContent();
    }

    @Override
    public void deactivate() {
        // Cancels only the sections request and clears the field so the next activate can issue a
        // new one. Volley delivers nothing for a cancelled request, so didLoadSections does not
        // run for it.
        super.deactivate();

        if (m_SectionsRequest != null) {
            m_SectionsRequest.cancel();
            m_SectionsRequest = null;
        }
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // Header
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x,y,x+w,y+headerBarHeight);
        y += headerBarHeight;
        // Clamped at zero, so a header taller than the panel gives an empty content area instead
        // of a negative height.
        h = Math.max(h-headerBarHeight, 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);

        // Exact width with unspecified height lets the content grow as tall as it needs, so the
        // scroll view can scroll it.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());

        // Center the progress bar and status text
        if (m_ProgressBar != null) {
            // Progress bar
            m_ProgressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int pW = m_ProgressBar.getMeasuredWidth();
            int pH = m_ProgressBar.getMeasuredHeight();
            // Example: w 1080, h 1600, pW 100, pH 100 and a header of 150 give pX 490 and pY 150 +
            // 750 = 900.
            int pX = x + (w-pW)/2;
            int pY = y + (h-pH)/2;
            m_ProgressBar.layout(pX,pY,pX+pW,pY+pH);

            // Status text
            m_ProgressStatusText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int tW = m_ProgressStatusText.getMeasuredWidth();
            int tH = m_ProgressStatusText.getMeasuredHeight();
            int tX = (w-tW)/2;
            // The label sits above the spinner with a scaled five-unit gap. Its x is centred on w
            // without adding x, which is zero here.
            int tY = pY - tH - Screen.ddpY(5);
            m_ProgressStatusText.layout(tX, tY, tX+tW, tY+tH);

        }
    }

    // Properties
    public Seat getSeat() {
        return m_Seat;
    }

    public Listener getListener() {
        return m_Listener;
    }

    public void setListener(Listener listener) {
        m_Listener = listener;
    }

    // Data Classes

    public static class SectionsRequest extends OAuthJsonRequest<Sections> {
        /**
         * Authenticated GET through the user's auth provider. No error listener is passed, because
         * errors are turned into null responses below.
         */
        public SectionsRequest(String url, Response.Listener<Sections> listener) {
            super(Method.GET, url, null, User.getInstance().getUserAuthProvider(), listener, null);
        }

        /**
         * Parse failures from parseNetworkResponse also end here. The listener therefore receives
         * null for any network, HTTP or JSON failure, and didLoadSections shows the failure text.
         */
        @Override
        public void deliverError(VolleyError error) {
            // Ignore errors deliver empty response to stop listeners from waiting
            deliverResponse(null);
        }

        @Override
        protected Response<Sections> parseNetworkResponse(NetworkResponse response) {
            Response<Sections> volleyResponse = null;
            try {
                // The body must be a top-level JSON array. Encoding and JSON failures become
                // ParseErrors, which Volley routes to deliverError.
                Sections sections = Sections.fromJSON(parseResponseJsonArray(response));
                volleyResponse = Response.success(sections, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                volleyResponse = Response.error(new ParseError(e));
            } catch (JSONException je) {
                volleyResponse = Response.error(new ParseError(je));
            }
            return volleyResponse;
        }
    }

    /**
     * Seats of one row keyed by seat label, kept in the order the JSON lists them. fromJSON
     * returns null for a null array, which RowsDataMap uses to skip rows without seats.
     */
    public static class SeatMap extends LinkedHashMap<String, Seat> {
        private static final long serialVersionUID = 1L;

        public static SeatMap fromJSON(JSONArray list) {
            return (list != null) ? new SeatMap(list) : null;
        }

        public SeatMap(JSONArray list) {
            if (list != null) {
                for (int iSeat = 0; iSeat < list.length(); iSeat++) {
                    Seat data = new Seat(list.optJSONObject(iSeat));
                    String seat = data.getSeat();
                    // Entries with a missing or empty seat label are dropped. A repeated label
                    // replaces the earlier Seat but keeps the first position, as LinkedHashMap
                    // does on re-insertion.
                    if (seat != null && seat.length() > 0) {
                        put(seat, data);
                    }
                }
            }
        }
    }

    /**
     * Rows of one section keyed by row label, each mapping to its SeatMap in JSON order; the row
     * picker shows rows in this order.
     */
    public static class RowsDataMap extends LinkedHashMap<String, SeatMap> {
        private static final long serialVersionUID = 1L;

        public static RowsDataMap fromJSON(JSONArray list) {
            return (list != null) ? new RowsDataMap(list) : null;
        }

        public RowsDataMap() {
        }

        public RowsDataMap(JSONArray list) {
            load(list);
        }

        /**
         * Expects an array of objects, each with a row label and a seats array. Non-object entries
         * and rows without a seats array are skipped, and a repeated row label replaces the
         * earlier one.
         */
        public void load(JSONArray list) {
            SeatMap seatMap;
            for (int index = 0; index < list.length(); index++) {
                JSONObject rowEntry = list.optJSONObject(index);
                if (rowEntry != null) {
                    // optString returns an empty string rather than null when the key is missing,
                    // so the null check below never rejects an entry that has no row label.
                    String row = rowEntry.optString("row");
                    seatMap = SeatMap.fromJSON(rowEntry.optJSONArray("seats"));
                    if (row != null && seatMap != null) {
                        this.put(row, seatMap);
                    }
                }
            }
        }

        /**
         * Fetches one section's rows and seats, with the same null-on-error contract as
         * SectionsRequest.
         */
        public static class Request extends OAuthJsonRequest<RowsDataMap> {
            public Request(String url, Response.Listener<RowsDataMap> listener) {
                super(Method.GET, url, null, User.getInstance().getUserAuthProvider(), listener, null);
            }

            @Override
            public void deliverError(VolleyError error) {
                // Ignore errors deliver empty response to stop listeners from waiting
                deliverResponse(null);
            }

            @Override
            protected Response<RowsDataMap> parseNetworkResponse(NetworkResponse response) {
                Response<RowsDataMap> volleyResponse = null;
                try {
                    // Volley already routes non-2xx statuses to errors, so this check catches
                    // other 2xx codes such as 204. All of them reach the listener as null.
                    if (response.statusCode == 200) {
                        RowsDataMap rowsDataMap = RowsDataMap.fromJSON(parseResponseJsonArray(response));
                        volleyResponse = Response.success(rowsDataMap, HttpHeaderParser.parseCacheHeaders(response));
                    } else {
                        volleyResponse = Response.error(new ParseError(response));
                    }

                } catch (UnsupportedEncodingException e) {
                    volleyResponse = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    volleyResponse = Response.error(new ParseError(je));
                }
                return volleyResponse;
            }
        }
    }

    /**
     * Label holder shared by row and seat items; the comparator below tells the subclasses apart.
     */
    private static class DataItem {
        public String title;

        public DataItem(String title) {
            this.title = title;
        }
    }

    private static class RowItem extends DataItem {
        public String row;

        public RowItem(String title, String row) {
            super(title);
            this.row = row;
        }
    }

    /**
     * Holds the Seat taken from the loaded SeatMap itself, so changes made through it change the
     * map entry.
     */
    private static class SeatItem extends DataItem {
        public Seat seat;

        public SeatItem(String title, Seat seatData) {
            super(title);
            this.seat = seatData;
        }
    }

    /**
     * A section field plus row and seat NumberPickers. Section text goes through
     * isValidSectionOrSuite and loadSectionData to didLoadSectionData, which runs buildRowsData
     * and then buildSeatData. Each row change reruns buildSeatData. The pickers' values are
     * indices into contentRows and contentSeats, not labels.
     */
    private class SeatPicker extends LinearLayout {
        private NumberPicker rowPicker;
        private NumberPicker seatPicker;
        private EditText sectionEditText;
        private RelativeLayout pickersLayout;
        private ProgressBar progressBar;

        private com.android.volley.Request<?> sectionDataRequest;
        /**
         * Last successful section data, or null after a failed load; it is replaced whenever a new
         * load succeeds.
         */
        private RowsDataMap rowsDataMap;
        /**
         * Row labels in rowsDataMap order; the row picker's value is an index into this list.
         */
        private ArrayList<String> contentRows = new ArrayList<>();
        /**
         * Seats of the row currently shown; the seat picker's value is an index into this list.
         */
        private ArrayList<SeatItem> contentSeats = new ArrayList<>();

        public SeatPicker(Context context, String hint) {
            super(context);

            setBackgroundColor(Color.WHITE);
            setFocusableInTouchMode(true);
            requestFocus();
            LayoutParams superLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            this.setLayoutParams(superLayout);
            this.setOrientation(LinearLayout.VERTICAL);

            addView(new ListItem.Spacing(getContext(), 3));

            Utils.Label.create(this,
                    "SECTION", 24, 0xFF000000, Font.Style.Bold, Gravity.CENTER);

            addView(new ListItem.Spacing(getContext(), 1));

            LinearLayout sLayout = new LinearLayout(context);
            sLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            sLayout.setOrientation(LinearLayout.VERTICAL);
            sLayout.setPadding(Screen.ddpX(55), 0, Screen.ddpX(55), 0);
            addView(sLayout);
            sectionEditText = Utils.Edit.create(sLayout, "", 24, 0xFF191919, Font.Style.Regular, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            sectionEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            // textWatcher is a field initializer, so Java has already set it before this
            // constructor body runs.
            sectionEditText.addTextChangedListener(textWatcher);
            sectionEditText.setBackgroundResource(R.drawable.back);
            sectionEditText.setHint(hint);
            sectionEditText.setHintTextColor(0xFF7F7F7F);

            addView(new ListItem.Spacing(getContext(), 2));
            progressBar = Utils.Progress.create(SeatPicker.this);
            // The small spinner shows only while section data loads. INVISIBLE keeps its space, so
            // the pickers do not shift.
            progressBar.setVisibility(View.INVISIBLE);
            addView(new ListItem.Spacing(getContext(), 2));

            pickersLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            pickersLayout.setPadding(Screen.ddpX(55), 0, Screen.ddpX(55), 0);
            pickersLayout.setLayoutParams(rlp);

            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            rowLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams rowlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rowlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rowLayout.setLayoutParams(rowlp);

            pickersLayout.addView(rowLayout);
            TextView rowTitle = Utils.Label.create(rowLayout, "ROW", 24, 0xFF000000, Font.Style.Bold, Gravity.CENTER);
            rowTitle.setPadding(0, 0, 0 , Screen.ddpY(5));
            rowPicker = new NumberPicker(context);
            // Ignores oldVal and newVal, reads the picker's current index and rebuilds the seat
            // list for that row.
            rowPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    int newIndex = numberPicker.getValue();

                    if (contentRows != null) {
                        // Example: with rows A, B and C, scrolling to index 2 loads row C's seats.
                        // The preselected seat is the one whose label matches m_Seat's seat, else
                        // the first.
                        String row = contentRows.get(newIndex);

                        buildSeatData(row);
                        updatePickers();
                    }
                }
            });
            rowLayout.addView(rowPicker);

            LinearLayout seatLayout = new LinearLayout(context);
            seatLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            seatLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams seatlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            seatlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            seatLayout.setLayoutParams(seatlp);
            pickersLayout.addView(seatLayout);
            TextView seatTitle = Utils.Label.create(seatLayout, "SEAT", 24, 0xFF000000, Font.Style.Bold, Gravity.CENTER);
            seatTitle.setPadding(0, 0, 0 , Screen.ddpY(5));
            seatPicker = new NumberPicker(context);
            seatPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    // Only asks for a relayout; the chosen seat is read from this picker's value
                    // when Save is tapped.
                    updatePickers();
                }
            });
            seatLayout.addView(seatPicker);

            addView(pickersLayout);

            addView(new ListItem.Spacing(getContext(), 3));

            pickersLayout.setVisibility(View.INVISIBLE);
        }

        /**
         * Asks both pickers to relayout after their values or displayed labels change.
         */
        private void updatePickers() {
            rowPicker.requestLayout();
            seatPicker.requestLayout();
        }

        /**
         * Used by initSeat to seed the field; the text change itself also triggers validation
         * through the watcher.
         */
        public void setSectionText(String section) {
            sectionEditText.setText(section);

            isValidSectionOrSuite(section);
        }

        /**
         * Returns nothing. A section with a level in m_Sections disables Save and loads its rows,
         * while an unknown section hides the pickers and disables Save. It does nothing until
         * sections have loaded.
         */
        private void isValidSectionOrSuite(String section) {
            if (m_Sections != null) {
                String level = m_Sections.getSectionLevel(section);
                if (level != null) {
                    m_SaveButtonView.setButtonEnabled(false);
                    m_SaveButtonView.setClickable(false);
                    loadSectionData(section);
                } else {
                    pickersLayout.setVisibility(View.INVISIBLE);
                    m_SaveButtonView.setButtonEnabled(false);
                    m_SaveButtonView.setClickable(false);
                    m_SaveButtonView.setClickable(false);
                }
            }
        }

        /**
         * Cancels any pending section-data request first, so only the latest section's response
         * can arrive. No request is made when the host, the section, the user or the auth provider
         * is missing.
         */
        private void loadSectionData(String section) {
            if (sectionDataRequest != null) {
                sectionDataRequest.cancel();
            }

            progressBar.setVisibility(View.VISIBLE);

            Environments.Environment env = null;
            if (Environments.getInstance() != null) {
                env = Environments.getInstance().getEnvironment();
            }

            String stadiumHost = null;
            if (env != null) {
                stadiumHost = env.getStadiumHost();
            }

            if (stadiumHost != null && section != null &&
                    User.getInstance() != null && User.getInstance().getUserAuthProvider() != null) {

                String venueUuid = env.getVenueUuid();
                String sectionRowsUrl;
                if (venueUuid != null) {
                    // The section is URL-encoded because it comes from free text; for example,
                    // section 12 A becomes 12%20A in the query.
                    sectionRowsUrl = String.format("%sv2/seats.json?section=%s&venue_uuid=%s", stadiumHost, Uri.encode(section), venueUuid);
                } else {
                    sectionRowsUrl = String.format("%sseats.json?section=%s", stadiumHost, Uri.encode(section));
                }

                sectionDataRequest = new RowsDataMap.Request(sectionRowsUrl, new Response.Listener<RowsDataMap>() {
                    @Override
                    public void onResponse(RowsDataMap response) {
                        didLoadSectionData(response);
                    }
                });
                Requests.getInstance().getQueue().add(sectionDataRequest);
            }
        }

        /**
         * A null response covers every failure path of RowsDataMap.Request. Success shows the
         * pickers, enables Save and rebuilds the rows, while failure hides the pickers and keeps
         * Save disabled.
         */
        private void didLoadSectionData(RowsDataMap response) {
            sectionDataRequest = null;

            progressBar.setVisibility(View.INVISIBLE);

            if (response != null) {
                pickersLayout.setVisibility(View.VISIBLE);
                rowsDataMap = response;
                m_SaveButtonView.setButtonEnabled(true);
                m_SaveButtonView.setClickable(true);
                buildRowsData();
            } else {
                pickersLayout.setVisibility(View.INVISIBLE);
                rowsDataMap = null;
                m_SaveButtonView.setButtonEnabled(false);
                m_SaveButtonView.setClickable(false);
            }
        }

        /**
         * Refills contentRows from the map and preselects m_Seat's row, falling back to index 0.
         * For example, rows A, B and C with m_Seat in row B select index 1 and load B's seats.
         */
        private void buildRowsData() {
            try {
                contentRows.clear();
                int selectedRowIndex = 0;
                if (rowsDataMap.size() > 0) {
                    String row;
                    Set<String> rows = rowsDataMap.keySet();
                    Iterator i = rows.iterator();
                    while (i.hasNext()) {
                        row = (String) i.next();
                        contentRows.add(row);
                    }

                    String sRow = m_Seat.getRow();
                    if (sRow != null && contentRows.contains(sRow)) {
                        selectedRowIndex = contentRows.indexOf(sRow);
                    }
                }

                String[] displayRowsArr = new String[contentRows.size()];
                for (int i = 0; i < displayRowsArr.length; i++) {
                    displayRowsArr[i] = contentRows.get(i);
                }

                // A section without rows has nothing to pick
                if (displayRowsArr.length == 0) {
                    return;
                }

                // Displayed values are cleared before the range changes and set again only once
                // max and min match the new array's length, so the picker never pairs a stale
                // label array with a new range.
                rowPicker.setDisplayedValues(null);
                rowPicker.setMaxValue(displayRowsArr.length - 1);
                rowPicker.setMinValue(0);
                rowPicker.setDisplayedValues(displayRowsArr);
                rowPicker.setValue(selectedRowIndex);
                rowPicker.setWrapSelectorWheel(false);

                buildSeatData(displayRowsArr[selectedRowIndex]);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        /**
         * Refills contentSeats for the given row from rowsDataMap and sets up the seat picker the
         * same way as the row picker.
         */
        private void buildSeatData(String selectedRow) {
            try {
                contentSeats.clear();
                int selectedIndex = 0;
                if (selectedRow != null) {
                    SeatMap seatMap = rowsDataMap.get(selectedRow);
                    String seat;
                    Set<String> seats = seatMap.keySet();
                    SeatItem si;
                    Seat sd;
                    Iterator i = seats.iterator();
                    while (i.hasNext()) {
                        seat = (String) i.next();
                        sd = seatMap.get(seat);
                        si = new SeatItem("Select Seat", sd);
                        contentSeats.add(si);
                    }

                    // The preselection uses m_Seat's seat label even after the row changes. Moving
                    // from row A seat 5 to row B keeps seat 5 selected if row B has it, and
                    // otherwise selects the first seat.
                    seat = m_Seat.getSeat();
                    if (seat != null) {
                        selectedIndex = getSelectedSeatIndex(seat);
                    }

                    String[] displaySeatsArr = new String[contentSeats.size()];
                    for (int i2 = 0; i2 < displaySeatsArr.length; i2++) {
                        si = contentSeats.get(i2);
                        displaySeatsArr[i2] = si.seat.getSeat();
                    }
                    seatPicker.setDisplayedValues(null);
                    seatPicker.setMaxValue(displaySeatsArr.length - 1);
                    seatPicker.setMinValue(0);
                    seatPicker.setDisplayedValues(displaySeatsArr);
                    seatPicker.setValue(selectedIndex);
                    seatPicker.setWrapSelectorWheel(false);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        /**
         * Linear search by label. It returns 0 when the label is absent, so the picker starts at
         * its first entry.
         */
        private int getSelectedSeatIndex(String seat) {
            for (int i = 0; i < contentSeats.size(); i++) {
                SeatItem si = contentSeats.get(i);
                String currentSeat = si.seat.getSeat();
                if (currentSeat.equals(seat)) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Revalidates after every edit, including setText calls. Each keystroke that forms a known
         * section therefore starts a new section-data request and cancels the previous one.
         */
        private TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String s1 = sectionEditText.getText() != null ? sectionEditText.getText().toString() : null;

                isValidSectionOrSuite(s1);
            }
        };

        private String getSection() {
            return sectionEditText.getText() != null ? sectionEditText.getText().toString() : null;
        }

        private String getRow() {
            return contentRows.get(rowPicker.getValue());
        }

        /**
         * Returns null until both a row list and a seat list are loaded, and the Save handler then
         * treats the entry as section-only. Otherwise it takes the seat at the picker's index and
         * stamps it with the typed section, that section's level and the chosen row.
         */
        public Seat getSeat() {
            Seat seat = null;
            if (contentRows.size() != 0 && contentSeats.size() != 0) {
                int currentSeatValue = seatPicker.getValue();
                SeatItem si = contentSeats.get(currentSeatValue);
                if (si != null && si.seat != null) {
                    seat = si.seat;
                    // The returned Seat is the object held in rowsDataMap, so these setters change
                    // the cached entry too.
                    seat.setSection(getSection());

                    if(m_Sections != null) {
                        String sectionLevel = m_Sections.getSectionLevel(seat.getSection());
                        seat.setLevel(sectionLevel);
                    }

                    seat.setRow(getRow());
                }
            }
            return seat;
        }

        /**
         * True when the loaded section has no rows, which lets a section alone count as a complete
         * location. Save is enabled only after rowsDataMap has been set by a successful load.
         */
        protected boolean isSeatLocationSectionOnly() {
            return rowsDataMap.size() == 0;
        }
    };

    /**
     * Orders two RowItems by row label and two SeatItems by seat label; any other pair compares
     * equal, as does a pair with a null label. Integer labels sort numerically and before any
     * non-integer label, and non-integer labels compare as strings.
     */
    protected static Comparator<DataItem> m_DataItemComparator = new Comparator<DataItem>() {
        @Override
        public int compare(DataItem dt1, DataItem dt2) {
            String s1 = "";
            String s2 = "";

            if (dt1 instanceof RowItem && dt2 instanceof RowItem) {
                s1 = ((RowItem) dt1).row;
                s2 = ((RowItem) dt2).row;
            } else if (dt1 instanceof SeatItem && dt2 instanceof SeatItem) {
                s1 = ((SeatItem) dt1).seat.getSeat();
                s2 = ((SeatItem) dt2).seat.getSeat();
            }

            int i = 0;
            if (s1 == null || s2 == null) {
                i = 0;
            } else {
                Integer i1 = null;
                Integer i2 = null;

                try {
                    i1 = Integer.valueOf(s1);
                } catch (Exception e) {

                }

                try {
                    i2 = Integer.valueOf(s2);
                } catch (Exception e) {

                }

                // Example: 9 and 10 give -1 numerically, where string order would put 10 first. 3
                // against B gives -1, and B against C falls to string order.
                if (i1 != null && i2 != null) {
                    i = i1.compareTo(i2);
                } else if (i1 != null) {
                    i = -1;
                } else if (i2 != null) {
                    i = 1;
                } else {
                    i = s1.compareTo(s2);
                }
            }
            return i;
        }
    };
}
