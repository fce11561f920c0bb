/*
 * Adds one exception to another's suppressed list by calling Throwable's addSuppressed through
 * reflection, so the call does nothing when the lookup found no such method. Subclasses may
 * override both this and the strategy factory.
 */
package app.compat.exception

import strategy.DefaultStrategy
import strategy.Strategy
import java.lang.reflect.Method

open class ThrowableSuppressor {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // The safe call skips invoke when the method is null, so no exception is added and nothing
        // is thrown.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    // Throwable's suppression methods, looked up by reflection; null where the runtime lacks them
    private object SuppressedMethods{
        @JvmField
        val addSuppressedMethod: Method? =
            Throwable::class.java.methods.firstOrNull {
                it.name == "addSuppressed" && it.parameterTypes.lastOrNull() == Throwable::class.java
            }

        @JvmField
        val getSuppressedMethod: Method? =
            Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
        }

    open fun createStrategy(): Strategy = DefaultStrategy()

}
