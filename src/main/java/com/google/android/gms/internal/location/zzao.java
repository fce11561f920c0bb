/*
 * Removes PendingIntent-based location updates by passing the intent and zzau.zza(this) to
 * zzda.zzD, with null as the last argument.
 */
package com.google.android.gms.internal.location;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class zzao extends zzat {
    final PendingIntent zza;

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((zzda) client).zzD(zza, zzau.zza(this), null);
    }

    zzao(zzau impl, GoogleApiClient client, PendingIntent pendingIntent) {
        super(client);
        // The intent is stored as given; no null check is made here.
        this.zza = pendingIntent;
    }
}
