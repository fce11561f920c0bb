/*
 * Stand-in for the core font names of PDFjet (com.pdfjet, not on Maven Central), under the short
 * names app.pdf uses; r_2 takes them.
 */
package com.pdfjet;

public final class o_2 {

    public static final String a = "Courier";
    public static final String b = "Helvetica";
    public static final String c = "Helvetica-Bold";
    public static final String e = "Times-Roman";

    private o_2() {
    }
}
