/*
 * Registers a listener-based location request: on execution it wraps the listener holder in zzas
 * and passes it, with the request and the value zzau.zza returns for this operation, to zzda.zzv.
 */
package com.google.android.gms.internal.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationRequest;

final class zzak extends zzat {
    final ListenerHolder zza;
    final LocationRequest zzb;

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((zzda) client).zzv(new zzas(zza), zzb, zzau.zza(this));
    }

    zzak(zzau impl, GoogleApiClient client, ListenerHolder holder, LocationRequest request) {
        // Through zzat this binds the call to the zzbp.zzb Api, and a failure surfaces as the
        // plain Status.
        super(client);
        this.zza = holder;
        this.zzb = request;
    }
}
