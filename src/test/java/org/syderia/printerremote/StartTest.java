/*
 * Checks that show on a fresh MainApp logs, under the PrinterRemote tag, that the native library
 * was loaded, reading Robolectric's captured log.
 */
package org.syderia.printerremote;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void showLoadsTheNativeLibrary() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new MainApp(activity, 0).show();
        assertTrue(ShadowLog.getLogsForTag("PrinterRemote").stream()
                .anyMatch(log -> log.msg.equals("run(): native library loaded")));
    }
}
