package com.prilelia.android.controller

import async.AsyncObserver

/**
 * An [AsyncObserver] that always calls release() after handling a result or an error.
 */
abstract class ResultObserver<T> : AsyncObserver<T>() {

    protected abstract fun handleResult(o: T)

    protected abstract fun handleError(ex: Throwable)

    /**
     * release() runs even when the handler throws, and the exception still propagates to the
     * caller.
     */
    override fun onError(ex: Throwable) {
        try {
            handleError(ex)
        } finally {
            release()
        }
    }

    override fun onSuccess(o: T) {
        try {
            handleResult(o)
        } finally {
            release()
        }
    }
}
