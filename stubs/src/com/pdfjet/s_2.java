/*
 * Stand-in for the image class of PDFjet (com.pdfjet, not on Maven Central), under the short names
 * app.pdf uses: an image read from a stream (type 1 = PNG), placed by its top left corner, scaled,
 * and drawn on a page through PDFBox.
 */
package com.pdfjet;

import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class s_2 {

    private final PDImageXObject image;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;

    public s_2(x_2 pdf, InputStream stream, int type) throws IOException {
        BufferedImage picture = ImageIO.read(stream);
        if (picture == null) {
            throw new IOException("Unreadable image of type " + type);
        }
        image = LosslessFactory.createFromImage(pdf.document, picture);
    }

    /** Places the top left corner. */
    public void h(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Scales the drawn size. */
    public void f(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /** Width in pixels. */
    public float e() {
        return image.getWidth();
    }

    /** Height in pixels. */
    public float d() {
        return image.getHeight();
    }

    /** Draws the image on the page. */
    public void c(z_2 page) throws IOException {
        float w = image.getWidth() * scaleX;
        float h = image.getHeight() * scaleY;
        page.out.drawImage(image, x, page.x() - y - h, w, h);
    }
}
