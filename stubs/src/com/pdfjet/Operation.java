/*
 * Stand-in for the drawing operation constants of PDFjet (com.pdfjet, not on Maven Central) that
 * app.pdf uses.
 */
package com.pdfjet;

public enum Operation {
    /** Stroke the outline. */
    STROKE,
    /** Fill the inside. */
    FILL
}
