/*
 * Turns a Drawable or drawable resource into an ARGB_8888 bitmap, and a bitmap into base64 PNG
 * text; resourceToBitmap goes through drawableToBitmap.
 */
package jp.wasabeef.richeditor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Bitmap helpers for [RichEditor]'s background image. Each bitmap returned is a new one that the
 * caller may recycle.
 */
object ImageUtils {

    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Drawables without an intrinsic size, such as plain colours, report -1, and createBitmap
        // rejects sizes below 1, so those become 1×1.
        val width = drawable.intrinsicWidth.coerceAtLeast(1)
        val height = drawable.intrinsicHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Stretches the drawable to fill the whole bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    // PNG, base64 on one line, so it fits in a data: URL inside a script string
    fun bitmapToBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    fun resourceToBitmap(context: Context, resId: Int): Bitmap {
        // Resolved against the context's theme, so themed attributes in the drawable apply.
        return drawableToBitmap(context.resources.getDrawable(resId, context.theme))
    }
}
