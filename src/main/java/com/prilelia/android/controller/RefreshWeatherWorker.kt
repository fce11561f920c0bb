/*
 * Runs the weather refresh as a WorkManager job; any exception is logged and reported as failure.
 */
package com.prilelia.android.controller

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.prilelia.android.foundation.DebugLog
import com.prilelia.android.persistency.WeatherData

/**
 * Background job that a weather push starts after marking the forecast stale: it downloads the
 * forecast again through the app's forecast cache.
 */
class RefreshWeatherWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            WeatherData.getInstance().refresh(applicationContext)
            Result.success()
        } catch (e: Exception) {
            DebugLog.logException(e)
            // Failure rather than retry, so WorkManager does not run this job again by itself.
            Result.failure()
        }
    }
}
