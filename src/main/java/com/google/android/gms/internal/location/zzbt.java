/*
 * Removes geofences by their IDs, passing the list and a zzbv.zza task source to zzda.zzy.
 */
package com.google.android.gms.internal.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

final class zzbt extends zzbu {
    final List zza;

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((zzda) client).zzy(zza, zzbv.zza(this));
    }

    zzbt(zzbv impl, GoogleApiClient client, List geofenceIds) {
        super(client);
        // The list is kept as given; changing it before execution changes what is sent.
        this.zza = geofenceIds;
    }
}
