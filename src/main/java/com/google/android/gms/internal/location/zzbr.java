/*
 * Adds geofences: on execution it sends the GeofencingRequest, the PendingIntent and a
 * TaskCompletionSource from zzbv.zza to zzda.zzq. That source's completion is routed back to this
 * operation through zzbq.
 */
package com.google.android.gms.internal.location;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;

final class zzbr extends zzbu {
    final GeofencingRequest zza;
    final PendingIntent zzb;

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((zzda) client).zzq(zza, zzb, zzbv.zza(this));
    }

    zzbr(zzbv impl, GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        // Through zzbu the call targets zzbp.zzb and fails with a bare Status.
        super(client);
        this.zza = request;
        this.zzb = intent;
    }
}
