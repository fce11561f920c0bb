/*
 * Stand-in for the drawing operation constants of PDFjet (com.pdfjet, not on Maven Central), under
 * the short names app.pdf uses.
 */
package com.pdfjet;

public enum v_2 {
    /** Stroke the outline. */
    a,
    /** Fill the inside. */
    b
}
