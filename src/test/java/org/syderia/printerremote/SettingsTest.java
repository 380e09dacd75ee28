/*
 * Checks setParameter and getLastError on a fresh MainApp per test. Names must be accepted trimmed
 * and in any case, and bad names and values rejected with specific codes. The last error must be
 * handed out once and cleared by a later success.
 */
package org.syderia.printerremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainApp app;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = new MainApp(activity, 0);
    }

    private void assertRejected(String name, double value, String code) {
        assertFalse(name + "=" + value, app.setParameter(name, value));
        assertEquals(name + "=" + value, code, app.getLastError());
    }

    @Test
    public void acceptsEachNameTrimmedInAnyCase() {
        String[] names = {" DPI ", "Width", "HEIGHT", "marginLeft", " MARGINRIGHT", "margintop ", "MarginBottom"};
        for (String name : names) {
            assertTrue(name, app.setParameter(name, 1));
            assertNull(name, app.getLastError());
        }
        // A margin of zero is accepted, while dpi 0 is rejected below.
        assertTrue(app.setParameter("marginLeft", 0));
    }

    @Test
    public void rejectsBadNamesAndValues() {
        assertRejected(null, 1, "param_name_empty");
        assertRejected("", 1, "param_name_empty");
        assertRejected("   ", 1, "param_name_empty");
        assertRejected("dpi", Double.NaN, "param_value_invalid");
        assertRejected("width", Double.POSITIVE_INFINITY, "param_value_invalid");
        assertRejected("dpi", 0, "param_value_invalid");
        assertRejected("width", -1, "param_value_invalid");
        // A positive but tiny height is rejected too, so being above zero is not enough.
        assertRejected("height", 1e-50, "param_value_invalid");
        assertRejected("marginBottom", -0.5, "param_value_invalid");
        assertRejected("depth", 1, "param_unknown");
    }

    @Test
    public void lastErrorIsGivenOnceAndClearedBySuccess() {
        assertFalse(app.setParameter("depth", 1));
        assertEquals("param_unknown", app.getLastError());
        // The second read gives null: reading the error clears it.
        assertNull(app.getLastError());

        assertFalse(app.setParameter("depth", 1));
        assertTrue(app.setParameter("dpi", 300));
        // A successful call clears the unread param_unknown left by the failed one.
        assertNull(app.getLastError());
    }
}
