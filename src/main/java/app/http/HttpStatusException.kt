/*
 * An IOException that carries the failing HTTP status code.
 */
package app.http

import java.io.IOException

open class HttpStatusException(private val msg: String, val statusCode: Int) : IOException(msg)
