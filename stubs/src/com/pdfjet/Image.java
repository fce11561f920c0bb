/*
 * Stand-in for the image class of PDFjet (com.pdfjet, not on Maven Central), with the methods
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

public class Image {

    private final PDImageXObject image;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;

    /**
     * The type appears only in the error message: any format ImageIO reads is accepted, where
     * PDFjet decodes by the given type.
     */
    public Image(PDF pdf, InputStream stream, int type) throws IOException {
        BufferedImage picture = ImageIO.read(stream);
        if (picture == null) {
            throw new IOException("Unreadable image of type " + type);
        }
        image = LosslessFactory.createFromImage(pdf.document, picture);
    }

    /** Places the top left corner. */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Scales the drawn size. */
    public void scaleBy(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /** Width in pixels. */
    public float getWidth() {
        return image.getWidth();
    }

    /** Height in pixels. */
    public float getHeight() {
        return image.getHeight();
    }

    /** Draws the image on the page. */
    public void drawOn(Page page) throws IOException {
        float w = image.getWidth() * scaleX;
        float h = image.getHeight() * scaleY;
        page.out.drawImage(image, x, page.getHeight() - y - h, w, h);
    }
}
