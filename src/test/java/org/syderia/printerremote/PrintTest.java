/*
 * Checks print end to end against a loopback listener that plays the printer. Each test gets a
 * fresh MainApp, prints a generated one-page PDF and captures every byte that arrives. The bitmap
 * is then pulled out of the ZPL, TSPL, CPCL or ESC/POS job, either as hex text after a prefix or
 * as raw bytes at an offset. TSPL's bits are inverted so one shape check serves all four
 * languages. A last test walks the error codes that print leaves in getLastError.
 */
package org.syderia.printerremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /**
     * Textual IP of the loopback interface, the same address the listeners below bind to.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    // A 200 x 100 pt page: on the default 464 x 240 label it is drawn at 2.32 px a point, 4 px
    // from the top, so its black rectangle (50..150, 25..75 pt) covers x 116..348, y 62..178.
    private static final int LABEL_BYTES = 58 * 240;

    private MainApp app;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = new MainApp(activity, 0);
    }

    /** A one-page PDF with a filled black rectangle, or a PDF with no pages. */
    static byte[] pdf(boolean withPage) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (withPage) {
                PDPage page = new PDPage(new PDRectangle(200, 100));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.addRect(50, 25, 100, 50);
                    content.fill();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Prints to a listener on the loopback address and gives back what it received. */
    private byte[] printJob(String language) throws Exception {
        // Port 0 picks a free port. The backlog of 1 is enough for the single connection that each
        // job needs.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // readAllBytes returns only at end of stream, so a job whose connection the app leaves
            // open fails the 10 second wait in job.get.
            FutureTask<byte[]> job = new FutureTask<>(() -> {
                try (Socket connection = printer.accept()) {
                    return connection.getInputStream().readAllBytes();
                }
            });
            new Thread(job).start();
            assertTrue(app.print(LOOPBACK + ":" + printer.getLocalPort(), language, pdf(true)));
            return job.get(10, TimeUnit.SECONDS);
        }
    }

    private static String text(byte[] bytes) {
        // ISO-8859-1 maps each byte to one char, so binary raster bytes survive and string offsets
        // equal byte offsets, which rawAfter relies on with header.length().
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Two hex digits make one byte, high digit first; an odd trailing digit is dropped.
     */
    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hexAfter(String job, String prefix) {
        int start = job.indexOf(prefix);
        assertTrue(prefix, start >= 0);
        start += prefix.length();
        // The hex runs from the prefix up to the next CRLF; if no CRLF follows, indexOf gives -1
        // and substring throws.
        return job.substring(start, job.indexOf("\r\n", start));
    }

    private static byte[] rawAfter(byte[] job, int offset) {
        byte[] raster = new byte[LABEL_BYTES];
        System.arraycopy(job, offset, raster, 0, LABEL_BYTES);
        return raster;
    }

    /** A set bit is black in ZPL, CPCL and ESC/POS. */
    private static boolean black(byte[] raster, int widthBytes, int x, int y) {
        // Rows are widthBytes long and the leftmost pixel of each byte is its high bit: x 116
        // falls in byte 14 under mask 0x80 >> 4 = 0x08.
        return (raster[y * widthBytes + x / 8] & (0x80 >> (x % 8))) != 0;
    }

    /** TSPL prints a clear bit as black. */
    private static byte[] tsplToSetIsBlack(byte[] raster) {
        for (int i = 0; i < raster.length; i++) {
            // The array is inverted in place and returned, so the caller's copy changes too.
            raster[i] = (byte) ~raster[i];
        }
        return raster;
    }

    /**
     * Probes inside opposite corners of the rectangle (rows 64 and 176 against its 62..178 span),
     * points just outside on each side, and then a blank strip over every row left of left - 3.
     */
    private static void assertShapeAt(byte[] raster, int left, int right) {
        assertEquals(LABEL_BYTES, raster.length);
        assertTrue(black(raster, 58, left + 2, 64));
        assertTrue(black(raster, 58, right - 2, 176));
        assertFalse(black(raster, 58, left - 3, 120));
        assertFalse(black(raster, 58, right + 2, 120));
        assertFalse(black(raster, 58, (left + right) / 2, 58));
        assertFalse(black(raster, 58, (left + right) / 2, 182));
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < left - 3; x++) {
                assertFalse(x + "," + y, black(raster, 58, x, y));
            }
        }
    }

    @Test
    public void printsThePageInEachLanguage() throws Exception {
        String zpl = text(printJob("ZPL"));
        // Print width 464 and label length 240 dots, the default label's size.
        assertTrue(zpl, zpl.startsWith("^XA\r\n^PW464\r\n^LL240\r\n"));
        assertTrue(zpl.endsWith("^FS\r\n^XZ\r\n"));
        // The three numbers before the hex are total bytes, field bytes and bytes a row, matching
        // LABEL_BYTES and the 58-byte row.
        assertShapeAt(fromHex(hexAfter(zpl, "^GFA,13920,13920,58,")), 116, 348);

        // The language names are given in mixed case, and print must still accept them.
        byte[] tspl = printJob("tspl");
        // 58 x 30 mm at 203 dpi is about 464 x 240 dots. BITMAP takes x, y, width in bytes, height
        // in dots and a mode, and the raw raster follows directly.
        String header = "SIZE 58.0 mm, 30.0 mm\r\nDIRECTION 1\r\nREFERENCE 0,0\r\nCLS\r\nBITMAP 0,0,58,240,0,";
        assertTrue(text(tspl).startsWith(header));
        assertShapeAt(tsplToSetIsBlack(rawAfter(tspl, header.length())), 116, 348);
        assertTrue(text(tspl).endsWith("\r\nPRINT 1,1\r\n"));

        String cpcl = text(printJob("Cpcl"));
        // CPCL header: offset 0, 203 by 203 dpi, 240 dots high, one copy. EG takes width in bytes,
        // height, x and y before the hex.
        assertTrue(cpcl.startsWith("! 0 203 203 240 1\r\nPW 464\r\n"));
        assertTrue(cpcl.endsWith("\r\nFORM\r\nPRINT\r\n"));
        assertShapeAt(fromHex(hexAfter(cpcl, "\r\nEG 58 240 0 0 ")), 116, 348);

        byte[] esc = printJob("ESC");
        // GS v 0 (1D 76 30) with mode 00, then width 3A 00 = 58 bytes and height F0 00 = 240 rows,
        // both low byte first, then the raster.
        assertEquals(8 + LABEL_BYTES, esc.length);
        assertEquals("1D 76 30 00 3A 00 F0 00", String.format("%02X %02X %02X %02X %02X %02X %02X %02X",
                esc[0], esc[1], esc[2], esc[3], esc[4], esc[5], esc[6], esc[7]));
        assertShapeAt(rawAfter(esc, 8), 116, 348);
    }

    @Test
    public void settingsChangeTheLabel() throws Exception {
        app.setParameter("width", 40);
        app.setParameter("height", 20);
        String tspl = text(printJob("TSPL"));
        assertTrue(tspl.startsWith("SIZE 40.0 mm, 20.0 mm\r\n"));
        // 40 mm at 203 dpi is 320 dots, or 40 bytes a row; 20 mm gives 160 rows.
        assertTrue(tspl.contains("BITMAP 0,0,40,160,0,"));

        // Width and height keep their earlier values, so the 40 x 20 mm label becomes 472 x 236
        // dots at 300 dpi.
        app.setParameter("dpi", 300);
        assertTrue(text(printJob("ZPL")).startsWith("^XA\r\n^PW472\r\n^LL236\r\n"));

        // Back to 58 x 30 mm at 203 dpi: a 29 mm left margin (232 px) leaves 232 x 240 px, where
        // the page is drawn at 1.16 px a point from x 232, its rectangle at x 290..406, y 91..149.
        app.setParameter("dpi", 203);
        app.setParameter("width", 58);
        app.setParameter("height", 30);
        app.setParameter("marginLeft", 29);
        byte[] raster = rawAfter(printJob("ESC"), 8);
        // Probes lie 2 px inside the rectangle's corners; the false ones sit left, above and right
        // of it.
        assertTrue(black(raster, 58, 292, 93));
        assertTrue(black(raster, 58, 404, 147));
        assertFalse(black(raster, 58, 200, 120));
        assertFalse(black(raster, 58, 348, 80));
        assertFalse(black(raster, 58, 410, 120));

        // Top and bottom margins of 10 mm (80 px) each fit the page into 464 x 80 px at 0.8 px a
        // point, from x 232 + (232 - 160) / 2 = 268 and y 80: the rectangle is at x 308..388, y 100..140.
        app.setParameter("marginTop", 10);
        app.setParameter("marginBottom", 10);
        raster = rawAfter(printJob("ESC"), 8);
        // At x 348, mid-rectangle, the probes lie 2 px inside its top and bottom edges and 3 px
        // outside them.
        assertTrue(black(raster, 58, 348, 102));
        assertTrue(black(raster, 58, 348, 138));
        assertFalse(black(raster, 58, 348, 97));
        assertFalse(black(raster, 58, 348, 143));
    }

    /**
     * A failure must both return false and leave exactly this code in getLastError; the code
     * doubles as the assertion message.
     */
    private void assertFails(String address, String language, byte[] data, String code) {
        assertFalse(code, app.print(address, language, data));
        assertEquals(code, app.getLastError());
    }

    @Test
    public void reportsEachPrintError() throws Exception {
        byte[] pdf = pdf(true);
        String printer = LOOPBACK + ":9100";
        // A blank address reports empty. The malformed ones below lack a port, have an empty,
        // zero, over-65535 or non-numeric port, or lack a host.
        assertFails(" ", "ZPL", pdf, "printer_address_empty");
        for (String address : new String[] {LOOPBACK, LOOPBACK + ":", LOOPBACK + ":0", LOOPBACK + ":70000",
                LOOPBACK + ":abc", ":9100"}) {
            assertFails(address, "ZPL", pdf, "printer_address_invalid");
        }
        assertFails(printer, "", pdf, "printer_language_empty");
        assertFails(printer, "EPL", pdf, "printer_language_unsupported");
        assertFails(printer, "ZPL", new byte[0], "print_data_empty");
        // Bytes that are not a PDF report the general print_failed, not a PDF-specific code.
        assertFails(printer, "ZPL", "not a pdf".getBytes(StandardCharsets.US_ASCII), "print_failed");
        assertFails(printer, "ZPL", pdf(false), "pdf_no_pages");

        int closedPort;
        // Binding and then closing a listener gives a port that is very likely unused, so the
        // connection is refused and print reports print_failed.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = unused.getLocalPort();
        }
        assertFails(LOOPBACK + ":" + closedPort, "ZPL", pdf, "print_failed");
    }
}
