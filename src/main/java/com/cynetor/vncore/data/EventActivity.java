/*
 * Works out, as one integer code, where the user stands relative to the next game event, from that
 * event's date, the live game phase and the user's location type. The refresh and getStatusText
 * methods both go through getStatus, which recomputes the code, saves any change to Settings and
 * sends a change notice. When the user is in the stadium before or during the event, getStatus
 * also posts a one-off attend request. At most one such request is held in m_AttendRequest, and
 * doResponse stores the event's UUID on success and then frees the slot. A single shared instance
 * is created by initInstance and read back through getInstance.
 */
package com.cynetor.vncore.data;

import android.content.Context;

import com.android.volley.Response;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Utils;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Timer;

public class EventActivity extends DataActivity {

    /**
     * Codes come in groups of three: each phase has an Unknown code, with Parking one above it and
     * Stadium two above it. getStatus reaches a variant by adding the location type's number to
     * the Unknown code.
     */
    public static class Status {
        public static final int Unset = 0;
        public static final int BeforeEventUnknown = 2;
        public static final int BeforeEventParking = 3;
        public static final int BeforeEventStadium = 4;
        public static final int PreEventUnknown = 5;
        public static final int PreEventParking = 6;
        public static final int PreEventStadium = 7;
        public static final int EventUnknown = 8;
        public static final int EventParking = 9;
        public static final int EventStadium = 10;
        public static final int IntermissionUnknown = 11;
        public static final int IntermissionParking = 12;
        public static final int IntermissionStadium = 13;
        public static final int PostEventUnknown = 14;
        public static final int PostEventParking = 15;
        public static final int PostEventStadium = 16;
    }

    /**
     * Set by initInstance and cleared by clearInstance, so getInstance returns null before the
     * first initInstance call.
     */
    protected static EventActivity g_Instance = null;

    /**
     * Last computed status, kept in step with the copy in Settings; clear resets it to Unset.
     */
    private int m_EventStatus;
    private Timer m_TestTimer;

    public EventActivity(Context context) {
        super(context);

    }

    @Override
    public void activate() {
        super.activate();

        // Loading the saved status means setEventStatus only notifies when the new code really
        // differs from the one last stored.
        m_EventStatus = Settings.getInstance().getEventStatus();
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    public void initFromStorage() {
        super.initFromStorage();
    }

    @Override
    public void initOnline(boolean networkRequestsComplete) {
        super.initOnline(networkRequestsComplete);
    }

    @Override
    public void refresh() {
        super.refresh();

        // The returned code is dropped; the call is made for its side effects of saving, notifying
        // and possibly posting an attend request.
        getStatus();
    }

    @Override
    public void clear() {
        super.clear();

        m_EventStatus = Status.Unset;

        // Nulling the field after cancelling lets setAttended start a fresh request later.
        if (m_AttendRequest != null) {
            m_AttendRequest.cancel();
            m_AttendRequest = null;
        }
    }

    @Override
    public void reload() {
        super.reload();
    }

    /**
     * Passing the current value is a no-op, so listeners hear only real changes.
     */
    public void setEventStatus(int eventStatus) {
        if (m_EventStatus != eventStatus) {
            m_EventStatus = eventStatus;
            Settings.getInstance().setEventStatus(m_EventStatus);

            notifyStatusChange();
        }
    }

    @Override
    public int getStatus() {
        // Stays BeforeEventUnknown when there is no next event or the event is not today.
        int status = Status.BeforeEventUnknown;

        GameEvents.GameEvent nextEvent = (GameEvents.getInstance() != null ? GameEvents.getInstance().getNextEvent() : null);
        if (nextEvent != null) {
            Date eventDate = nextEvent.getEventDateUTC();

            Date nextMidnight = Utils.DateTime.midnightDate(eventDate);
            Date todayMidnight = Utils.DateTime.midnightDate();

            // Comparing the two midnights checks the calendar day only, so an event at 20:00 today
            // gives PreEventUnknown until 20:00 and EventUnknown after it.
            if (Utils.DateTime.compare(nextMidnight, todayMidnight) == 0) {
                status = Status.PreEventUnknown;

                Date today = new Date();

                long ms = eventDate.getTime() - today.getTime();
                // Zero or negative means the start time has passed. Without a game summary the
                // code stays EventUnknown; otherwise the phase can lift it to PostEventUnknown or
                // IntermissionUnknown.
                if (ms <= 0) {
                    status = Status.EventUnknown;

                    Game g = Game.getInstance();
                    Game.GameSummary summary = (g != null ? g.getSummary() : null);
                    if (summary == null) {

                    }
                    else {
                        Game.Phase phase = g.getPhase();
                        if (phase == Game.Phase.Final ||
                            phase == Game.Phase.FinalOvertime) {
                            status = Status.PostEventUnknown;
                        }
                        else if (phase == Game.Phase.HalfTime) {
                            status = Status.IntermissionUnknown;
                        }

                    }
                }
            }
        }

        // the location type offsets the status into its Unknown / Parking / Stadium variant
        if (Meridian.getInstance() != null) {
            Meridian.LocationType locationType = Meridian.getInstance().getLocationType();

            status += locationType.getType();
        }

        if (m_EventStatus != status) {
            setEventStatus(status);
        }

        // Claims attendance only when the user is in the stadium on event day before or during
        // play. needToSetAttended stops a repeat for an event already recorded.
        if (status == Status.PreEventStadium || status == Status.EventStadium) {
            if (Settings.getInstance() != null) {
                String nextEventUuid = nextEvent.getEventUUID();
                if (needToSetAttended(nextEventUuid)) {
                    setAttended();
                }
            }
        }

        return status;
    }

    /**
     * Returns true when no attended UUID is stored or the stored one differs. It returns false
     * when the UUIDs match or when any exception is thrown, such as a null Settings instance.
     */
    private boolean needToSetAttended(String nextEventUuid) {
        boolean included = false;

        try {
            String eventUuidSettings = Settings.getInstance().getAttendedEvent();
            if (eventUuidSettings != null) {
                if (eventUuidSettings == null) {

                }
                else if (eventUuidSettings.equals(nextEventUuid)) {

                }
                else {
                    included = true;
                }
            }
            else {
                included = true;
            }

        }
        catch (Exception e) {

        }

        return included;
    }

    protected Http.StatusRequest m_AttendRequest = null;

    /**
     * The null check keeps a single request in flight. If the attend URL is null, nothing is
     * queued and the field stays null, so a later getStatus call tries again.
     */
    protected void setAttended() {
        if (m_AttendRequest == null && User.getInstance() != null) {
            User user = User.getInstance();
            String url = User.getInstance().getAttendUrl();
            if (url != null) {

                // The POST body is empty; the user's auth provider goes with the request.
                String postStr = "";

                m_AttendRequest = new Http.StatusRequest(
                    url,
                    postStr,
                    user.getUserAuthProvider(),
                    new com.android.volley.Response.Listener<Integer>() {
                        @Override
                        public void onResponse(Integer response) {
                            doResponse(response);
                        }
                }
                );
            }

            if (m_AttendRequest != null) {
                Requests.getInstance().getQueue().add(m_AttendRequest);
            }
        }

    }

    /**
     * On HTTP 200 it records the UUID of whatever event is next at response time, not at request
     * time; any failure there is swallowed. The field is cleared whatever the status code, so a
     * failed claim can be retried.
     */
    public void doResponse(int statusCode) {
        if (statusCode == HttpURLConnection.HTTP_OK) {

            try {
                GameEvents.GameEvent nextEvent = GameEvents.getInstance().getNextEvent();
                String eventUuid = nextEvent.getEventUUID();

                Settings.getInstance().setAttendedEvent(eventUuid);
            }
            catch (Exception e) {

            }
        }

        m_AttendRequest = null;
    }

    // Note: utility status
    public String getStatusText() {
        String status = "Unknown";

        int eventStatus = getStatus();

        switch (eventStatus) {
            case EventActivity.Status.BeforeEventUnknown :
                status = "BeforeEventUnknown";
                break;
            case EventActivity.Status.BeforeEventParking:
                status = "BeforeEventParking";
                break;
            case EventActivity.Status.BeforeEventStadium:
                status = "BeforeEventStadium";
                break;
            case EventActivity.Status.PreEventUnknown :
                status = "PreEventUnknown";
                break;
            case EventActivity.Status.PreEventParking:
                status = "PreEventParking";
                break;
            case EventActivity.Status.PreEventStadium:
                status = "PreEventStadium";
                break;
            case EventActivity.Status.EventUnknown :
                status = "EventUnknown";
                break;
            case EventActivity.Status.EventParking:
                status = "EventParking";
                break;
            case EventActivity.Status.EventStadium:
                status = "EventStadium";
                break;
            case EventActivity.Status.IntermissionUnknown :
                status = "IntermissionUnknown";
                break;
            case EventActivity.Status.IntermissionParking:
                status = "IntermissionParking";
                break;
            case EventActivity.Status.IntermissionStadium:
                status = "IntermissionStadium";
                break;
            case EventActivity.Status.PostEventUnknown :
                status = "PostEventUnknown";
                break;
            case EventActivity.Status.PostEventParking:
                status = "PostEventParking";
                break;
            case EventActivity.Status.PostEventStadium:
                status = "PostEventStadium";
                break;

        }

        return status;
    }


    /**
     * Replaces any earlier instance without clearing it first.
     */
    public static EventActivity initInstance(Context context) {
        g_Instance = new EventActivity(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static EventActivity getInstance() {
        return g_Instance;
    }
}
