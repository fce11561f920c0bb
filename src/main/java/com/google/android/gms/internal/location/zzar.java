/*
 * Hands a given Location and zzau.zza(this) to zzda.zzz when the client executes the call.
 */
package com.google.android.gms.internal.location;

import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class zzar extends zzat {
    final Location zza;

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((zzda) client).zzz(zza, zzau.zza(this));
    }

    zzar(zzau impl, GoogleApiClient client, Location location) {
        super(client);
        // Through zzat the call runs against zzbp.zzb and fails with the bare Status.
        this.zza = location;
    }
}
