/*
 * Stand-in for the font class of PDFjet (com.pdfjet, not on Maven Central), with the methods
 * app.pdf uses: one of the 14 core PDF fonts by name (see CoreFont), at a size, as a PDFBox font.
 */
package com.pdfjet;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class Font {

    private static final PDType1Font[] CORE = {
        PDType1Font.COURIER, PDType1Font.COURIER_BOLD, PDType1Font.COURIER_OBLIQUE,
        PDType1Font.COURIER_BOLD_OBLIQUE, PDType1Font.HELVETICA, PDType1Font.HELVETICA_BOLD,
        PDType1Font.HELVETICA_OBLIQUE, PDType1Font.HELVETICA_BOLD_OBLIQUE, PDType1Font.TIMES_ROMAN,
        PDType1Font.TIMES_BOLD, PDType1Font.TIMES_ITALIC, PDType1Font.TIMES_BOLD_ITALIC,
        PDType1Font.SYMBOL, PDType1Font.ZAPF_DINGBATS
    };

    final PDType1Font font;
    float size = 12f;

    /**
     * The pdf argument is ignored here, where PDFjet writes the font into that document.
     */
    public Font(PDF pdf, String name) {
        for (PDType1Font core : CORE) {
            if (core.getName().equals(name)) {
                font = core;
                return;
            }
        }
        throw new IllegalArgumentException("Not a core font: " + name);
    }

    /** Sets the size in points. */
    public void setSize(float size) {
        this.size = size;
    }
}
