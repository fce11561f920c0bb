/*
 * Stand-in for the PDF document class of PDFjet (com.pdfjet, not on Maven Central), under the
 * short name app.pdf uses. It writes through PDFBox: pages are added with new z_2(this, w, h),
 * and close() finishes the file on the stream given here.
 */
package com.pdfjet;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class x_2 implements Closeable {

    final PDDocument document = new PDDocument();
    final List<z_2> pages = new ArrayList<z_2>();
    private final OutputStream stream;

    public x_2(OutputStream stream) {
        this.stream = stream;
    }

    /** Ends each page's drawing, writes the document to the stream and closes it. */
    @Override
    public void close() throws IOException {
        try {
            for (z_2 page : pages) {
                page.out.close();
            }
            document.save(stream);
        } finally {
            document.close();
        }
    }
}
