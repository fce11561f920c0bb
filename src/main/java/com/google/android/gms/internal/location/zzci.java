/*
 * Turns geofence callbacks into the outcome of a TaskCompletionSource: each callback maps its
 * status code through GeofenceStatusCodes.zza, wraps it in a Status and completes the task.
 * TaskUtil.setResultOrApiException completes the task normally for a success status and with an
 * ApiException carrying the status otherwise.
 */
package com.google.android.gms.internal.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzci extends zzl {
    final TaskCompletionSource zza;

    @Override
    public final void zzb(int statusCode, String[] values) {
        // Create a new status for the result from the mapped geofence status code,
        // then set the result of the operation on the task
        TaskUtil.setResultOrApiException(new Status(GeofenceStatusCodes.zza(statusCode)),
                                         zza);
    }

    @Override
    public final void zzc(int statusCode, PendingIntent pendingIntent) {
        TaskUtil.setResultOrApiException(new Status(GeofenceStatusCodes.zza(statusCode)),
                                         zza);
    }

    @Override
    public final void zzd(int statusCode, String[] values) {
        TaskUtil.setResultOrApiException(new Status(GeofenceStatusCodes.zza(statusCode)),
                                         zza);
    }

    zzci(TaskCompletionSource taskSource) {
        this.zza = taskSource;
    }
}
