/*
 * Runs the add-in end to end from the command line: builds an Activity under Robolectric, creates
 * MainApp and calls show. It then applies each name=value pair from the params property through
 * setParameter and prints the PDF named by the pdf property to the printer address in the given
 * language. Each boolean result is echoed together with getLastError.
 */
package org.syderia.printerremote;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host platform: starts the add-in, sets the label and prints one PDF. Run as
 * mvn -q test -Dtest=HostExample -Dpdf=FILE -Dprinter=HOST:PORT -Dlanguage=LANG [-Dparams=name=value,...]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard output, so the add-in's log lines appear
        // beside the results.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApp app = new MainApp(activity, 0);
        app.show();

        String params = System.getProperty("params", "");
        // An empty or absent params property yields no pairs; split("=", 2) keeps any later '=' in
        // the value; a pair without '=' or with a non-numeric value throws.
        for (String pair : params.isEmpty() ? new String[0] : params.split(",")) {
            String[] nameValue = pair.split("=", 2);
            boolean result = app.setParameter(nameValue[0], Double.parseDouble(nameValue[1]));
            System.out.println("setParameter(" + nameValue[0] + ", " + nameValue[1] + "): " + result
                    + ", last error " + app.getLastError());
        }

        byte[] pdf = Files.readAllBytes(Path.of(System.getProperty("pdf")));
        boolean result = app.print(System.getProperty("printer"), System.getProperty("language"), pdf);
        System.out.println("print: " + result + ", last error " + app.getLastError());
    }
}
