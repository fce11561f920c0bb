/*
 * A predicate that is true when an attendee's address equals the stored EmailAddress's address.
 */
package com.prilelia.common.exchange

import microsoft.exchange.webservices.data.property.complex.Attendee
import microsoft.exchange.webservices.data.property.complex.EmailAddress

/**
 * Address-matcher.
 *
 */

internal class AttendeeAddressMatcher(private val address: EmailAddress) : (Attendee) -> Boolean {
    override fun invoke(attendee: Attendee): Boolean {
        // Kotlin == on strings is case-sensitive and null-safe, so two null addresses match.
        return attendee.address == address.address
    }
}
