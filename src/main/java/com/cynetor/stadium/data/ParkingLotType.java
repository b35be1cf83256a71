/*
 * Maps parking lot codes to an int type, and maps each type to a display name, a color int and
 * three drawable resource ids. fromString turns a text code into one of the int constants below.
 * The getters switch on that int and fall back to a default branch for Unknown or any unlisted
 * value. The nested Types class forwards each call to these static methods so the tickets module
 * can use them through its Tickets.Ticket.ParkingType interface. The VIP type is shown as red: its
 * name is "Red" and its drawables are the _red variants.
 */
package com.cynetor.stadium.data;

import com.cynetor.stadium.R;
import com.cynetor.vncore.data.tickets.Tickets;

public class ParkingLotType {
    /**
     * Returned by fromString when the code is null, has fewer than three characters or matches no
     * known code; every getter below handles it through its default branch.
     */
    public final static int Unknown = -1;
    public final static int Blue = 1;
    public final static int Gold = 2;
    public final static int VIP = 3;
    public final static int Green = 4;
    public final static int Purple = 5;
    public final static int Yellow = 6;

    /**
     * Adapter holding no state whose methods only delegate to the static methods of the outer
     * class, so any instance behaves like any other.
     */
    public static class Types implements Tickets.Ticket.ParkingType {
        @Override
        public int fromString(String orgString) {
            return ParkingLotType.fromString(orgString);
        }

        @Override
        public String getName(int parkingLotType) {
            return ParkingLotType.getName(parkingLotType);
        }

        @Override
        public int getColor(int parkingLotType) {
            return ParkingLotType.getColor(parkingLotType);
        }

        @Override
        public int getHeadingImageId(int parkingLotType) { return ParkingLotType.getHeadingImageId(parkingLotType); }

        @Override
        public int getListImageId(int parkingLotType) { return ParkingLotType.getListImageId(parkingLotType); }

        @Override
        public int getCardImageId(int parkingLotType) { return ParkingLotType.getCardImageId(parkingLotType); }
    }

    /**
     * Matches only the first three characters, ignoring case, so "Blue" and "BLUE LOT" reduce to
     * "Blu" and "BLU" and both give Blue. An input with fewer than three characters stays whole
     * and cannot equal any of the three-letter codes, so it gives Unknown.
     */
    public static int fromString(String orgString) {
        String name = orgString;

        // Truncates only when there are at least three characters, which keeps substring(0, 3)
        // from throwing on short input.
        if(name != null && name.length() > 2)
            name = name.substring(0, 3);

        if (name != null) {
            if(name.compareToIgnoreCase("BLU") == 0) {
                return Blue;
            }
            else if(name.compareToIgnoreCase("GLD") == 0) {
                return Gold;
            }
            else if(name.compareToIgnoreCase("VIP") == 0) {
                return VIP;
            }
            else if(name.compareToIgnoreCase("RED") == 0) {
                return VIP;
            }
            else if(name.compareToIgnoreCase("GRN") == 0) {
                return Green;
            }
            else if(name.compareToIgnoreCase("PUR") == 0) {
                return Purple;
            }
            else if(name.compareToIgnoreCase("YEL") == 0) {
                return Yellow;
            }
        }
        return Unknown;
    }

    /**
     * Returns a packed color int for the type. Gold and Yellow share the same value, and Unknown
     * or any unlisted type gets 0.
     */
    public static int getColor(int parkingLotType) {
        int color = 0;
        switch(parkingLotType) {
            case Blue:
                color = -11436909;
                break;
            case Gold:
                color = -3228606;
                break;
            case Yellow:
                color = -3228606;
                break;
            case Green:
                color = -16207836;
                break;
            case Purple:
                color = -11059057;
                break;
            case VIP:
                color = -5636096;
                break;
            default:
                color = 0;
                break;
        }
        return color;
    }

    /**
     * VIP is named "Red", matching the "RED" code that fromString also accepts. Any other int,
     * including Unknown, gives "Unknown".
     */
    public static String getName(int parkingLotType) {
        String name;
        switch(parkingLotType) {
            case Blue:
                name = "Blue";
                break;
            case Gold:
                name = "Gold";
                break;
            case VIP:
                name = "Red";
                break;
            case Green:
                name = "Green";
                break;
            case Purple:
                name = "Purple";
                break;
            case Yellow:
                name = "Yellow";
                break;
            default:
                name = "Unknown";
                break;
        }
        return name;
    }

    /**
     * Every branch assigns a drawable, and the default branch returns the plain heading drawable,
     * so each input yields a resource id.
     */
    public static int getHeadingImageId(int parkingLotType) {
        int imageId;
        switch(parkingLotType) {
            case Blue:
                imageId = R.drawable.parking_detail_heading_blue;
                break;
            case Gold:
                imageId = R.drawable.parking_detail_heading_gold;
                break;
            case VIP:
                imageId = R.drawable.parking_detail_heading_red;
                break;
            case Green:
                imageId = R.drawable.parking_detail_heading_green;
                break;
            case Purple:
                imageId = R.drawable.parking_detail_heading_purple;
                break;
            case Yellow:
                imageId = R.drawable.parking_detail_heading_yellow;
                break;
            default:
                imageId = R.drawable.parking_detail_heading;
                break;
        }
        return imageId;
    }

    /**
     * Same mapping for list blocks: VIP uses the _red variant and unlisted types get the plain
     * block.
     */
    public static int getListImageId(int parkingLotType) {
        int imageId;
        switch(parkingLotType) {
            case Blue:
                imageId = R.drawable.parking_list_block_blue;
                break;
            case Gold:
                imageId = R.drawable.parking_list_block_gold;
                break;
            case VIP:
                imageId = R.drawable.parking_list_block_red;
                break;
            case Green:
                imageId = R.drawable.parking_list_block_green;
                break;
            case Purple:
                imageId = R.drawable.parking_list_block_purple;
                break;
            case Yellow:
                imageId = R.drawable.parking_list_block_yellow;
                break;
            default:
                imageId = R.drawable.parking_list_block;
                break;
        }
        return imageId;
    }

    /**
     * Card backgrounds follow the same pattern, and the default is the uncolored parking_card_bg1.
     */
    public static int getCardImageId(int parkingLotType) {
        int imageId;
        switch(parkingLotType) {
            case Blue:
                imageId = R.drawable.parking_card_bg1_blue;
                break;
            case Gold:
                imageId = R.drawable.parking_card_bg1_gold;
                break;
            case VIP:
                imageId = R.drawable.parking_card_bg1_red;
                break;
            case Green:
                imageId = R.drawable.parking_card_bg1_green;
                break;
            case Purple:
                imageId = R.drawable.parking_card_bg1_purple;
                break;
            case Yellow:
                imageId = R.drawable.parking_card_bg1_yellow;
                break;
            default:
                imageId = R.drawable.parking_card_bg1;
                break;
        }
        return imageId;
    }

}
