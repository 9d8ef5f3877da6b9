/*
 * Stand-in for the host only: Robolectric has no PDF engine, so this shadow of
 * android.graphics.pdf.PdfRenderer (and its Page) opens the PDF behind the descriptor with Apache
 * PDFBox and draws a page into the app's bitmap over what the bitmap holds. Only the members the
 * app calls: the constructor, getPageCount, openPage and close; a page's getWidth, getHeight,
 * render and close (see README, "Stand-ins").
 */
package org.dralara.host;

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
    @RealObject private PdfRenderer real;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is left open: the descriptor stays the caller's to close.
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        document = Loader.loadPDF(in.readAllBytes());
    }

    @Implementation
    protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException { document.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.renderer = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle box() { return renderer.document.getPage(index).getCropBox(); }

        @Implementation
        protected int getWidth() { return Math.round(box().getWidth()); }

        @Implementation
        protected int getHeight() { return Math.round(box().getHeight()); }

        /** Without a transform the page fills the clip, or the whole bitmap; transparent parts keep the bitmap's pixels. */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
            int w = destination.getWidth(), h = destination.getHeight();
            Rect target = clip != null ? clip : new Rect(0, 0, w, h);
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = layer.createGraphics();
            g.setBackground(new Color(0, true));
            g.clipRect(target.left, target.top, target.width(), target.height());
            if (transform != null) {
                float[] v = new float[9];
                transform.getValues(v);
                g.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                        v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
            } else {
                g.translate(target.left, target.top);
                g.scale(target.width() / (double) getWidth(), target.height() / (double) getHeight());
            }
            new PDFRenderer(renderer.document).renderPageToGraphics(index, g);
            g.dispose();
            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            Graphics2D onto = image.createGraphics();
            onto.drawImage(layer, 0, 0, null);
            onto.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {}
    }
}
