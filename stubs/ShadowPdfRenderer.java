// Stand-in for the platform's PDF renderer: a Robolectric shadow of android.graphics.pdf.PdfRenderer
// and its Page that hands the work on to Apache PDFBox, since Robolectric has no native PDF code.
// Only the members that MainApp calls are here. Registered in src/test/resources/robolectric.properties.

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is left open: the descriptor belongs to the caller.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        /** Width in points, as the page is shown (a turned page swaps its sides). */
        @Implementation
        protected int getWidth() {
            return (int) (turned() ? box().getHeight() : box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return (int) (turned() ? box().getWidth() : box().getHeight());
        }

        /** Draws the page, one point to one unit, through the matrix over what the bitmap holds. */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) throws IOException {
            int width = destination.getWidth();
            int height = destination.getHeight();
            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);

            Graphics2D graphics = image.createGraphics();
            if (clip != null) {
                graphics.setClip(clip.left, clip.top, clip.width(), clip.height());
            }
            if (transform != null) {
                float[] m = new float[9];
                transform.getValues(m);
                graphics.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y],
                        m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
            }
            // PDFBox clears the page area with the background before it draws: the paper is white.
            graphics.setBackground(Color.WHITE);
            new PDFRenderer(document).renderPageToGraphics(index, graphics, 1f);
            graphics.dispose();

            image.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }

        private PDPage page() {
            return document.getPage(index);
        }

        private PDRectangle box() {
            return page().getCropBox();
        }

        private boolean turned() {
            return page().getRotation() % 180 != 0;
        }
    }
}
