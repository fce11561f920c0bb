/*
 * Checks that startCoroutine runs a suspending lambda with a receiver at once in the calling
 * thread and hands its result or thrown exception to the completion as a Result.
 */
package jalnovan

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CoroutineStarterTest {

    @Test
    fun startsUndispatchedInCallersThread() {
        var thread: Thread? = null
        var result: Result<Int>? = null
        val block: suspend String.() -> Int = { thread = Thread.currentThread(); length }
        block.startCoroutine("abc", Continuation(EmptyCoroutineContext) { result = it })
        assertSame(Thread.currentThread(), thread)
        assertEquals(3, result!!.getOrThrow())

        // error(this) throws with the receiver as its message, so the completion gets a failed
        // Result.
        val failing: suspend String.() -> Int = { error(this) }
        failing.startCoroutine("boom", Continuation(EmptyCoroutineContext) { result = it })
        assertEquals("boom", result!!.exceptionOrNull()!!.message)
    }
}
