/*
 * Draws with PdfCanvas onto a pdfjet page, then reads the result back with PDFBox to check the raw
 * content-stream operators, the extracted text, the fonts and the embedded image. Each test gets a
 * fresh in-memory PDF through the instance fields. finish() must run once, after all drawing,
 * because it closes the document.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.pdfjet.PDF;
import com.pdfjet.Page;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PdfCanvasTest {

    private final ByteArrayOutputStream file = new ByteArrayOutputStream();
    private final PDF pdf = new PDF(file);

    private PdfCanvas canvas() throws IOException {
        // The page is 200 by 400 points, so a canvas y becomes 400 minus y in PDF coordinates,
        // whose origin is at the bottom left.
        return new PdfCanvas(pdf, new Page(pdf, 200, 400));
    }

    private String finish() throws IOException {
        pdf.close();
        try (PDDocument document = PDDocument.load(file.toByteArray())) {
            // ISO-8859-1 maps each byte to one char, so operators and numbers can be matched as
            // plain text.
            return new String(document.getPage(0).getContents().readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    public void drawsShapesTextAndBitmapOnPage() throws IOException {
        PdfCanvas canvas = canvas();
        Paint stroke = new Paint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(2);
        Paint fill = new Paint();
        fill.setColor(Color.BLUE);
        canvas.drawLine(10, 10, 100, 10, stroke);
        canvas.drawRect(10, 20, 100, 60, fill);
        canvas.drawRoundRect(new RectF(10, 70, 100, 110), 5, 5, stroke);
        PathRecorder path = new PathRecorder();
        path.moveTo(0, 0);
        path.lineTo(20, 0);
        path.offset(10, 120);
        stroke.setStrokeWidth(3);
        canvas.drawPath(path, stroke);
        Paint text = new Paint();
        text.setTextSize(12);
        canvas.drawText("Plain", 10, 150, text);
        text.setTypeface(Typeface.MONOSPACE);
        canvas.drawText("Mono", 10, 170, text);
        text.setTypeface(Typeface.SERIF);
        canvas.drawText("Serif", 10, 190, text);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("Bold", 10, 210, text);
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        canvas.drawBitmap(bitmap, new Rect(0, 0, 4, 3), new RectF(10, 300, 50, 330), null);
        assertEquals(400, canvas.getHeight());

        String content = finish();
        // The line at y 10 becomes 390. The rectangle from y 20 to 60 becomes a blue-filled re
        // with its bottom at 400 - 60 = 340, width 90 and height 40.
        assertTrue(content, content.contains("10 390 m\n100 390 l\nS"));
        assertTrue(content, content.contains("0 0 1 rg\n10 340 90 40 re\nf"));
        // The rounded rectangle's top edge sits at 400 - 70 = 330 and runs from 15 to 95, leaving
        // room for the 5-point corners. It then curves down to (100, 325).
        assertTrue(content, content.contains("15 330 m\n95 330 l\n97.76142 330 100 327.76141 100 325 c"));
        // The path, offset by (10, 120), runs from (10, 280) to (30, 280) and is stroked black at
        // the width 3 set before drawing it.
        assertTrue(content, content.contains("10 280 m\n30 280 l\n0 0 0 RG\n3 w\nS"));
        // The bitmap fills its 40 by 30 destination, with its bottom at 400 - 330 = 70.
        assertTrue(content, content.contains("40 0 0 30 10 70 cm"));
        try (PDDocument document = PDDocument.load(file.toByteArray())) {
            assertEquals(1, document.getNumberOfPages());
            String words = new PDFTextStripper().getText(document);
            assertTrue(words, words.matches("(?s)Plain\\s+Mono\\s+Serif\\s+Bold\\s*"));
            PDResources resources = document.getPage(0).getResources();
            Set<String> fonts = new HashSet<String>();
            for (COSName name : resources.getFontNames()) {
                fonts.add(resources.getFont(name).getName());
            }
            // The default, monospace, serif and default bold typefaces become these four standard
            // fonts.
            assertEquals(new HashSet<String>(Arrays.asList("Helvetica", "Courier", "Times-Roman", "Helvetica-Bold")), fonts);
            COSName imageName = resources.getXObjectNames().iterator().next();
            PDImageXObject image = (PDImageXObject) resources.getXObject(imageName);
            // The image keeps the bitmap's 4-pixel width, not the 40 points it is drawn at.
            assertEquals(4, image.getWidth());
            assertEquals(Color.RED, image.getImage().getRGB(1, 1));
        }
    }

    @Test
    public void clipAndTranslationEndAtRestore() throws IOException {
        PdfCanvas canvas = canvas();
        Paint text = new Paint();
        canvas.save();
        canvas.translate(50, 40);
        canvas.clipRect(0, 0, 20, 10);
        canvas.drawText("In", 0, 10, text);
        canvas.restore();
        canvas.drawText("Out", 0, 10, text);

        String content = finish();
        // Inside save, the translated clip (0, 0, 20, 10) becomes 50 350 20 10, and "In" starts at
        // 50 350. After Q, "Out" is back at 0 390 with no translation or clip.
        assertTrue(content, content.matches("(?s)q\n50 350 20 10 re\nW\nn\n.*50 350 Td.*Q\n.*0 390 Td.*"));
    }
}
