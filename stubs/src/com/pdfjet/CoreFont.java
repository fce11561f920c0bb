/*
 * Stand-in for the core font names of PDFjet (com.pdfjet, not on Maven Central), only those
 * app.pdf uses; Font takes them.
 */
package com.pdfjet;

public final class CoreFont {

    public static final String COURIER = "Courier";
    public static final String HELVETICA = "Helvetica";
    public static final String HELVETICA_BOLD = "Helvetica-Bold";
    public static final String TIMES_ROMAN = "Times-Roman";

    private CoreFont() {
    }
}
