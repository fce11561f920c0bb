package app.pdf;

import android.graphics.Typeface;

import com.pdfjet.o_2;

public class TypefaceMapper {
    
    /**
     * Only the five platform constants are matched, using equals. Null and any other typeface get
     * the same name as DEFAULT.
     */
    public static String toPdfFontName(Typeface typeface) {
        String fontName;
        if (typeface == null || typeface.equals(Typeface.DEFAULT)) {
            fontName = o_2.b;
        } else if (typeface.equals(Typeface.DEFAULT_BOLD)) {
            fontName = o_2.c;
        } else if (typeface.equals(Typeface.MONOSPACE)) {
            fontName = o_2.a;
        } else if (typeface.equals(Typeface.SANS_SERIF)) {
            fontName = o_2.b;
        } else if (typeface .equals(Typeface.SERIF)) {
            fontName = o_2.e;
        } else {
            fontName = o_2.b;
        }
        return fontName;
    }

}
