/*
 * Parses priced ticket entries from JSON, each either a seating section or a parking lot, and
 * resolves lot entries to a ParkingLots record. TicketPrice.List.fromJSON walks a JSON array and
 * builds entries through TicketPrice.fromJSON, dropping null elements. Each entry's load picks the
 * type from whichever uuid key is present, splits the display name into a code and a section, and
 * reads price details from a nested "price" object. getParkingLot then looks the entry up in the
 * shared ParkingLots instance.
 */
package com.cynetor.vncore.data.tickets;

import com.cynetor.vncore.data.ParkingLots;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketPrice {


    /*
    * ===============================================================
    *  Data
    * ===============================================================
    */

    protected int m_TicketType;
    /**
     * m_TicketType is 1 for a section entry, 2 for a lot entry, and stays 0 when the JSON has
     * neither uuid key; m_Uuid holds whichever uuid was found.
     */
    protected String m_Uuid;
    protected String m_Name;
    protected String m_Code;
    protected String m_Section;
    protected String m_PriceCode;
    protected String m_PriceType;
    protected float  m_Price;


    /*
     * ===============================================================
     *  Types
     * ===============================================================
     */

    public static class List extends ArrayList<TicketPrice> {

        private static final long serialVersionUID = 1L;


        /*
         * ===============================================================
         *  Construction
         * ===============================================================
         */

        protected List() {
        }

        protected List(final JSONArray list) {
            load(list);
        }

        /*
         * ===============================================================
         *  Construction Helpers
         * ===============================================================
         */

        public static List fromJSON(final JSONArray list) {
            return (list != null) ? new List(list) : null;
        }


        /*
         * ===============================================================
         *  Data Methods
         * ===============================================================
         */

        protected void load(final JSONArray list) {

            // Clearing first means a second load replaces the contents rather than appending to
            // them; elements that are not JSON objects come back null from optJSONObject and are
            // skipped.
            clear();

            final int count = ((list != null) ? list.length() : 0);
            for (int i = 0; i < count; i++) {
                final TicketPrice ticketPrice = TicketPrice.fromJSON(list.optJSONObject(i));
                if (ticketPrice != null) {
                    add(ticketPrice);
                }
            }
        }
    }


    /*
    * ===============================================================
    *  Construction
    * ===============================================================
    */

    protected TicketPrice() {
    }

    protected TicketPrice(final JSONObject menu) {
        load(menu);
    }


    /*
    * ===============================================================
    *  Construction Helpers
    * ===============================================================
    */

    protected static TicketPrice fromJSON(final JSONObject object) {
        return (object != null) ? new TicketPrice(object) : null;
    }


    /*
    * ===============================================================
    *  Data
    * ===============================================================
    */

    protected void load(final JSONObject object) {
        // section_uuid is checked first, so an object that carries both keys is treated as a
        // section (type 1).
        if (object.has("section_uuid")) {
            m_TicketType = 1;
            m_Uuid = Utils.JSON.optString(object, "section_uuid", null);
        } else if (object.has("lot_uuid")) {
            m_TicketType = 2;
            m_Uuid = Utils.JSON.optString(object, "lot_uuid", null);
        }
        m_Name = Utils.JSON.optString(object, "name", null);

        // The first word becomes the code and the last word the section, and middle words are
        // dropped: "Lot 5 North" gives code "Lot" and section "North", while a one-word name such
        // as "VIP" gives code "VIP" and a null section.
        if (m_Name != null) {
            final String[] nameString = m_Name.split(" ");
            if (nameString != null) {
                try {
                    m_Code = (nameString.length >= 2) ? nameString[0] : m_Name;
                    m_Section = (nameString.length >= 2) ? nameString[nameString.length - 1] : null;
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }

        // The price fields come from the nested "price" object, which optJSONObject returns as
        // null when it is absent; 0.0F is passed as the fallback price.
        final JSONObject priceObject = object.optJSONObject("price");

        m_PriceCode = Utils.JSON.optString(priceObject, "price_code", null);
        m_PriceType = Utils.JSON.optString(priceObject, "price_type", null);
        m_Price = Utils.JSON.optFloat(priceObject, "price", 0.0F);

    }

    public int getTicketType() {
        return m_TicketType;
    }

    public String getUuid() {
        return m_Uuid;
    }

    public String getName() {
        return m_Name;
    }

    public String getCode() {
        return m_Code;
    }

    public String getSection() {
        return m_Section;
    }

    public String getPriceCode() {
        return m_PriceCode;
    }

    public String getPriceType() {
        return m_PriceType;
    }

    public float getPrice() {
        return m_Price;
    }

    /**
     * Only lot entries (type 2) resolve to a lot: the uuid lookup is tried first, then a match by
     * name, then the unknown-lot placeholder. Every other ticket type returns null.
     */
    public ParkingLots.ParkingLot getParkingLot() {
        ParkingLots.ParkingLot lot = null;

        if (m_TicketType == 2) {
            if (lot == null) {
                lot = ParkingLots.getInstance().getParkingLotByUuid(m_Uuid);
            }

            if (lot == null) {
                lot = ParkingLots.getInstance().getParkingLotByName(m_Name);
            }

            if (lot == null) {
                lot = ParkingLots.getInstance().getUnknownParkingLot();
            }
        }

        return lot;
    }
}
