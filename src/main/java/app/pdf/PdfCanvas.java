/*
 * Adapts Android Canvas drawing calls to a pdfjet Page, so code written against Canvas produces
 * PDF content instead of pixels. The canvas keeps no transform of its own. Instead, translate sums
 * offsets into a Translation that every drawing and clipping method adds to its coordinates, and
 * save and restore push and pop copies of it alongside the page's graphics state. Fonts come from
 * TypefaceMapper and are cached per name and text size. Bitmaps are re-encoded as PNG into pdfjet
 * Images, and paths must be PathRecorder instances whose recorded segments are replayed onto the
 * page.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.Operation;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfCanvas extends Canvas {
    
    /**
     * Running translation added to every coordinate; save pushes a clone, so a later translate
     * does not change the pushed copy.
     */
    private class Translation implements Cloneable {
        float x;
        float y;
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    private Page page;
    private PDF document;
    
    private Translation translation = new Translation();
    
    /**
     * Stack of translations pushed by save and popped by restore, last in first out.
     */
    private List<Translation> savedStates = new ArrayList<Translation>();
    
    // Fonts keyed by "<font name>;<text size>"
    private Map<String, Font> fontCache = new HashMap<String, Font>();

    public PdfCanvas(PDF document, Page page) {
        this.document = document;
        this.page = page;
    }
    
    /**
     * Looks up or creates a font keyed as name plus ';' plus text size, so a size of 12f adds the
     * suffix ';12.0'. Any failure is printed and null is returned, which drawText passes on as the
     * font. Synchronized because the map is shared across calls.
     */
    private synchronized Font obtainFont(Paint paint) {
        Font font = null;
        try {
            String fontName = TypefaceMapper.toPdfFontName(paint.getTypeface());
            font = fontCache.get(fontName + ";" + paint.getTextSize());
            if (font == null) {
                font = new Font(document, fontName);
                font.setSize(paint.getTextSize());
                fontCache.put(fontName + ";" + paint.getTextSize(), font);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return font;
    }
    
    @Override
    public boolean clipRect(RectF rect, Region.Op op) {
        try {
            // Converts corners to origin plus size, shifted by the translation. For example, rect
            // (10,20)-(30,60) with translation (5,0) clips at (15,20) with size 20 by 40. Returns
            // true even if the page call fails.
            page.clipRect(rect.left + translation.x, rect.top + translation.y, rect.width(), rect.height());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encoded to PNG at quality 100 and re-read as a pdfjet Image, which is drawn at its own
        // size with its top-left corner at the translated point.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        
        try {
            Image image = new Image(document, new ByteArrayInputStream(baos.toByteArray()), 1);
            image.setPosition(translation.x + left, translation.y + top);
            image.drawOn(page);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void drawLine(float startX, float startY, float endX, float endY, Paint paint) {
        try {
            page.setPenColor(paint.getColor());
            page.setPenWidth(paint.getStrokeWidth());
            page.drawLine(startX + translation.x, startY + translation.y, endX + translation.x, endY + translation.y);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        // The path must be a PathRecorder; for any other Path this cast throws ClassCastException,
        // which the IOException handler below does not catch.
        PathRecorder pr = (PathRecorder)path;
        try {
            for (PathRecorder.Segment s : pr.segments) {
                switch (s.type) {
                case MOVE_TO :
                    // Each point is translation plus the path's summed offset plus the recorded
                    // point. For example, moveTo(5,0) made after offset(3,0) was recorded as 2,
                    // and with translation.x 10 it is drawn at 2 + 3 + 10 = 15.
                    page.moveTo(translation.x + pr.offsetX + s.x, translation.y + pr.offsetY + s.y);
                    break;
                case LINE_TO :
                    page.lineTo(translation.x + pr.offsetX + s.x, translation.y + pr.offsetY + s.y);
                    break;
                }
            }
            // Only STROKE takes this branch. FILL and FILL_AND_STROKE both go to the else branch.
            if (paint.getStyle() == Paint.Style.STROKE) {
                page.setPenColor(paint.getColor());
                page.setPenWidth(paint.getStrokeWidth());
                page.strokePath();
            } else {
                // Filling uses the brush color only; no stroke width is set for this branch.
                page.setBrushColor(paint.getColor());
                page.fillPath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void drawRect(RectF rect, Paint paint) {
        try {
            // FILL_AND_STROKE passes both checks, so the fill is drawn first and the outline is
            // then drawn over its edge.
            if (paint.getStyle() == Paint.Style.FILL || paint.getStyle() == Paint.Style.FILL_AND_STROKE) {
                page.setBrushColor(paint.getColor());
                page.fillRect(rect.left + translation.x, rect.top + translation.y, rect.width(), rect.height());
            }
            if (paint.getStyle() == Paint.Style.STROKE || paint.getStyle() == Paint.Style.FILL_AND_STROKE) {
                page.setPenColor(paint.getColor());
                page.setPenWidth(paint.getStrokeWidth());
                page.drawRect(rect.left + translation.x, rect.top + translation.y, rect.width(), rect.height());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        try {
            if (paint.getStyle() == Paint.Style.FILL || paint.getStyle() == Paint.Style.FILL_AND_STROKE) {
                page.setBrushColor(paint.getColor());
                // Corner radii rx and ry go to the page unchanged; the same style split as
                // drawRect decides between fill, stroke or both.
                page.drawRectRoundCorners(rect.left + translation.x, rect.top + translation.y, rect.width(), rect.height(), rx, ry, Operation.FILL);
            }
            if (paint.getStyle() == Paint.Style.STROKE || paint.getStyle() == Paint.Style.FILL_AND_STROKE) {
                page.setPenColor(paint.getColor());
                page.setPenWidth(paint.getStrokeWidth());
                page.drawRectRoundCorners(rect.left + translation.x, rect.top + translation.y, rect.width(), rect.height(), rx, ry, Operation.STROKE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        // Builds a string from the whole array, then keeps count characters from index; for
        // example, index 2 and count 3 keep positions 2 to 4.
        drawText(new String(text).substring(index, index + count), x, y, paint);
    }

    @Override
    public void restore() {
        try {
            // The page state is restored even when no translation was saved; the size check only
            // keeps remove from failing on an empty list.
            page.restore();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (savedStates.size() > 0) {
            translation = savedStates.remove(savedStates.size() - 1);
        }
    }

    @Override
    public int save() {
        try {
            // The page state is saved first, and the translation copy is pushed only if that
            // succeeds. Always returns 0 rather than a save count.
            page.save();
            savedStates.add((Translation) translation.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void translate(float dx, float dy) {
        // Only summed here; nothing on the page changes until a later draw adds the total. For
        // example, translate(10,5) twice makes a later point (0,0) draw at (20,10).
        translation.x += dx;
        translation.y += dy;
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        try {
            page.setBrushColor(paint.getColor());
            // Placed at the translated point using the brush color and the cached font for this
            // paint's typeface and size.
            page.drawString(obtainFont(paint), text, translation.x + x, translation.y + y);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean clipRect(Rect rect, Region.Op op) {
        return this.clipRect(new RectF(rect), op);
    }

    @Override
    public boolean clipRect(RectF rect) {
        // Delegates with a null op; every clipRect overload ends in the RectF and Region.Op
        // version.
        return this.clipRect(rect, null);
    }

    @Override
    public boolean clipRect(Rect rect) {
        return this.clipRect(new RectF(rect));
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        drawText(text.substring(start, end), x, y, paint);
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        return this.clipRect(new RectF(left, top, right, bottom), op);
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        drawText(text.subSequence(start, end).toString(), x, y, paint);
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        return this.clipRect(new RectF(left, top, right, bottom));
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        
        try {
            Image image = new Image(document, new ByteArrayInputStream(baos.toByteArray()), 1);
            image.setPosition(translation.x + dst.left, translation.y + dst.top);
            // Scale factors map the image's own size onto dst; for example, a 100-wide image in a
            // 50-wide dst scales by 0.5.
            image.scaleBy((dst.width()/image.getWidth()), (dst.height()/image.getHeight()));
            image.drawOn(page);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        return this.clipRect(new Rect(left, top, right, bottom));
    }

    @Override
    public void drawRect(Rect rect, Paint paint) {
        drawRect(new RectF(rect), paint);
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        drawRect(new RectF(left, top, right, bottom), paint);

    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        drawBitmap(bitmap, src, new RectF(dst), paint);
    }

    @Override
    public int getHeight() {
        // The page size is a float and is truncated toward zero by the cast.
        return (int) page.getHeight();
    }

    @Override
    public int getWidth() {
        return (int) page.getWidth();
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) {
        // Handled as a plain save, so bounds and alpha leave the output unchanged and the matching
        // restore pops the same state.
        return this.save();
    }



}
