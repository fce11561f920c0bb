package com.prilelia.android.controller

/**
 * Determines if a byte array starts with another array.
 *
 * @param byteArray The other array to check against.
 * @return True in case the current array starts with the given array.
 */
fun ByteArray.startsWith(byteArray: ByteArray): Boolean =
        this.size >= byteArray.size && (0 until byteArray.size).all { this[it] == byteArray[it] }
