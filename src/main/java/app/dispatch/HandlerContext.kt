/*
 * A coroutine dispatcher that posts each block to an Android Handler, so the block runs on that
 * handler's looper thread. A delay is a delayed post that resumes the continuation there, and
 * cancelling the continuation removes the pending post.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Runs coroutines on the looper of [handler]; the [immediate] one runs them at once when already
 * on that looper's thread.
 */
class HandlerContext(private val handler: Handler, private val invokeImmediately: Boolean = false) : MainDispatcherBase() {

    /**
     * Made once, when the context is built. For an immediate context it is the context itself,
     * which stops each new context from making yet another.
     */
    override val immediate: MainCoroutineDispatcher = if (invokeImmediately) this else HandlerContext(handler, true)

    /**
     * Worked: an immediate context called on the handler's own looper thread returns false, so the
     * coroutine goes on in place; a plain one always returns true.
     */
    override fun isDispatchNeeded(context: CoroutineContext) = !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        // The block already runs on the handler thread, so the continuation resumes there directly
        // instead of being dispatched again.
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(block, timeMillis)
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
