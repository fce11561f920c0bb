/*
 * Maps an Android Typeface to a PDF core font name by comparing it with the built-in typefaces.
 */
package app.pdf;

import android.graphics.Typeface;

import com.pdfjet.CoreFont;

public class TypefaceMapper {
    
    public static String toPdfFontName(Typeface typeface) {
        String fontName;
        // The null check comes first so equals is never called on null; null, DEFAULT, SANS_SERIF
        // and any unmatched typeface all map to Helvetica.
        if (typeface == null || typeface.equals(Typeface.DEFAULT)) {
            fontName = CoreFont.HELVETICA;
        } else if (typeface.equals(Typeface.DEFAULT_BOLD)) {
            fontName = CoreFont.HELVETICA_BOLD;
        } else if (typeface.equals(Typeface.MONOSPACE)) {
            fontName = CoreFont.COURIER;
        } else if (typeface.equals(Typeface.SANS_SERIF)) {
            fontName = CoreFont.HELVETICA;
        } else if (typeface .equals(Typeface.SERIF)) {
            fontName = CoreFont.TIMES_ROMAN;
        } else {
            fontName = CoreFont.HELVETICA;
        }
        return fontName;
    }

}
