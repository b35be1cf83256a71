/*
 * Writes Storage values, runs initInstance again on the same context, and reads them back, so the
 * values are shown to persist across instances. After reset, a new instance finds the values gone.
 */
package com.cynetor.vncore.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Test
    public void valuesOutliveTheInstanceUntilReset() {
        Context context = RuntimeEnvironment.getApplication();
        Storage.initInstance(context);
        Storage.getInstance().setData(Storage.DataType.UI_CONFIG, "{\"tabs\":[]}");
        // Storing null leaves the key reading back as null after the second initInstance.
        Storage.getInstance().setData(Storage.DataType.USER_UUID, null);

        Storage.initInstance(context);
        assertEquals("{\"tabs\":[]}", Storage.getInstance().getData(Storage.DataType.UI_CONFIG));
        assertNull(Storage.getInstance().getData(Storage.DataType.USER_UUID));

        // reset clears the persisted values, so the next instance finds UI_CONFIG empty.
        Storage.getInstance().reset();
        Storage.initInstance(context);
        assertNull(Storage.getInstance().getData(Storage.DataType.UI_CONFIG));
    }
}
