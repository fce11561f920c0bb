/*
 * Tests whether an attendee carries the same address string as the stored EmailAddress.
 */
package com.prilelia.common.exchange

import microsoft.exchange.webservices.data.property.complex.Attendee
import microsoft.exchange.webservices.data.property.complex.EmailAddress

/**
 * Email-address
 *
 */

internal class AttendeeEmailMatcher(private val address: EmailAddress) : (Attendee) -> Boolean {
    override fun invoke(attendee: Attendee): Boolean {
        // The match is exact text equality, case-sensitive; null equals null.
        return attendee.address == address.address
    }
}
