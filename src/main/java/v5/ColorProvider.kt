/*
 * Declares a parameterless producer that is called like a function and yields one value of T.
 */
package v5

/** Supplies a default colour when it is asked for. */
fun interface ColorProvider<T> {
    operator fun invoke(): T
}
