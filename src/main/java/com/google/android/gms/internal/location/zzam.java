/*
 * Registers a location request that is delivered to a PendingIntent, handing the intent, the
 * request and zzau.zza(this) to zzda.zzw once the client runs the call.
 */
package com.google.android.gms.internal.location;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

final class zzam extends zzat {
    final PendingIntent zza;
    final LocationRequest zzb;

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((zzda) client).zzw(zza, zzb, zzau.zza(this));
    }

    zzam(zzau impl, GoogleApiClient client, PendingIntent pendingIntent, LocationRequest request) {
        // Through zzat the call targets zzbp.zzb, and any failed result is the bare Status.
        super(client);
        this.zza = pendingIntent;
        this.zzb = request;
    }
}
