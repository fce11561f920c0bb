/*
 * Merges bursts of calls into one delayed run. The pending Runnable, its handler and the latest
 * action are shared state guarded by the instance's lock. The Runnable takes and clears that state
 * when it fires.
 */
package com.prilelia.android.foundation

import android.os.Handler
import android.os.Looper

/**
 * Runs the latest scheduled action once, [delayMs] after scheduling. With [restartOnSchedule] each
 * new schedule starts the wait again; otherwise the running wait stands and takes the newer action.
 */
class Debouncer(private val delayMs: Long, private val restartOnSchedule: Boolean) {

    private var action: (() -> Unit)? = null
    private var pending: Runnable? = null
    private var pendingHandler: Handler? = null

    /** Schedules [action] on [handler], or on the main thread when it is null. */
    @Synchronized
    fun schedule(action: () -> Unit, handler: Handler?) {
        this.action = action
        val waiting = pending
        if (waiting != null) {
            if (!restartOnSchedule) {
                // Without a restart, the run already posted picks up the newer action when it
                // fires. A different handler passed now is not used.
                return
            }
            pendingHandler?.removeCallbacks(waiting)
        }
        val run = Runnable {
            val toRun = synchronized(this) {
                pending = null
                // The action is taken and cleared under the lock and invoked outside it, so the
                // action can schedule again and start a fresh wait.
                this.action.also { this.action = null }
            }
            toRun?.invoke()
        }
        val target = handler ?: Handler(Looper.getMainLooper())
        pending = run
        pendingHandler = target
        target.postDelayed(run, delayMs)
    }
}
