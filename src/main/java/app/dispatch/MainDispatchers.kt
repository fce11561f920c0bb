/*
 * Builds the app's main-thread dispatcher and the handlers behind it. The dispatcher is created
 * once, when the object is first touched, on an asynchronous handler for the main looper. If
 * construction throws for any reason, the property is null rather than failing class
 * initialisation. Callers must be ready for that null.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainDispatchers {
    @Volatile
    private var _choreographer: Choreographer? = null

    /**
     * runCatching turns any construction failure into null, so the object itself always
     * initialises.
     */
    val mainDispatcher: MainDispatcherBase? = runCatching {
        HandlerContext(createHandler(Looper.getMainLooper(), async = true))
    }.getOrNull()

    /**
     * With async false this is a plain Handler. With async true it asks for an asynchronous
     * handler, by a different route on either side of API 28.
     */
    fun createHandler(looper: Looper, async: Boolean): Handler {
        return if (async) {
            // API 28+ offers Handler.createAsync; older versions need the async constructor via reflection
            if (Build.VERSION.SDK_INT < 28) {
                // The hidden (Looper, Callback, Boolean) constructor is looked up by reflection.
                // The true passed at newInstance is the async flag.
                val ctor = try {
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                } catch (e: NoSuchMethodException) {
                    // If that constructor is absent, this falls back to an ordinary synchronous
                    // handler instead of failing.
                    return Handler(looper)
                }
                ctor.newInstance(looper, null, true)
            } else {
                // Handler.createAsync is static, so invoke gets a null receiver.
                val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                method.invoke(null, looper) as Handler
            }
        } else {
            Handler(looper)
        }
    }
}
