/*
 * Starts suspend blocks synchronously in the calling thread, with no dispatch for the first run;
 * the file-level suppression allows calls into kotlinx.coroutines internals. One helper reports
 * the outcome through a continuation. The other returns the value, or COROUTINE_SUSPENDED, to its
 * caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package jalnovan

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Starts this block in the calling thread without dispatching it.
 */
fun <R, T> (suspend R.() -> T).startCoroutine(receiver: R, completion: Continuation<T>) {
	val cont = probeCoroutineCreated(completion)
	var result: Any?
	try {
		val context = completion.context
		// The completion context's thread-context elements are installed only while the
		// synchronous part runs, and they are restored even if it throws.
		val oldState = updateThreadContext(context, null)
		try {
			result = startCoroutineUninterceptedOrReturn(receiver, cont)
		} finally {
			restoreThreadContext(context, oldState)
		}
	} catch (e: Throwable) {
		// A throw before the first suspension goes to the completion rather than to the caller.
		cont.resumeWithException(e)
		return
	}
	// If the block suspended, it resumes the continuation itself later.
	if (result !== COROUTINE_SUSPENDED) {
		@Suppress("UNCHECKED_CAST")
		cont.resume(result as T)
	}
}

/**
 * Runs [block] in this scope without dispatching and returns its result or [COROUTINE_SUSPENDED].
 */
internal fun <T, R> ScopeCoroutine<T>.runUndispatched(receiver: R, block: suspend (R) -> T): Any? {
	val result = try {
		block.startCoroutineUninterceptedOrReturn(receiver, this)
	} catch (e: Throwable) {
		// Wrapping the throw lets makeCompletingOnce complete the scope as failed, like any other
		// failure.
		CompletedExceptionally(e)
	}
	if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
	val state = makeCompletingOnce(result)
	// The body has finished but child coroutines are still running, so the scope completes later
	// and the caller is told it suspended.
	if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
	if (state is CompletedExceptionally) throw state.cause
	return state.unboxState()
}
