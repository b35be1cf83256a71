/*
 * Resolves typefaces from .otf font assets, and maps style codes and size indexes to concrete
 * fonts and point sizes. Style codes go through create(int) or getWeightName, which turn them into
 * a weight suffix. createTypeface and create(int) both build a "Family-Weight" name and check the
 * shared m_FontsMap cache; only on a miss do they load fonts/<name>.otf through createFont.
 * createTypeface adds two fallbacks: the StagSans family with the same weight, then the platform
 * default typeface. FontSize is separate from loading: it picks one of three sizes per index from
 * the diagonal class that Screen computes, so Screen must be initialized before sizes are read.
 */
package com.cynetor.vncore.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members, so the typeface cache it keeps lives as long as the class stays
 * loaded.
 */
public class Font {

    /***********************************************************************************************
     * Style:
     ***********************************************************************************************/
    public static class Style {

        /**
         * Unknown has no case in create(int) or getWeightName, so it yields an empty weight name.
         */
        public static final int Unknown = 0;          // Unknown style
        public static final int Awesome = 1;          // Awesome style
        public static final int Black = 2;            // Black style
        public static final int BlackItalic = 3;      // Black italic style
        /**
         * DoubleBold loads the "Bold" file weight, while Bold below loads "Semibold", so a code's
         * name does not match the weight suffix it selects.
         */
        public static final int DoubleBold = 4;       // Double bold style
        public static final int DoubleBoldItalic = 5; // Double bold italic style
        public static final int Book = 6;             // Book style
        public static final int BookItalic = 7;       // Book italic style
        public static final int Light = 8;            // Light style
        public static final int LightItalic = 9;      // Light italic style

        /**
         * The codes are not contiguous: 10 to 15 and 26 to 31 are unused. Any value with no case
         * in the switches behaves like Unknown.
         */
        public static final int Regular = 16;         // Regular style
        public static final int RegularItalic = 17;   // Regular italic style
        public static final int Medium = 18;          // Medium style
        public static final int MediumItalic = 19;    // Medium italic style
        public static final int Bold = 20;            // Bold style
        public static final int BoldItalic = 21;      // Bold italic style
        public static final int Thin = 22;            // Thin style
        public static final int ThinItalic = 23;      // Thin italic style

        /**
         * The Stag codes select the same DEFAULT_FAMILY weights as DoubleBold, Book and Bold, so
         * create(int) returns identical typefaces for each pair.
         */
        public static final int StagDoubleBold = 24;  // Stag Sans double bold style
        public static final int StagBook = 25;        // Stag Sans book style;

        public static final int StagBold = 32;        // Stag Sans Bold style
    }

    /***********************************************************************************************
     * FontSize:
     ***********************************************************************************************/
    public static class FontSize {

        /**
         * Number of rows in m_ScreenFonts, so valid indexes for getFontSize run from 0 to 199. The
         * static block below fills every one of the 200 rows.
         */
        public  static final int FONTS_COUNT = 200;

        /**
         * Each row holds three sizes, ordered phone, medium and large at positions 0, 1 and 2. In
         * every row the large size equals the row index.
         */
        public static int[][] m_ScreenFonts = new int[FONTS_COUNT][];
        /**
         * Chooses a column from the current Screen diagonal. Above 4 and up to 5 inches takes
         * column 1, and above 5 takes column 2. A diagonal of 4 or less takes column 0; this
         * includes the diagonal of 0 left before Screen is initialized. Example: row 20 is {13,
         * 16, 20}, so a 4.5-inch screen gets 16, a 5.5-inch screen 20 and a 3.8-inch screen 13. An
         * index outside 0 to 199 throws ArrayIndexOutOfBoundsException.
         */
        public static int getFontSize(int index) {
            int [] fonts = m_ScreenFonts[index];
            // The ranges tested by isMedium and isLarge do not overlap, so testing medium first
            // changes no result.
            return (Screen.isMedium()) ? fonts[1] : ((Screen.isLarge()) ? fonts[2] : fonts[0]);
        }

        //The fonts array determines pt sizes as: {size_pt_phone, size_pt_md_phone, size_pt_lg_phone}
        static {
            // Down the table the medium column grows by roughly 0.8 and the phone column by
            // roughly 0.64 per index. For example, row 100 is {64, 80, 100} and row 199 is {127,
            // 159, 199}. The lowest rows repeat values because the sizes are whole numbers.
            m_ScreenFonts[0] = new int[] { 0, 0, 0 };
            m_ScreenFonts[1] = new int[] { 1, 1, 1 };
            m_ScreenFonts[2] = new int[] { 2, 2, 2 };
            m_ScreenFonts[3] = new int[] { 2, 2, 3 };
            m_ScreenFonts[4] = new int[] { 2, 3, 4 };
            m_ScreenFonts[5] = new int[] { 3, 4, 5 };
            m_ScreenFonts[6] = new int[] { 4, 5, 6 };
            m_ScreenFonts[7] = new int[] { 5, 6, 7 };
            m_ScreenFonts[8] = new int[] { 5, 6, 8 };
            m_ScreenFonts[9] = new int[] { 6, 7, 9 };
            m_ScreenFonts[10] = new int[] { 6, 8, 10 };
            m_ScreenFonts[11] = new int[] { 7, 9, 11 };
            m_ScreenFonts[12] = new int[] { 8, 10, 12 };
            m_ScreenFonts[13] = new int[] { 8, 10, 13 };
            m_ScreenFonts[14] = new int[] { 9, 11, 14 };
            m_ScreenFonts[15] = new int[] { 10, 12, 15 };
            m_ScreenFonts[16] = new int[] { 10, 13, 16 };
            m_ScreenFonts[17] = new int[] { 11, 14, 17 };
            m_ScreenFonts[18] = new int[] { 11, 14, 18 };
            m_ScreenFonts[19] = new int[] { 12, 15, 19 };
            m_ScreenFonts[20] = new int[] { 13, 16, 20 };
            m_ScreenFonts[21] = new int[] { 14, 17, 21 };
            m_ScreenFonts[22] = new int[] { 14, 18, 22 };
            m_ScreenFonts[23] = new int[] { 14, 18, 23 };
            m_ScreenFonts[24] = new int[] { 15, 19, 24 };
            m_ScreenFonts[25] = new int[] { 16, 20, 25 };
            m_ScreenFonts[26] = new int[] { 17, 21, 26 };
            m_ScreenFonts[27] = new int[] { 18, 22, 27 };
            m_ScreenFonts[28] = new int[] { 18, 22, 28 };
            m_ScreenFonts[29] = new int[] { 18, 23, 29 };
            m_ScreenFonts[30] = new int[] { 19, 24, 30 };
            m_ScreenFonts[31] = new int[] { 20, 25, 31 };
            m_ScreenFonts[32] = new int[] { 21, 26, 32 };
            m_ScreenFonts[33] = new int[] { 21, 26, 33 };
            m_ScreenFonts[34] = new int[] { 22, 27, 34 };
            m_ScreenFonts[35] = new int[] { 22, 28, 35 };
            m_ScreenFonts[36] = new int[] { 23, 29, 36 };
            m_ScreenFonts[37] = new int[] { 24, 30, 37 };
            m_ScreenFonts[38] = new int[] { 24, 30, 38 };
            m_ScreenFonts[39] = new int[] { 25, 31, 39 };
            m_ScreenFonts[40] = new int[] { 26, 32, 40 };
            m_ScreenFonts[41] = new int[] { 26, 33, 41 };
            m_ScreenFonts[42] = new int[] { 27, 34, 42 };
            m_ScreenFonts[43] = new int[] { 27, 34, 43 };
            m_ScreenFonts[44] = new int[] { 28, 35, 44 };
            m_ScreenFonts[45] = new int[] { 29, 36, 45 };
            m_ScreenFonts[46] = new int[] { 30, 37, 46 };
            m_ScreenFonts[47] = new int[] { 30, 38, 47 };
            m_ScreenFonts[48] = new int[] { 30, 38, 48 };
            m_ScreenFonts[49] = new int[] { 31, 39, 49 };
            m_ScreenFonts[50] = new int[] { 32, 40, 50 };
            m_ScreenFonts[51] = new int[] { 33, 41, 51 };
            m_ScreenFonts[52] = new int[] { 34, 42, 52 };
            m_ScreenFonts[53] = new int[] { 34, 42, 53 };
            m_ScreenFonts[54] = new int[] { 34, 43, 54 };
            m_ScreenFonts[55] = new int[] { 35, 44, 55 };
            m_ScreenFonts[56] = new int[] { 36, 45, 56 };
            m_ScreenFonts[57] = new int[] { 37, 46, 57 };
            m_ScreenFonts[58] = new int[] { 37, 46, 58 };
            m_ScreenFonts[59] = new int[] { 38, 47, 59 };
            m_ScreenFonts[60] = new int[] { 38, 48, 60 };
            m_ScreenFonts[61] = new int[] { 39, 49, 61 };
            m_ScreenFonts[62] = new int[] { 40, 50, 62 };
            m_ScreenFonts[63] = new int[] { 40, 50, 63 };
            m_ScreenFonts[64] = new int[] { 41, 51, 64 };
            m_ScreenFonts[65] = new int[] { 42, 52, 65 };
            m_ScreenFonts[66] = new int[] { 42, 53, 66 };
            m_ScreenFonts[67] = new int[] { 43, 54, 67 };
            m_ScreenFonts[68] = new int[] { 43, 54, 68 };
            m_ScreenFonts[69] = new int[] { 44, 55, 69 };
            m_ScreenFonts[70] = new int[] { 45, 56, 70 };
            m_ScreenFonts[71] = new int[] { 46, 57, 71 };
            m_ScreenFonts[72] = new int[] { 46, 58, 72 };
            m_ScreenFonts[73] = new int[] { 46, 58, 73 };
            m_ScreenFonts[74] = new int[] { 47, 59, 74 };
            m_ScreenFonts[75] = new int[] { 48, 60, 75 };
            m_ScreenFonts[76] = new int[] { 49, 61, 76 };
            m_ScreenFonts[77] = new int[] { 50, 62, 77 };
            m_ScreenFonts[78] = new int[] { 50, 62, 78 };
            m_ScreenFonts[79] = new int[] { 50, 63, 79 };
            m_ScreenFonts[80] = new int[] { 51, 64, 80 };
            m_ScreenFonts[81] = new int[] { 52, 65, 81 };
            m_ScreenFonts[82] = new int[] { 53, 66, 82 };
            m_ScreenFonts[83] = new int[] { 53, 66, 83 };
            m_ScreenFonts[84] = new int[] { 54, 67, 84 };
            m_ScreenFonts[85] = new int[] { 54, 68, 85 };
            m_ScreenFonts[86] = new int[] { 55, 69, 86 };
            m_ScreenFonts[87] = new int[] { 56, 70, 87 };
            m_ScreenFonts[88] = new int[] { 56, 70, 88 };
            m_ScreenFonts[89] = new int[] { 57, 71, 89 };
            m_ScreenFonts[90] = new int[] { 58, 72, 90 };
            m_ScreenFonts[91] = new int[] { 58, 73, 91 };
            m_ScreenFonts[92] = new int[] { 59, 74, 92 };
            m_ScreenFonts[93] = new int[] { 59, 74, 93 };
            m_ScreenFonts[94] = new int[] { 60, 75, 94 };
            m_ScreenFonts[95] = new int[] { 61, 76, 95 };
            m_ScreenFonts[96] = new int[] { 62, 77, 96 };
            m_ScreenFonts[97] = new int[] { 62, 78, 97 };
            m_ScreenFonts[98] = new int[] { 62, 78, 98 };
            m_ScreenFonts[99] = new int[] { 63, 79, 99 };
            m_ScreenFonts[100] = new int[] { 64, 80, 100 };
            m_ScreenFonts[101] = new int[] { 65, 81, 101 };
            m_ScreenFonts[102] = new int[] { 66, 82, 102 };
            m_ScreenFonts[103] = new int[] { 66, 82, 103 };
            m_ScreenFonts[104] = new int[] { 66, 83, 104 };
            m_ScreenFonts[105] = new int[] { 67, 84, 105 };
            m_ScreenFonts[106] = new int[] { 68, 85, 106 };
            m_ScreenFonts[107] = new int[] { 69, 86, 107 };
            m_ScreenFonts[108] = new int[] { 69, 86, 108 };
            m_ScreenFonts[109] = new int[] { 70, 87, 109 };
            m_ScreenFonts[110] = new int[] { 70, 88, 110 };
            m_ScreenFonts[111] = new int[] { 71, 89, 111 };
            m_ScreenFonts[112] = new int[] { 72, 90, 112 };
            m_ScreenFonts[113] = new int[] { 72, 90, 113 };
            m_ScreenFonts[114] = new int[] { 73, 91, 114 };
            m_ScreenFonts[115] = new int[] { 74, 92, 115 };
            m_ScreenFonts[116] = new int[] { 74, 93, 116 };
            m_ScreenFonts[117] = new int[] { 75, 94, 117 };
            m_ScreenFonts[118] = new int[] { 75, 94, 118 };
            m_ScreenFonts[119] = new int[] { 76, 95, 119 };
            m_ScreenFonts[120] = new int[] { 77, 96, 120 };
            m_ScreenFonts[121] = new int[] { 78, 97, 121 };
            m_ScreenFonts[122] = new int[] { 78, 98, 122 };
            m_ScreenFonts[123] = new int[] { 78, 98, 123 };
            m_ScreenFonts[124] = new int[] { 79, 99, 124 };
            m_ScreenFonts[125] = new int[] { 80, 100, 125 };
            m_ScreenFonts[126] = new int[] { 81, 101, 126 };
            m_ScreenFonts[127] = new int[] { 82, 102, 127 };
            m_ScreenFonts[128] = new int[] { 82, 102, 128 };
            m_ScreenFonts[129] = new int[] { 82, 103, 129 };
            m_ScreenFonts[130] = new int[] { 83, 104, 130 };
            m_ScreenFonts[131] = new int[] { 84, 105, 131 };
            m_ScreenFonts[132] = new int[] { 85, 106, 132 };
            m_ScreenFonts[133] = new int[] { 85, 106, 133 };
            m_ScreenFonts[134] = new int[] { 86, 107, 134 };
            m_ScreenFonts[135] = new int[] { 86, 108, 135 };
            m_ScreenFonts[136] = new int[] { 87, 109, 136 };
            m_ScreenFonts[137] = new int[] { 88, 110, 137 };
            m_ScreenFonts[138] = new int[] { 88, 110, 138 };
            m_ScreenFonts[139] = new int[] { 89, 111, 139 };
            m_ScreenFonts[140] = new int[] { 90, 112, 140 };
            m_ScreenFonts[141] = new int[] { 90, 113, 141 };
            m_ScreenFonts[142] = new int[] { 91, 114, 142 };
            m_ScreenFonts[143] = new int[] { 91, 114, 143 };
            m_ScreenFonts[144] = new int[] { 92, 115, 144 };
            m_ScreenFonts[145] = new int[] { 93, 116, 145 };
            m_ScreenFonts[146] = new int[] { 94, 117, 146 };
            m_ScreenFonts[147] = new int[] { 94, 118, 147 };
            m_ScreenFonts[148] = new int[] { 94, 118, 148 };
            m_ScreenFonts[149] = new int[] { 95, 119, 149 };
            m_ScreenFonts[150] = new int[] { 96, 120, 150 };
            m_ScreenFonts[151] = new int[] { 97, 121, 151 };
            m_ScreenFonts[152] = new int[] { 98, 122, 152 };
            m_ScreenFonts[153] = new int[] { 98, 122, 153 };
            m_ScreenFonts[154] = new int[] { 98, 123, 154 };
            m_ScreenFonts[155] = new int[] { 99, 124, 155 };
            m_ScreenFonts[156] = new int[] { 100, 125, 156 };
            m_ScreenFonts[157] = new int[] { 101, 126, 157 };
            m_ScreenFonts[158] = new int[] { 101, 126, 158 };
            m_ScreenFonts[159] = new int[] { 102, 127, 159 };
            m_ScreenFonts[160] = new int[] { 102, 128, 160 };
            m_ScreenFonts[161] = new int[] { 103, 129, 161 };
            m_ScreenFonts[162] = new int[] { 104, 130, 162 };
            m_ScreenFonts[163] = new int[] { 104, 130, 163 };
            m_ScreenFonts[164] = new int[] { 105, 131, 164 };
            m_ScreenFonts[165] = new int[] { 106, 132, 165 };
            m_ScreenFonts[166] = new int[] { 106, 133, 166 };
            m_ScreenFonts[167] = new int[] { 107, 134, 167 };
            m_ScreenFonts[168] = new int[] { 107, 134, 168 };
            m_ScreenFonts[169] = new int[] { 108, 135, 169 };
            m_ScreenFonts[170] = new int[] { 109, 136, 170 };
            m_ScreenFonts[171] = new int[] { 110, 137, 171 };
            m_ScreenFonts[172] = new int[] { 110, 138, 172 };
            m_ScreenFonts[173] = new int[] { 110, 138, 173 };
            m_ScreenFonts[174] = new int[] { 111, 139, 174 };
            m_ScreenFonts[175] = new int[] { 112, 140, 175 };
            m_ScreenFonts[176] = new int[] { 113, 141, 176 };
            m_ScreenFonts[177] = new int[] { 114, 142, 177 };
            m_ScreenFonts[178] = new int[] { 114, 142, 178 };
            m_ScreenFonts[179] = new int[] { 114, 143, 179 };
            m_ScreenFonts[180] = new int[] { 115, 144, 180 };
            m_ScreenFonts[181] = new int[] { 116, 145, 181 };
            m_ScreenFonts[182] = new int[] { 117, 146, 182 };
            m_ScreenFonts[183] = new int[] { 117, 146, 183 };
            m_ScreenFonts[184] = new int[] { 118, 147, 184 };
            m_ScreenFonts[185] = new int[] { 118, 148, 185 };
            m_ScreenFonts[186] = new int[] { 119, 149, 186 };
            m_ScreenFonts[187] = new int[] { 120, 150, 187 };
            m_ScreenFonts[188] = new int[] { 120, 150, 188 };
            m_ScreenFonts[189] = new int[] { 121, 151, 189 };
            m_ScreenFonts[190] = new int[] { 122, 152, 190 };
            m_ScreenFonts[191] = new int[] { 122, 153, 191 };
            m_ScreenFonts[192] = new int[] { 123, 154, 192 };
            m_ScreenFonts[193] = new int[] { 123, 154, 193 };
            m_ScreenFonts[194] = new int[] { 124, 155, 194 };
            m_ScreenFonts[195] = new int[] { 125, 156, 195 };
            m_ScreenFonts[196] = new int[] { 126, 157, 196 };
            m_ScreenFonts[197] = new int[] { 126, 158, 197 };
            m_ScreenFonts[198] = new int[] { 126, 158, 198 };
            // This is the last row. Adding rows needs FONTS_COUNT raised first, because the array
            // is allocated with that length before this block runs.
            m_ScreenFonts[199] = new int[] { 127, 159, 199 };
        }
    }

    /***********************************************************************************************
     * Constants:
     ***********************************************************************************************/
    public static final double FONT_RATIO = 1.3;
    /**
     * Family used by create(int) for every style code, and by createTypeface as the second try
     * when the requested family has no loadable file.
     */
    public static final String DEFAULT_FAMILY = "StagSans";

    /***********************************************************************************************
     * Members:
     ***********************************************************************************************/
    private static Map<String, Typeface> m_FontsMap = new  HashMap<String, Typeface>();

    /***********************************************************************************************
     * Methods:
     ***********************************************************************************************/
    public static android.graphics.Typeface createTypeface(String family, String weight) {

        // Tries three sources in order: the requested family and weight, then StagSans with the
        // same weight, then the platform default typeface in normal style. Example: ("Roboto",
        // "Bold") tries fonts/Roboto-Bold.otf, then fonts/StagSans-Bold.otf. A null family always
        // fails the first try, because create returns null for it without any lookup.
        android.graphics.Typeface typeface = create(family, weight);
        if (typeface == null) {
            typeface = create(DEFAULT_FAMILY, weight);
        }

        if (typeface == null) {
            // Last resort, reached only when neither asset loads. The failed names are never
            // cached, so both asset lookups are repeated on every later call with the same
            // arguments.
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, Typeface.NORMAL);
        }

        return typeface;
    }


    /**
     * Builds the cache key and asset base name from the family, plus a hyphen and the weight when
     * the weight is non-null. ("StagSans", "Book") gives "StagSans-Book", and ("StagSans", null)
     * gives just "StagSans". A typeface already in m_FontsMap is returned without touching assets.
     * A failed load stores nothing, so the same missing name is tried again on the next call.
     */
    private static android.graphics.Typeface create(String family, String weight) {
        android.graphics.Typeface typeface = null;

        if (family != null) {
            // An empty weight still adds the hyphen, so the empty name passed for unmatched style
            // codes produces "StagSans-".
            String fontName = String.format("%s%s", family, (weight != null) ? "-" + weight : "");
            typeface = m_FontsMap.get(fontName);
            if (typeface == null) {
                typeface = createFont(fontName);
            }
            // Only non-null results are stored, because a stored null could not be told apart from
            // a missing key by get.
            if (typeface != null) {
                m_FontsMap.put(fontName, typeface);
            }
        }
        return typeface;
    }

    /**
     * Maps a Style code to a weight suffix and always loads it from DEFAULT_FAMILY, with no
     * fallback to the platform default. It can therefore return null when the file is missing.
     * Some codes share a file: DoubleBold and StagDoubleBold load "Bold", Bold and StagBold load
     * "Semibold", and Book and StagBook load "Book". Awesome loads StagSans-FontAwesome rather
     * than a family of its own.
     */
    public static android.graphics.Typeface create(int style) {
        // Stays empty for Unknown and for any code without a case below.
        String name = "";
        switch (style) {
            case com.cynetor.vncore.utils.Font.Style.Awesome:
                name = "FontAwesome";
                break;

            case com.cynetor.vncore.utils.Font.Style.Black:
                name = "Black";
                break;

            case com.cynetor.vncore.utils.Font.Style.BlackItalic:
                name = "BlackItalic";
                break;

            case com.cynetor.vncore.utils.Font.Style.DoubleBold:
                name = "Bold";
                break;

            case com.cynetor.vncore.utils.Font.Style.DoubleBoldItalic:
                name = "BoldItalic";
                break;


            case com.cynetor.vncore.utils.Font.Style.Book:
                name = "Book";
                break;

            case com.cynetor.vncore.utils.Font.Style.BookItalic:
                name = "BookItalic";
                break;

            case com.cynetor.vncore.utils.Font.Style.Light:
                name = "Light";
                break;

            case com.cynetor.vncore.utils.Font.Style.LightItalic:
                name = "LightItalic";
                break;

            case com.cynetor.vncore.utils.Font.Style.Regular:
                name = "Regular";
                break;

            case com.cynetor.vncore.utils.Font.Style.RegularItalic:
                name = "RegularItalic";
                break;

            case com.cynetor.vncore.utils.Font.Style.Medium:
                name = "Medium";
                break;

            case com.cynetor.vncore.utils.Font.Style.MediumItalic:
                name = "MediumItalic";
                break;

            case com.cynetor.vncore.utils.Font.Style.Bold:
                name = "Semibold";
                break;

            case com.cynetor.vncore.utils.Font.Style.BoldItalic:
                name = "SemiboldItalic";
                break;

            case com.cynetor.vncore.utils.Font.Style.Thin:
                name = "Thin";
                break;

            case com.cynetor.vncore.utils.Font.Style.ThinItalic:
                name = "ThinItalic";
                break;

            case com.cynetor.vncore.utils.Font.Style.StagBook:
                name = "Book";
                break;

            case com.cynetor.vncore.utils.Font.Style.StagDoubleBold:
                name = "Bold";
                break;

            case com.cynetor.vncore.utils.Font.Style.StagBold:
                name = "Semibold";
                break;
        }

        return create(DEFAULT_FAMILY, name);
    }

    /**
     * Returns the same suffix that create(int) uses for each code, without loading anything, so
     * callers can pass it as the weight to createTypeface and gain its fallbacks. The case order
     * differs, but all 21 code-to-name pairs match create(int), so a new Style must be added to
     * both switches. Unknown and unlisted codes return an empty string.
     */
    public static String getWeightName (int fontWeight) {
        String name="";
        switch (fontWeight) {
            case Font.Style.Regular:
                name = "Regular";
                break;
            case Font.Style.RegularItalic:
                name = "RegularItalic";
                break;
            case Font.Style.DoubleBold:
                name = "Bold";
                break;
            case Font.Style.DoubleBoldItalic:
                name = "BoldItalic";
                break;
            case Font.Style.BlackItalic:
                name = "BlackItalic";
                break;
            case Font.Style.Medium:
                name = "Medium";
                break;
            case Font.Style.MediumItalic:
                name = "MediumItalic";
                break;
            case Font.Style.Book:
                name = "Book";
                break;
            case Font.Style.BookItalic:
                name = "BookItalic";
                break;
            case Font.Style.Light:
                name = "Light";
                break;
            case Font.Style.LightItalic:
                name = "LightItalic";
                break;
            case Font.Style.Thin:
                name = "Thin";
                break;
            case Font.Style.ThinItalic:
                name = "ThinItalic";
                break;
            case Font.Style.Bold:
                name = "Semibold";
                break;
            case Font.Style.BoldItalic:
                name = "SemiboldItalic";
                break;
            case Font.Style.Black:
                name = "Black";
                break;
            case Font.Style.Awesome:
                name = "FontAwesome";
                break;
            case Font.Style.StagDoubleBold:
                name = "Bold";
                break;
            case Font.Style.StagBook:
                name = "Book";
                break;
            case Font.Style.StagBold:
                name = "Semibold";
                break;
        }

        return name;
    }

    /***********************************************************************************************
     * Private methods:
     ***********************************************************************************************/
    private static android.graphics.Typeface createFont(String fontName) {
        // Takes the full base name: "StagSans-Book" loads
        // "fonts/StagSans-Book.otf". Only .otf files under fonts/ are tried. The Device context
        // must already be set for the asset lookup.
        android.graphics.Typeface typeface = null;
        // The asset manager comes from the context held by Device and is read again on each cache
        // miss.
        AssetManager assets = Device.getInstance().getContext().getAssets();
        if (assets != null) {

            // A missing or unreadable asset makes createFromAsset throw. The exception is
            // swallowed, so null is returned and createTypeface moves on to its next fallback.
            try {
                typeface = android.graphics.Typeface.createFromAsset(assets, String.format("fonts/%s.otf", fontName));
            }
            catch (Exception exception) {
            }
        }

        return typeface;
    }


}
