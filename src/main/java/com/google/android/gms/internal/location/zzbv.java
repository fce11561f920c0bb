package com.google.android.gms.internal.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

/**
 * GeofencingApi backed by GoogleApiClient; each method wraps its arguments in an op bound to
 * LocationServices.API and returns that op's PendingResult.
 */
public final class zzbv implements GeofencingApi {

    // Creates a task source whose outcome is reported to the given result holder
    final static TaskCompletionSource zza(BaseImplementation.ResultHolder resultHolder) {
        // Each call creates a fresh source; its task completes only once, so one source serves one
        // operation.
        TaskCompletionSource source = new TaskCompletionSource();

        source // Get the underlying task from the TaskCompletionSource
               .getTask() // Add an OnCompleteListener to the Task to be notified when the operation completes (successfully or not)
               .addOnCompleteListener(new zzbq(resultHolder));

        return source;
    }

    @Override
    public final PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        // Creates a new instance of the remove geofence operation and executes it, returning its
        // pending result
        return client.execute(new zzbs(this, client, pendingIntent));
    }

    @Override
    public final PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceIds) {
        // The id list goes through as given; an empty or null list is not rejected here.
        return client.execute(new zzbt(this, client, geofenceIds));
    }

    @Override
    public final PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        // Creates a new instance of the add geofence operation and executes it, returning its
        // pending result
        return client.execute(new zzbr(this, client, request, pendingIntent));
    }
}
