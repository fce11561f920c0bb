/*
 * Stand-in for the PDF document class of PDFjet (com.pdfjet, not on Maven Central). It writes
 * through PDFBox: pages are added with new Page(this, w, h), and close() finishes the file on the
 * stream given here.
 */
package com.pdfjet;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PDF implements Closeable {

    final PDDocument document = new PDDocument();
    final List<Page> pages = new ArrayList<Page>();
    private final OutputStream stream;

    public PDF(OutputStream stream) {
        this.stream = stream;
    }

    /** Ends each page's drawing, writes the document to the stream and closes it. */
    @Override
    public void close() throws IOException {
        try {
            for (Page page : pages) {
                page.out.close();
            }
            document.save(stream);
        } finally {
            document.close();
        }
    }
}
