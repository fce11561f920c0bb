/*
 * Each subclass gets its own folder, named by its simple class name and created on demand.
 */
package common

import android.content.Context
import java.io.File

/** A cache of files in a folder of the app's cache directory named after the cache. */
open class CacheBase {
    fun cacheDirectory(context: Context): File = File(context.cacheDir, javaClass.simpleName).apply { mkdirs() }
}
