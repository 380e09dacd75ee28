/*
 * Prints the first page of a PDF on a label printer over TCP, using TSPL, ZPL, CPCL or ESC/POS
 * commands. setParameter writes the label geometry fields under configLock, and print copies them
 * under the same lock. print then saves the PDF bytes to a temporary cache file so PdfRenderer can
 * read them, scales and centres the page onto a white bitmap sized from millimetres and DPI, packs
 * that bitmap into one-bit rows, and passes them to the writer for the chosen language.
 * setParameter and print return false on failure and store a short code, which getLastError
 * returns once and then clears. show posts run to the UI thread, and run loads the native library.
 */
package org.syderia.printerremote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class MainApp implements Runnable {

    private static final String TAG = "PrinterRemote";
    private static final int SOCKET_TIMEOUT_MS = 5000;
    /**
     * Defaults give a 58 x 30 mm label at 203 dpi, which is 464 x 240 pixels after mmToPixels
     * rounds 463.5 and 239.8.
     */
    private static final float DEFAULT_DPI = 203f;
    private static final float DEFAULT_LABEL_WIDTH_MM = 58f;
    private static final float DEFAULT_LABEL_HEIGHT_MM = 30f;
    private static final float DEFAULT_MARGIN_MM = 0f;
    /**
     * A pixel becomes black when its luminance (0-255) is below 180, so a mid-grey of 150 prints
     * black and a light grey of 200 stays white.
     */
    private static final int BLACK_THRESHOLD = 180;
    /**
     * This flag is combined with a TSPL check in sendBitmapToPrinter, so it only changes the bit
     * sense for TSPL output.
     */
    private static final boolean INVERT_MONOCHROME_BITS = true;

    private final Activity activity;
    /**
     * This lock guards the seven geometry fields below. lastError is guarded separately by the
     * object's own monitor through its synchronized accessors.
     */
    private final Object configLock = new Object();
    /**
     * null means no error is waiting to be read. Every successful setParameter or print resets it
     * to null.
     */
    private String lastError;

    /**
     * These are label geometry values in millimetres, except dpi. setParameter writes them and
     * print reads them only as one snapshot.
     */
    private float dpi = DEFAULT_DPI;
    private float widthMm = DEFAULT_LABEL_WIDTH_MM;
    private float heightMm = DEFAULT_LABEL_HEIGHT_MM;
    private float marginLeftMm = DEFAULT_MARGIN_MM;
    private float marginRightMm = DEFAULT_MARGIN_MM;
    private float marginTopMm = DEFAULT_MARGIN_MM;
    private float marginBottomMm = DEFAULT_MARGIN_MM;

    public MainApp(Activity activity, long v8Object) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.i(TAG, "run(): loading native library");
        // A load failure is logged, not rethrown, so run returns normally whether the library is
        // absent or was already loaded.
        try {
            System.loadLibrary("printer_remote_component");
            Log.i(TAG, "run(): native library loaded");
        } catch (UnsatisfiedLinkError error) {
            Log.w(TAG, "run(): native library already loaded or unavailable", error);
        }
    }

    public void show() {
        activity.runOnUiThread(this);
    }

    /**
     * Returns true and clears any pending error only when a value is stored. A rejected call
     * changes no field.
     */
    public boolean setParameter(String name, double value) {
        // validate arguments
        if (name == null || name.trim().isEmpty()) {
            setLastError("param_name_empty");
            return false;
        }
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            setLastError("param_value_invalid");
            return false;
        }
        // normalise the parameter name
        String key = name.trim().toLowerCase(Locale.US);
        float floatValue = (float) value;
        // sizes must be positive, margins must not be negative
        synchronized (configLock) {
            // Returning from inside the synchronized block releases configLock. An unknown key
            // such as "margin" fails with param_unknown.
            switch (key) {
                case "dpi":
                    if (floatValue <= 0f) {
                        setLastError("param_value_invalid");
                        return false;
                    }
                    dpi = floatValue;
                    break;
                case "width":
                    if (floatValue <= 0f) {
                        setLastError("param_value_invalid");
                        return false;
                    }
                    widthMm = floatValue;
                    break;
                case "height":
                    if (floatValue <= 0f) {
                        setLastError("param_value_invalid");
                        return false;
                    }
                    heightMm = floatValue;
                    break;
                case "marginleft":
                    if (floatValue < 0f) {
                        setLastError("param_value_invalid");
                        return false;
                    }
                    marginLeftMm = floatValue;
                    break;
                case "marginright":
                    if (floatValue < 0f) {
                        setLastError("param_value_invalid");
                        return false;
                    }
                    marginRightMm = floatValue;
                    break;
                case "margintop":
                    if (floatValue < 0f) {
                        setLastError("param_value_invalid");
                        return false;
                    }
                    marginTopMm = floatValue;
                    break;
                case "marginbottom":
                    if (floatValue < 0f) {
                        setLastError("param_value_invalid");
                        return false;
                    }
                    marginBottomMm = floatValue;
                    break;
                default:
                    setLastError("param_unknown");
                    return false;
            }
        }
        // This runs after a successful store, so an unread earlier error is discarded.
        clearLastError();
        return true;
    }

    /**
     * Blocks for file, rendering and socket work, including up to a 5 second connect wait. Returns
     * true only after the whole job has been written and flushed.
     */
    public boolean print(String printerAddress, String language, byte[] pdfBytes) {
        // validate input
        if (printerAddress == null || printerAddress.trim().isEmpty()) {
            setLastError("printer_address_empty");
            return false;
        }
        if (language == null || language.trim().isEmpty()) {
            setLastError("printer_language_empty");
            return false;
        }
        if (pdfBytes == null || pdfBytes.length == 0) {
            setLastError("print_data_empty");
            return false;
        }

        // The trimmed address must have the form host:port. See parsePrinterAddress.
        PrinterTarget target = parsePrinterAddress(printerAddress.trim());
        if (target == null) {
            setLastError("printer_address_invalid");
            return false;
        }

        // Uppercasing means "zpl" and "ZPL" are both accepted. No names other than these four get
        // past this check.
        String lang = language.trim().toUpperCase(Locale.US);
        if (!"CPCL".equals(lang) && !"ZPL".equals(lang) && !"TSPL".equals(lang) && !"ESC".equals(lang)) {
            setLastError("printer_language_unsupported");
            return false;
        }

        float localDpi;
        float localWidthMm;
        float localHeightMm;
        float localMarginLeftMm;
        float localMarginRightMm;
        float localMarginTopMm;
        float localMarginBottomMm;

        // Taking one snapshot under the lock stops a concurrent setParameter from mixing old and
        // new values within a single job.
        synchronized (configLock) {
            localDpi = dpi;
            localWidthMm = widthMm;
            localHeightMm = heightMm;
            localMarginLeftMm = marginLeftMm;
            localMarginRightMm = marginRightMm;
            localMarginTopMm = marginTopMm;
            localMarginBottomMm = marginBottomMm;
        }

        File tempPdfFile = null;
        try {
            // Save PDF to cache directory
            tempPdfFile = File.createTempFile("prn_pdf_", ".pdf", activity.getCacheDir());
            try (FileOutputStream fileOutputStream = new FileOutputStream(tempPdfFile)) {
                fileOutputStream.write(pdfBytes);
            }

            // Open PDF renderer
            try (ParcelFileDescriptor fileDescriptor =
                         ParcelFileDescriptor.open(tempPdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fileDescriptor)) {
                if (renderer.getPageCount() == 0) {
                    setLastError("pdf_no_pages");
                    return false;
                }

                // Connect to printer
                try (Socket socket = new Socket()) {
                    // The connection is made before any rendering, so an unreachable printer fails
                    // fast. The timeout covers only the connect.
                    socket.connect(new InetSocketAddress(target.host, target.port), SOCKET_TIMEOUT_MS);
                    try (BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream())) {
                        // Render first PDF page
                        PdfRenderer.Page page = renderer.openPage(0);
                        int labelWidthPx = mmToPixels(localWidthMm, localDpi);
                        int labelHeightPx = mmToPixels(localHeightMm, localDpi);
                        int marginLeftPx = mmToPixels(localMarginLeftMm, localDpi);
                        int marginRightPx = mmToPixels(localMarginRightMm, localDpi);
                        int marginTopPx = mmToPixels(localMarginTopMm, localDpi);
                        int marginBottomPx = mmToPixels(localMarginBottomMm, localDpi);

                        Bitmap bitmap;
                        try {
                            bitmap = renderPdfPageToLabel(page, labelWidthPx, labelHeightPx,
                                    marginLeftPx, marginRightPx, marginTopPx, marginBottomPx);
                        } finally {
                            // The page is closed even if rendering throws, so the renderer is
                            // never left with an open page.
                            page.close();
                        }

                        // Convert to printer-specific protocol
                        try {
                            sendBitmapToPrinter(output, bitmap, lang, localWidthMm, localHeightMm, localDpi);
                        } finally {
                            // Recycling releases the pixel memory once sending ends, whether or
                            // not the write succeeded.
                            bitmap.recycle();
                        }
                    }
                }
            }

            clearLastError();
            return true;
        } catch (Exception exception) {
            Log.w(TAG, "print() failed", exception);
            setLastError("print_failed");
            return false;
        } finally {
            if (tempPdfFile != null) tempPdfFile.delete();
        }
    }

    /**
     * Returns the code once and clears it, so a second call with no new failure returns null.
     */
    public synchronized String getLastError() {
        if (lastError == null || lastError.isEmpty()) {
            return null;
        }
        String error = lastError;
        clearLastError();
        return error;
    }

    /**
     * A null or empty code is replaced with a fixed non-empty code, so a failure is never recorded
     * as no error.
     */
    private synchronized void setLastError(String code) {
        if (code == null || code.isEmpty()) {
            lastError = "SomethingWentWrong";
        } else {
            lastError = code;
        }
    }

    private synchronized void clearLastError() {
        lastError = null;
    }

    /**
     * Splits at the last colon, so "printer.local:9100" gives host "printer.local" and port 9100.
     * Returns null for a missing colon, a leading colon ":9100", a trailing colon "host:", a
     * non-numeric port, or a port outside 1-65535.
     */
    private static PrinterTarget parsePrinterAddress(String address) {
        // Split host and port at the last ':'.
        int separator = address.lastIndexOf(':');
        if (separator <= 0 || separator >= address.length() - 1) {
            return null;
        }

        String host = address.substring(0, separator).trim();
        String portText = address.substring(separator + 1).trim();
        if (host.isEmpty() || portText.isEmpty()) {
            return null;
        }

        int port;
        try {
            port = Integer.parseInt(portText);
        } catch (NumberFormatException ignored) {
            return null;
        }
        if (port <= 0 || port > 65535) {
            return null;
        }
        return new PrinterTarget(host, port);
    }

    private static Bitmap renderPdfPageToLabel(PdfRenderer.Page page,
                                               int labelWidthPx,
                                               int labelHeightPx,
                                               int marginLeftPx,
                                               int marginRightPx,
                                               int marginTopPx,
                                               int marginBottomPx) {
        // Clamping to 1 avoids division by zero in the scale below.
        int pdfWidth = Math.max(page.getWidth(), 1);
        int pdfHeight = Math.max(page.getHeight(), 1);
        // Margins larger than the label shrink the usable area to 1 pixel instead of making it
        // negative.
        int availableWidth = Math.max(1, labelWidthPx - marginLeftPx - marginRightPx);
        int availableHeight = Math.max(1, labelHeightPx - marginTopPx - marginBottomPx);

        // The page is scaled to fit inside the area without distortion. For example, a 595 x 842
        // page on 464 x 240 pixels gives min(0.78, 0.285) = 0.285. That renders about 170 x 240,
        // with translateX about 147, which centres the page horizontally.
        float scale = Math.min((float) availableWidth / pdfWidth, (float) availableHeight / pdfHeight);
        float renderedWidth = pdfWidth * scale;
        float renderedHeight = pdfHeight * scale;
        float translateX = marginLeftPx + (availableWidth - renderedWidth) / 2f;
        float translateY = marginTopPx + (availableHeight - renderedHeight) / 2f;

        // PdfRenderer draws into ARGB_8888 bitmaps. The white fill matters because a transparent
        // pixel (0) has luminance 0 and would be packed as black.
        Bitmap bitmap = Bitmap.createBitmap(labelWidthPx, labelHeightPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Matrix matrix = new Matrix();
        // Scaling is applied first, so the following translation is in label pixels, not PDF
        // units.
        matrix.postScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
        page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        return bitmap;
    }

    private static void sendBitmapToPrinter(BufferedOutputStream output,
                                            Bitmap bitmap,
                                            String language,
                                            float widthMm,
                                            float heightMm,
                                            float dpi) throws Exception {
        // TSPL prints a clear bit as black; ZPL, CPCL and ESC/POS print a set bit as black.
        byte[] raster = bitmapToMonochromeRaster(bitmap, INVERT_MONOCHROME_BITS && "TSPL".equals(language));
        // Each row is rounded up to whole bytes, so 464 pixels give 58 bytes and 465 give 59. This
        // matches bitmapToMonochromeRaster.
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        int heightRows = bitmap.getHeight();
        switch (language) {
            case "TSPL":
                writeTspl(output, raster, widthBytes, heightRows, widthMm, heightMm);
                break;
            case "ZPL":
                writeZpl(output, raster, widthBytes, heightRows, bitmap.getWidth(), bitmap.getHeight());
                break;
            case "CPCL":
                writeCpcl(output, raster, widthBytes, heightRows, bitmap.getWidth(), bitmap.getHeight(), dpi);
                break;
            case "ESC":
                writeEscPos(output, raster, widthBytes, heightRows);
                break;
            default:
                // print already restricts the language, so this branch only fires if the method is
                // called with some other value.
                throw new IllegalArgumentException("Unsupported language: " + language);
        }
    }

    private static void writeTspl(BufferedOutputStream output,
                                  byte[] raster,
                                  int widthBytes,
                                  int heightRows,
                                  float widthMm,
                                  float heightMm) throws Exception {
        // SIZE is written in millimetres with one decimal place by formatMm, for example "SIZE
        // 58.0 mm, 30.0 mm".
        writeLine(output, "SIZE " + formatMm(widthMm) + " mm, " + formatMm(heightMm) + " mm");
        writeLine(output, "DIRECTION 1");
        writeLine(output, "REFERENCE 0,0");
        writeLine(output, "CLS");
        // BITMAP takes x, y, bytes per row, rows and mode 0. The raw binary raster follows the
        // final comma directly, and the empty line after it ends the command with CRLF.
        String header = "BITMAP 0,0," + widthBytes + "," + heightRows + ",0,";
        output.write(header.getBytes(StandardCharsets.US_ASCII));
        output.write(raster);
        writeLine(output, "");
        writeLine(output, "PRINT 1,1");
        output.flush();
    }

    private static void writeZpl(BufferedOutputStream output,
                                 byte[] raster,
                                 int widthBytes,
                                 int heightRows,
                                 int widthPx,
                                 int heightPx) throws Exception {
        // ^GFA in ASCII form takes hexadecimal text, which doubles the size. 58 x 240 = 13920
        // raster bytes become 27840 characters.
        String payload = bytesToHex(raster);
        int graphicSize = raster.length;
        writeLine(output, "^XA");
        writeLine(output, "^PW" + widthPx);
        writeLine(output, "^LL" + heightPx);
        writeLine(output, "^LH0,0");
        writeLine(output, "^FO0,0");
        // The fields are compression type A, total bytes, graphic field count, bytes per row, then
        // the data. Both counts are the raster length.
        writeLine(output, "^GFA," + graphicSize + "," + graphicSize + "," + widthBytes + "," + payload);
        writeLine(output, "^FS");
        writeLine(output, "^XZ");
        output.flush();
    }

    private static void writeCpcl(BufferedOutputStream output,
                                  byte[] raster,
                                  int widthBytes,
                                  int heightRows,
                                  int widthPx,
                                  int heightPx,
                                  float dpi) throws Exception {
        // The DPI is rounded and kept at least 1. It fills both resolution fields of the "! offset
        // hres vres height qty" header, with quantity 1.
        int dpiValue = Math.max(1, Math.round(dpi));
        writeLine(output, "! 0 " + dpiValue + " " + dpiValue + " " + heightPx + " 1");
        writeLine(output, "PW " + widthPx);
        writeLine(output, "DENSITY 8");
        String payload = bytesToHex(raster);
        // EG takes bytes per row, rows, x = 0, y = 0 and then the hex data on the same line.
        writeLine(output, "EG " + widthBytes + " " + heightRows + " 0 0 " + payload);
        writeLine(output, "FORM");
        writeLine(output, "PRINT");
        output.flush();
    }

    private static void writeEscPos(BufferedOutputStream output,
                                    byte[] raster,
                                    int widthBytes,
                                    int heightRows) throws Exception {
//        Header (8 bytes):
//        - [0-3] GS v 0 m, [4-7] xL xH yL yH
//        - m = 0 (normal density)
//        - xL xH: widthBytes in little-endian
//        - yL yH: heightRows in little-endian
        byte xL = (byte) (widthBytes & 0xFF);
        byte xH = (byte) ((widthBytes >> 8) & 0xFF);
        byte yL = (byte) (heightRows & 0xFF);
        byte yH = (byte) ((heightRows >> 8) & 0xFF);

        byte[] header = new byte[]{0x1D, 0x76, 0x30, 0x00, xL, xH, yL, yH};
        output.write(header);
        output.write(raster);
        output.flush();
    }

    //CPCL (EG)
    //ZPL (^GFA)
    //ESC/POS (GS v 0)
    //TSPL (BITMAP)
    private static byte[] bitmapToMonochromeRaster(Bitmap source, boolean invertBits) {
        // Rows are packed one after another with no gaps, and the leftmost pixel of each byte goes
        // in bit 7.
        int width = source.getWidth();
        int height = source.getHeight();
        int widthBytes = (width + 7) / 8; // padded to 8 pixels per byte
        byte[] output = new byte[widthBytes * height];
        int[] rowPixels = new int[width];
        int outIndex = 0;

        for (int y = 0; y < height; y++) {
            // Pixels are read one row at a time, so the work buffer holds only one row of ints.
            source.getPixels(rowPixels, 0, width, 0, y, width, 1);
            for (int byteIdx = 0; byteIdx < widthBytes; byteIdx++) {
                int packed = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = (byteIdx * 8) + bit;
                    boolean isBlack = false;
                    if (x < width) {
                        int pixel = rowPixels[x];
                        // The integer weighted luminance ignores alpha. Pure red (255,0,0) gives
                        // 76 and prints black, while yellow (255,255,0) gives 226 and stays white.
                        int lum = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                        isBlack = lum < BLACK_THRESHOLD;
                    }
                    // With invertBits on, a set bit marks a pixel that is not black. The padding bits
                    // past the row width are never black, so they are set in that mode.
                    boolean shouldSetBit = invertBits ? !isBlack : isBlack;
                    if (shouldSetBit) {
                        // Bit 7 - bit puts pixel x = 0 of each byte at mask 0x80 and x = 7 at
                        // 0x01.
                        packed |= (1 << (7 - bit));
                    }
                }
                output[outIndex++] = (byte) packed;
            }
        }
        return output;
    }

    private static void writeLine(BufferedOutputStream output, String line) throws Exception {
        // Every text command ends with CRLF and is encoded as US-ASCII.
        output.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static int mmToPixels(float mm, float dpi) {
        // Rounds to the nearest pixel and never returns less than 1. For example, 30 mm at 203 dpi
        // gives 6090 / 25.4 = 239.76, which rounds to 240.
        return Math.max(1, Math.round((mm * dpi) / 25.4f));
    }

    private static String formatMm(float value) {
        // Locale.US forces a decimal point, so 58 becomes "58.0" and any value below 1 is written
        // as "1.0".
        return String.format(Locale.US, "%.1f", Math.max(1f, value));
    }

    private static String bytesToHex(byte[] input) {
        // Each byte becomes two uppercase hex characters. Masking with 0xFF avoids sign extension,
        // so byte -1 becomes 255 and is written "FF".
        char[] chars = new char[input.length * 2];
        char[] hex = "0123456789ABCDEF".toCharArray();
        int pos = 0;
        for (byte b : input) {
            int value = b & 0xFF;
            chars[pos++] = hex[value >>> 4];
            chars[pos++] = hex[value & 0x0F];
        }
        return new String(chars);
    }

    /**
     * An immutable host and port pair built only by parsePrinterAddress after the port range
     * check.
     */
    private static class PrinterTarget {
        final String host;
        final int port;

        PrinterTarget(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }
}
