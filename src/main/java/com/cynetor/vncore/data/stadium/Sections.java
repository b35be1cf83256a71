/*
 * Maps each level name to the list of section names it contains, keeping the order in which levels
 * appear in the JSON. The map is filled from an array of {level, sections} objects. It then
 * answers which level a section belongs to, and whether a section or a seat lies in a suite level.
 */
package com.cynetor.vncore.data.stadium;

import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sections extends LinkedHashMap<String,ArrayList<String>> {
    private static final long serialVersionUID = 1L;

    protected Sections() { }

    protected Sections(JSONArray jSections) {
        load(jSections);
    }

    public static Sections fromJSON(JSONArray jSections) {
        return jSections != null ? new Sections(jSections) : null;
    }

    protected void load(JSONArray jSections) {
        // Clears first so that a reload replaces the map. Entries missing a level or a sections
        // array are skipped, and a repeated level name replaces the earlier list.
        clear();
        for (int iLevel = 0; iLevel < jSections.length(); iLevel++) {
            JSONObject jLevel = jSections.optJSONObject(iLevel);
            String levelName = jLevel != null ? Utils.JSON.optString(jLevel, "level", null) : null;
            JSONArray jLevelSections = jLevel != null ? jLevel.optJSONArray("sections") : null;
            if ((levelName != null) && (jLevelSections != null)) {
                ArrayList<String> levelSections = new ArrayList<>();
                for (int iSection = 0; iSection < jLevelSections.length(); iSection++) {
                    String section = jLevelSections.optString(iSection);
                    if (section != null) {
                        levelSections.add(section);
                    }
                }
                put(levelName, levelSections);
            }
        }
    }



    /**
     * The match ignores case and the first match in insertion order wins, so a section listed
     * under two levels resolves to the earlier one; an unknown or null section gives null.
     */
    public String getSectionLevel(String section) {
        if (section != null) {
            for (Map.Entry<String, ArrayList<String>> entry: entrySet()) {
                for (String levelSection: entry.getValue()) {
                    if (levelSection.compareToIgnoreCase(section) == 0) {
                        return entry.getKey();
                    }
                }
            }
        }
        return null;
    }


    public static boolean isSuiteLevel(String level) {
        return (level != null) && (level.compareToIgnoreCase("suite") == 0);
    }


    public boolean isSuiteSection(String section) {
        return (section != null) && isSuiteLevel(getSectionLevel(section));
    }


    public boolean isSuiteSeat(Seat seat) {
        return (seat != null) && isSuiteSection(seat.getSection());
    }
}
