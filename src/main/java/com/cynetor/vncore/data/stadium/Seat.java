/*
 * Represents a venue seat as level, section, row and seat, plus aisle and seat uuids and an
 * optional map point. A seat is built from JSON, copied from another Seat or made from strings. It
 * is written back to JSON under the camelCase uuid keys that the JSON constructor checks first.
 * Suite seats, recognised by their level, are formatted without a row. When a map id and nonzero
 * coordinates are present, the seat can produce Meridian map keys, placemarks and locations.
 */
package com.cynetor.vncore.data.stadium;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONObject;

public class Seat {
    protected String m_Section;
    protected String m_Row;
    protected String m_Seat;
    protected String m_Level;   // a section 'level' name like 'Main Concourse', or 'suite'
    protected String m_Aisle;
    protected String m_AisleUuid;
    protected String m_SeatUuid;
    protected double m_MapX;
    protected double m_MapY;
    protected String m_MapId;

    public Seat() {
        clear();
    }

    /**
     * A null source gives a cleared seat, through set.
     */
    public Seat(Seat seat) {
        set(seat);
    }

    /**
     * A null object gives a fully cleared seat; missing keys become null strings and zero
     * coordinates.
     */
    public Seat(JSONObject jSeat) {
        if (jSeat != null) {
            m_Level = Utils.JSON.optString(jSeat, "level", null);
            m_Section = Utils.JSON.optString(jSeat, "section", null);
            m_Row = Utils.JSON.optString(jSeat, "row", null);
            m_Seat = Utils.JSON.optString(jSeat, "seat", null);
            m_Aisle = Utils.JSON.optString(jSeat, "aisle", null);
            // The camelCase key wins and the snake_case key is only the fallback default, so
            // either JSON style is accepted.
            m_AisleUuid = Utils.JSON.optString(jSeat, "aisleUuid", Utils.JSON.optString(jSeat, "aisle_uuid", null));
            m_SeatUuid = Utils.JSON.optString(jSeat, "seatUuid", Utils.JSON.optString(jSeat, "seat_uuid", null));
            m_MapX = Utils.JSON.optDouble(jSeat, "map_x", 0);
            m_MapY = Utils.JSON.optDouble(jSeat, "map_y", 0);
            m_MapId = Utils.JSON.optString(jSeat, "map_id", null);
        } else {
            clear();
        }
    }

    public Seat(String section, String row, String seat) {
        clear();
        m_Section = section;
        m_Row = row;
        m_Seat = seat;
    }

    /**
     * Copies every field, including level and map point; null clears the whole seat, unlike
     * setSeat.
     */
    public void set(Seat seat) {
        if (seat != null) {
            m_Level = seat.m_Level;
            m_Section = seat.m_Section;
            m_Row = seat.m_Row;
            m_Seat = seat.m_Seat;
            m_Aisle = seat.m_Aisle;
            m_AisleUuid = seat.m_AisleUuid;
            m_SeatUuid = seat.m_SeatUuid;
            m_MapX = seat.m_MapX;
            m_MapY = seat.m_MapY;
            m_MapId = seat.m_MapId;
        } else {
            clear();
        }
    }

    /**
     * Replaces only the seat-level part (seat, aisle, uuids and map point) and keeps level,
     * section and row; null clears just those fields.
     */
    public void setSeat(Seat seat) {
        if (seat != null) {
            m_Seat = seat.m_Seat;
            m_Aisle = seat.m_Aisle;
            m_AisleUuid = seat.m_AisleUuid;
            m_SeatUuid = seat.m_SeatUuid;
            m_MapX = seat.m_MapX;
            m_MapY = seat.m_MapY;
            m_MapId = seat.m_MapId;
        } else {
            m_Seat = null;
            m_Aisle = null;
            m_AisleUuid = null;
            m_SeatUuid = null;
            m_MapX = 0;
            m_MapY = 0;
            m_MapId = null;
        }
    }

    public void clear() {
        m_Level = null;
        m_Section = null;
        m_Row = null;
        m_Seat = null;
        m_Aisle = null;
        m_AisleUuid = null;
        m_SeatUuid = null;
        m_MapX = 0;
        m_MapY = 0;
        m_MapId = null;
    }

    public String getLevel() { return m_Level; }
    public void setLevel(String level) { m_Level = level; }

    public String getSection() {
        return m_Section;
    }

    public void setSection(String section) {
        m_Section = section;
    }

    public String getRow() {
        return m_Row;
    }

    public void setRow(String row) {
        m_Row = row;
    }

    public String getSeat() {
        return m_Seat;
    }

    public void setSeat(String seat) {
        m_Seat = seat;
    }

    public String getAisle() {
        return m_Aisle;
    }

    public void setAisle(String aisle) {
        m_Aisle = aisle;
    }

    public String getAisleUuid() { return m_AisleUuid; }
    public void setAisleUuid(String aisleUuid) { m_AisleUuid = aisleUuid; }

    public String getSeatUuid() { return m_SeatUuid; }
    public void setSeatUuid(String seatUuid) { m_SeatUuid = seatUuid; }

    public double getMapX() {
        return m_MapX;
    }

    public void setMapX(double mapX) {
        m_MapX = mapX;
    }

    public double getMapY() {
        return m_MapY;
    }

    public void setMapY(double mapY) {
        m_MapY = mapY;
    }

    public String getMapId() { return m_MapId; }
    public void setMapId(String mapId) { m_MapId = mapId; }

    /**
     * Pairs this seat's map id with the app key held by the Meridian singleton.
     */
    public EditorKey getMapKey() {
        return new EditorKey(this.getMapId(), Meridian.getInstance().getAppKey());
    }


    /**
     * Returns null unless hasMeridianLocation holds; the coordinates are narrowed from double to
     * float.
     */
    public Placemark getMeridianPlacemark() {
        Placemark placemark = null;
        if (hasMeridianLocation()) {
            placemark = new Placemark();
            placemark.setKey(this.getMapKey());
            placemark.setX((float) getMapX());
            placemark.setY((float) getMapY());
        }
        return placemark;
    }

    public MeridianLocation getMeridianLocation() {
        MeridianLocation location = null;
        if (hasMeridianLocation()) {
            location = new MeridianLocation();
            location.setMap(this.getMapKey());
            location.setPoint(new PointF((float) getMapX(), (float) getMapY()));
        }

        return location;
    }

    /**
     * Zero on either axis counts as no location, so a point exactly on x=0 or y=0 is treated as
     * unmapped, as is an empty map id.
     */
    public boolean hasMeridianLocation() {
        return ((this.getMapId() != null) &&
                (this.getMapId().length() > 0) &&
                (this.getMapX() != 0) &&
                (this.getMapY() != 0));
    }

    /**
     * Suite seats print the section as the suite and drop the row. For example, section 101, row
     * A, seat 5 gives "SECTION 101 | ROW A | SEAT 5", or "SUITE 101 | SEAT 5" in a suite; null
     * parts print as "null".
     */
    @Override
    public String toString() {
        return !inSuite() ?
                String.format("SECTION %s | ROW %s | SEAT %s", m_Section, m_Row, m_Seat) :
                String.format("SUITE %s | SEAT %s", m_Section, m_Seat);
    }

    /**
     * Uses the same layout as toString but breaks the line after the section or suite.
     */
    public String toMultiLineString() {
        return !inSuite() ?
                String.format("SECTION %s\nROW %s | SEAT %s", m_Section, m_Row, m_Seat) :
                String.format("SUITE %s\nSEAT %s", m_Section, m_Seat);
    }

    public String toShortString() {
        return toShortString("-");
    }

    /**
     * With the default separator, the same seat gives "101-A-5", or "101-5" in a suite.
     */
    public String toShortString(String itemSeparator) {
        return !inSuite() ?
                String.format("%s%s%s%s%s", m_Section, itemSeparator, m_Row, itemSeparator, m_Seat) :
                String.format("%s%s%s", m_Section, itemSeparator, m_Seat);
    }

    /**
     * The match ignores case, so "Suite" and "SUITE" both count; a null level is never a suite.
     */
    public boolean inSuite() {
        return (m_Level != null) && (m_Level.equalsIgnoreCase("suite"));
    }


    /**
     * Orders by level, then section, row and seat, stopping at the first difference; a field is
     * skipped when either side is null. Fields are compared as strings, so row "10" sorts before
     * row "9".
     */
    public int compare(Seat seat) {
        int result = 0;

        if ((result == 0) && (m_Level != null) && (seat.m_Level != null))
            result = m_Level.compareTo(seat.m_Level);

        if ((result == 0) && (m_Section != null) && (seat.m_Section != null))
            result = m_Section.compareTo(seat.m_Section);

        if ((result == 0) && (m_Row != null) && (seat.m_Row != null))
            result = m_Row.compareTo(seat.m_Row);

        if ((result == 0) && (m_Seat != null) && (seat.m_Seat != null))
            result = m_Seat.compareTo(seat.m_Seat);

        return result;
    }

    /**
     * Each put sits in its own try, so one failure cannot drop the other keys. Null strings are
     * written as JSONObject.NULL, so the keys are present even for unset fields.
     */
    public JSONObject toJSON() {
        JSONObject jSeat = new JSONObject();

        try {
            jSeat.put("level", m_Level != null ? m_Level : JSONObject.NULL);
        } catch (Exception ex) {
        }

        try {
            jSeat.put("section", m_Section != null ? m_Section : JSONObject.NULL);
        } catch (Exception ex) {
        }

        try {
            jSeat.put("row", m_Row != null ? m_Row : JSONObject.NULL);
        } catch (Exception ex) {
        }

        try {
            jSeat.put("seat", m_Seat != null ? m_Seat : JSONObject.NULL);
        } catch (Exception ex) {
        }

        try {
            jSeat.put("aisle", m_Aisle != null ? m_Aisle : JSONObject.NULL);
        } catch (Exception ex) {
        }

        try {
            jSeat.put("aisleUuid", m_AisleUuid != null ? m_AisleUuid : JSONObject.NULL);
        } catch (Exception ex) {
        }

        try {
            jSeat.put("seatUuid", m_SeatUuid != null ? m_SeatUuid : JSONObject.NULL);
        } catch (Exception ex) {
        }

        try {
            jSeat.put("map_x", m_MapX);
        } catch (Exception ex) {
        }

        try {
            jSeat.put("map_y", m_MapY);
        } catch (Exception ex) {
        }

        try {
            jSeat.put("map_id", m_MapId != null ? m_MapId : JSONObject.NULL);
        } catch (Exception ex) {
        }


        return jSeat;
    }

    public static Seat fromJSON(JSONObject jSeat) {
        return jSeat != null ? new Seat(jSeat) : null;
    }

    /**
     * Because toJSON returns a JSONObject, the string comes from
     * JSONObjectInstrumentation.toString.
     */
    public String toJSONString() {
        JSONObject json = toJSON();
        return (!(json instanceof JSONObject) ? json.toString() : JSONObjectInstrumentation.toString(json));
    }

    /**
     * Returns null for null input or for text that fails to parse; the parse error is swallowed.
     */
    public static Seat fromJSONString(String json) {
        Seat seat = null;
        if (json != null) {
            try {
                seat = Seat.fromJSON(JSONObjectInstrumentation.init(json));
            } catch (Exception ex) {
            }
        }
        return seat;
    }
}
