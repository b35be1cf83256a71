/*
 * Models a stadium stand parsed from server JSON, with small tables that map service-type,
 * usage-type and crowdedness strings to int constants. load reads the given object, or its nested
 * "stand" object when present, and apply can later overlay names and map position from a POI.
 * Stand.List builds stands from a JSON array, finds them by uuid or by POI id and product type,
 * and sorts them by category and section. Image URLs join the current environment's image host
 * with the stand uuid.
 */
package com.cynetor.vncore.data.stadium;

import android.graphics.PointF;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Stand {
    protected String m_StandUuid;
    protected String m_MicroStandId;
    protected String m_POIMeridianId;
    /**
     * Parsed through Product.Type, separately from serviceType, which uses this file's Type table.
     */
    protected int m_ProductType;
    protected String name;
    protected String category;
    protected String section;
    protected int serviceType;
    protected HashSet<String> serviceTypes;

    protected boolean m_Active;
    protected String mapId;
    protected PointF point;
    protected int walkupCrowdedness;
    protected int expressCrowdedness;
    protected Configs.ConfigImageSpec toutImageSpec;

    protected String alcoholWarningMessage;
    protected String alcoholLimitMessage;

    public Stand() {
    }

    protected Stand(JSONObject data) {
        load(data);
    }

    public static Stand fromJSON(JSONObject data) {
        return data != null ? new Stand(data) : null;
    }

    protected void load(JSONObject data) {
        // Accepts either the stand object itself or a wrapper that holds it under "stand".
        if (data.has("stand")) {
            data = data.optJSONObject("stand");
        }

        m_StandUuid = Utils.JSON.optString(data, "uuid", null);
        m_MicroStandId = Utils.JSON.optString(data, "micros_stand_id", null);
        name = Utils.JSON.optString(data, "name", null);
        serviceType = Type.fromString(Utils.JSON.optString(data, "vendor_type", null));
        m_ProductType = Product.Type.fromString(Utils.JSON.optString(data, "product_type", null));
        m_POIMeridianId = Utils.JSON.optString(data, "poi_meridian_id", null);

        m_Active = Utils.JSON.optBoolean(data, "active", false);

        // A poi_name, when present, overrides the plain name read above; otherwise that earlier
        // value is kept as the default.
        name = Utils.JSON.optString(data, "poi_name", name);
        category = Utils.JSON.optString(data, "poi_category", null);
        section = Utils.JSON.optString(data, "poi_section", null);
        mapId = Utils.JSON.optString(data, "map_id", null);
        // Missing coordinates default to 0, which apply treats as no position.
        point = new PointF(Utils.JSON.optFloat(data, "map_x", 0), Utils.JSON.optFloat(data, "map_y", 0));
        // Missing or unrecognised crowdedness text becomes Crowdedness.Unknown.
        walkupCrowdedness = Crowdedness.fromString(Utils.JSON.optString(data, "walkup_crowdedness", null));
        expressCrowdedness = Crowdedness.fromString(Utils.JSON.optString(data, "express_crowdedness", null));

        JSONObject toutJson = data.optJSONObject("tout");

        // toutImageSpec stays null when no tout object is given.
        if (toutJson != null)
            toutImageSpec = new Configs.ConfigImageSpec(toutJson);

        alcoholWarningMessage = Utils.JSON.optString(data, "alcohol_warning_message", null);
        alcoholLimitMessage = Utils.JSON.optString(data, "alcohol_limit_message", null);

        // Copied into a new set; missing service types give an empty set, not null.
        serviceTypes = new HashSet<String>(Utils.JSON.optSet(data, "service_types", new HashSet<String>()));
    }

    /**
     * Overlays each non-null POI name, category, section and map id. The POI point is taken only
     * when it is non-null and not (0, 0), so an unplaced POI does not erase the stand's own
     * position. A null POI changes nothing.
     */
    protected void apply(POI poi) {
        if (poi != null) {
            if (poi.getName() != null) {
                name = poi.getName();
            }

            if (poi.getCategory() != null) {
                category = poi.getCategory();
            }

            if (poi.getSection() != null) {
                section = poi.getSection();
            }

            if (poi.getMapId() != null) {
                mapId = poi.getMapId();
            }

            PointF point = poi.getPoint();

            if (point != null && !point.equals(0, 0)) {
                this.point = point;
            }
        }
    }

    public String getStandUuid() {
        return m_StandUuid;
    }

    public String getMicroStandId() {
        return m_MicroStandId;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getSection() {
        return section;
    }

    public int getServiceType() {
        return serviceType;
    }

    public int getProductType() {
        return m_ProductType;
    }

    public boolean getActive() {
        return m_Active;
    }

    public String getPOIMeridianId() {
        return m_POIMeridianId;
    }

    public String getDisplayName() {
        return name;
    }

    public String getMapId() {
        return mapId;
    }

    public PointF getPoint() {
        return point;
    }

    public int getWalkupCrowdedness() {
        return walkupCrowdedness;
    }

    public int getExpressCrowdedness() {
        return expressCrowdedness;
    }

    public Configs.ConfigImageSpec getToutImageSpec() {
        return toutImageSpec;
    }

    public String getAlcoholWarningMessage() {
        return alcoholWarningMessage;
    }

    public String getAlcoholLimitMessage() {
        return alcoholLimitMessage;
    }

    /**
     * Returns the stored set itself, so changes made by a caller alter this stand.
     */
    public HashSet getServiceTypes() {
        return serviceTypes;
    }

    /**
     * Example: image host H and uuid u give "Hstand/u.webp". Null when the uuid or the environment
     * is missing.
     */
    public String getStandImageUrl() {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        return m_StandUuid != null && environment != null ? String.format("%sstand/%s.webp", environment.getImageServerHost(), m_StandUuid) : null;
    }

    public String getOrderImageUrl() {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        return m_StandUuid != null && environment != null ? String.format("%sorder/%s.webp", environment.getImageServerHost(), m_StandUuid) : null;
    }

    public static class List extends ArrayList<Stand> {
        private static final long serialVersionUID = 1L;

        public List() {
        }

        protected List(JSONArray data) {
            load(data);
        }

        public static List fromJSON(JSONArray list) {
            return list != null ? new List(list) : null;
        }

        /**
         * Replaces the existing contents and skips non-object entries; a null array leaves the
         * list empty.
         */
        protected void load(JSONArray list) {
            clear();

            int length = list != null ? list.length() : 0;
            for (int i = 0; i < length; ++i) {
                JSONObject object = list.optJSONObject(i);
                Stand item = object != null ? Stand.fromJSON(object) : null;

                if (item != null) {
                    add(item);
                }
            }
        }

        /**
         * Returns the first stand whose uuid equals the argument, or null; a null argument matches
         * nothing.
         */
        public Stand getVendor(String standUuid) {
            if (standUuid != null) {
                for (Stand item : this) {
                    if (item.getStandUuid() != null && item.getStandUuid().equals(standUuid)) {
                        return item;
                    }
                }
            }

            return null;
        }

        /**
         * Matches on the POI meridian id, not on the stand name, together with the product type.
         * The first match wins, and a null name matches nothing.
         */
        public Stand getStand(int productType, String name) {
            for (Stand stand : this) {
                if (stand.getPOIMeridianId() != null && stand.getPOIMeridianId().equals(name) && stand.getProductType()==productType) {
                    return stand;
                }
            }
            return null;
        }


        /**
         * Sorts by category, then by section, ignoring case. A null value sorts after any non-null
         * value at that level.
         */
        protected void sortByCategoryAndSection() {
            Collections.sort(this, new Comparator<Stand>() {
                @Override
                public int compare(Stand lhs, Stand rhs) {
                    int result = compareIgnoreCaseNullsLast(lhs.getCategory(), rhs.getCategory());

                    if (result == 0) {
                        result = compareIgnoreCaseNullsLast(lhs.getSection(), rhs.getSection());
                    }

                    return result;
                }
            });
        }

        /**
         * Returns 1 when only a is null and -1 when only b is null, so nulls sort last; e.g.
         * ("Beer", null) gives -1 and ("beer", "BEER") gives 0.
         */
        private static int compareIgnoreCaseNullsLast(String a, String b) {
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : 1) : -1;
            }
            return a.compareToIgnoreCase(b);
        }
    }

    public static class Type {
        public static final int Unknown = 0;
        public static final int Pickup = 1;
        public static final int Delivery = 2;
        public static final int FriendDelivery = 3;
        public static final int OrderAHead = 4;
        public static final int DeliverForPickup = 5;

        /**
         * Case-insensitive match on the vendor_type text, so "concessions" gives Pickup; null or
         * any other text gives Unknown.
         */
        public static int fromString(String name) {
            if (name != null) {
                if (name.compareToIgnoreCase("Concessions") == 0) {
                    return Pickup;
                }

                if (name.compareToIgnoreCase("Delivery") == 0) {
                    return Delivery;
                }

                if (name.compareToIgnoreCase("Friend Delivery") == 0) {
                    return FriendDelivery;
                }

                if (name.compareToIgnoreCase("OrderAhead") == 0) {
                    return OrderAHead;
                }

                if (name.compareToIgnoreCase("DeliverForPickup") == 0) {
                    return DeliverForPickup;
                }
            }

            return Unknown;
        }

        /**
         * Reverses fromString, except that FriendDelivery yields a percent-encoded space and
         * values outside 0 to 5 yield null.
         */
        public static String toString(int productType) {
            String type = null;

            switch (productType) {
                case Type.Unknown:
                    type = "Unknown";
                    break;
                case Type.Pickup:
                    type = "Concessions";
                    break;
                case Type.Delivery:
                    type = "Delivery";
                    break;
                case Type.FriendDelivery:
                    type = "Friend%20Delivery";
                    break;
                case Type.OrderAHead:
                    type = "OrderAHead";
                    break;
                case Type.DeliverForPickup:
                    type = "DeliverForPickup";
                    break;
            }

            return type;
        }

        /**
         * Walk-up crowdedness applies to Unknown, Pickup and OrderAHead; express crowdedness,
         * below, applies only to Unknown and Pickup.
         */
        public static boolean hasWalkupCrowdedness(int serviceType) {
            return serviceType == Type.Unknown || serviceType == Type.Pickup || serviceType == Type.OrderAHead;
        }

        public static boolean hasExpressCrowdedness(int serviceType) {
            return serviceType == Type.Unknown || serviceType == Type.Pickup;
        }
    }

    public static class UsageType {
        public static final int Unknown = 0;
        public static final int Pickup = 1;
        public static final int Delivery = 2;

        /**
         * Pickup, OrderAHead and DeliverForPickup count as pickup; Delivery and FriendDelivery
         * count as delivery; anything else is Unknown.
         */
        public static int getUsageType(int type) {
            int result = Unknown;

            switch (type) {
                case Type.Pickup:
                case Type.OrderAHead:
                case Type.DeliverForPickup:
                    result = Pickup;
                    break;
                case Type.Delivery:
                case Type.FriendDelivery:
                    result = Delivery;
                    break;
            }

            return result;
        }
    }

    public static class Crowdedness {
        public static final int Unknown = 0;
        public static final int Green = 1;
        public static final int Yellow = 2;
        public static final int Red = 3;

        /**
         * Case-insensitive; null or any other colour name gives Unknown.
         */
        public static int fromString(String name) {
            if (name != null) {
                if (name.compareToIgnoreCase("green") == 0) {
                    return Green;
                }

                if (name.compareToIgnoreCase("yellow") == 0) {
                    return Yellow;
                }

                if (name.compareToIgnoreCase("red") == 0) {
                    return Red;
                }
            }

            return Unknown;
        }
    }
}
