/*
 * Robolectric unit tests for three helpers: the JSON readers that fall back to a default, the
 * dotted version comparison, and the screen's locked state. The version and screen tests also pin
 * down sign and edge-case conventions that callers depend on.
 */
package com.cynetor.vncore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void jsonOptionalsGiveTheDefaultForMissingOrNull() throws Exception {
        JSONObject json = new JSONObject("{\"name\":\"Gate A\",\"none\":null,\"count\":3,\"host\":\"http://h\"}");
        assertEquals("Gate A", Utils.JSON.optString(json, "name", "x"));
        assertEquals("x", Utils.JSON.optString(json, "none", "x"));
        assertEquals("x", Utils.JSON.optString(json, "missing", "x"));
        assertEquals(3, Utils.JSON.optInt(json, "count", -1));
        assertEquals(-1, Utils.JSON.optInt(json, "none", -1));
        assertEquals(true, Utils.JSON.optBoolean(json, "missing", true));
        // optUrl does more than read the string: a host without a path comes back with a trailing
        // slash.
        assertEquals("http://h/", Utils.JSON.optUrl(json, "host", null));
        assertEquals(null, Utils.JSON.optUrl(json, "none", null));
    }

    @Test
    public void compareVersionIsPositiveWhenTheFirstIsOlder() {
        // Versions are compared part by part, and the result is positive when the first is older:
        // here 4 < 5 in the second part.
        assertTrue(Utils.Str.compareVersion("1.4.12", "1.5") > 0);
        // Parts compare as numbers, so 10 beats 9. A plain string comparison would rank "1.9"
        // higher.
        assertTrue(Utils.Str.compareVersion("1.10", "1.9") < 0);
        // Missing trailing parts count as zero, so "2.0" and "2.0.0" are equal.
        assertEquals(0, Utils.Str.compareVersion("2.0", "2.0.0"));
        // A null second version makes the result negative, as if the first were newer.
        assertTrue(Utils.Str.compareVersion("1.4.12", null) < 0);
    }

    @Test
    public void aScreenInUseIsUnlockedAndAScreenOffIsLocked() {
        Context context = RuntimeEnvironment.getApplication();
        Screen.initialize(context);
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Screen's answer follows the PowerManager's interactive flag, which the shadow sets here.
        shadowOf(power).setIsInteractive(true);
        assertTrue(Screen.isUnlocked());
        assertFalse(Screen.isLocked());
        shadowOf(power).setIsInteractive(false);
        assertTrue(Screen.isLocked());
        assertFalse(Screen.isUnlocked());
    }
}
