/*
 * Stand-in for the page class of PDFjet (com.pdfjet, not on Maven Central), with the methods
 * app.pdf uses. Coordinates run from the top left corner downwards, as on an Android Canvas; the
 * drawing goes to a PDFBox content stream, whose origin is the bottom left corner.
 */
package com.pdfjet;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;

public class Page {

    /** Control point distance that makes a cubic Bezier curve a quarter ellipse. */
    private static final float KAPPA = 0.5522848f;

    final PDPageContentStream out;
    private final float width;
    private final float height;
    private int saved;

    /**
     * This takes a width and a height, where PDFjet's Page takes the size as a float array such as
     * Letter.PORTRAIT.
     */
    public Page(PDF pdf, float width, float height) throws IOException {
        this.width = width;
        this.height = height;
        PDPage page = new PDPage(new PDRectangle(width, height));
        pdf.document.addPage(page);
        out = new PDPageContentStream(pdf.document, page);
        pdf.pages.add(this);
    }

    /** Height of the page. */
    public float getHeight() {
        return height;
    }

    /** Width of the page. */
    public float getWidth() {
        return width;
    }

    /** Pen colour, 0xRRGGBB (a leading alpha byte is ignored). */
    public void setPenColor(int color) throws IOException {
        out.setStrokingColor((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
    }

    /** Brush colour for fills and text, 0xRRGGBB. */
    public void setBrushColor(int color) throws IOException {
        out.setNonStrokingColor((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
    }

    /** Pen width. */
    public void setPenWidth(float width) throws IOException {
        out.setLineWidth(width);
    }

    /** Draws a line with the pen. */
    public void drawLine(float x1, float y1, float x2, float y2) throws IOException {
        moveTo(x1, y1);
        lineTo(x2, y2);
        strokePath();
    }

    /** Starts a path at (x, y). */
    public void moveTo(float x, float y) throws IOException {
        out.moveTo(x, height - y);
    }

    /** Adds a straight segment to (x, y) to the path. */
    public void lineTo(float x, float y) throws IOException {
        out.lineTo(x, height - y);
    }

    /** Strokes the path with the pen. */
    public void strokePath() throws IOException {
        out.stroke();
    }

    /** Fills the path with the brush. */
    public void fillPath() throws IOException {
        out.fill();
    }

    /** Fills a rectangle with the brush. */
    public void fillRect(float x, float y, float w, float h) throws IOException {
        out.addRect(x, height - y - h, w, h);
        out.fill();
    }

    /** Outlines a rectangle with the pen. */
    public void drawRect(float x, float y, float w, float h) throws IOException {
        out.addRect(x, height - y - h, w, h);
        out.stroke();
    }

    /** Draws a rectangle with corners of radii rx, ry; Operation.STROKE strokes it, Operation.FILL fills it. */
    public void drawRectRoundCorners(float x, float y, float w, float h, float rx, float ry, Operation operation) throws IOException {
        rx = Math.min(rx, w / 2);
        ry = Math.min(ry, h / 2);
        float cx = (1 - KAPPA) * rx;
        float cy = (1 - KAPPA) * ry;
        float left = x;
        float right = x + w;
        float top = height - y;
        float bottom = top - h;
        out.moveTo(left + rx, top);
        out.lineTo(right - rx, top);
        out.curveTo(right - cx, top, right, top - cy, right, top - ry);
        out.lineTo(right, bottom + ry);
        out.curveTo(right, bottom + cy, right - cx, bottom, right - rx, bottom);
        out.lineTo(left + rx, bottom);
        out.curveTo(left + cx, bottom, left, bottom + cy, left, bottom + ry);
        out.lineTo(left, top - ry);
        out.curveTo(left, top - cy, left + cx, top, left + rx, top);
        out.closePath();
        if (operation == Operation.STROKE) {
            out.stroke();
        } else {
            out.fill();
        }
    }

    /** Limits further drawing to the rectangle, until the next restore. */
    public void clipRect(float x, float y, float w, float h) throws IOException {
        out.addRect(x, height - y - h, w, h);
        out.clip();
    }

    /** Saves colours, pen width and clip. */
    public void save() throws IOException {
        out.saveGraphicsState();
        saved++;
    }

    /** Restores the state of the last save; without a pending save nothing happens. */
    public void restore() throws IOException {
        if (saved > 0) {
            out.restoreGraphicsState();
            saved--;
        }
    }

    /** Draws text with the brush colour, its baseline starting at (x, y). */
    public void drawString(Font font, String text, float x, float y) throws IOException {
        out.beginText();
        out.setFont(font.font, font.size);
        out.newLineAtOffset(x, height - y);
        out.showText(text);
        out.endText();
    }
}
