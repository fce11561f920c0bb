/*
 * Removes every geofence registered with a PendingIntent by passing it to zzda.zzx, with a task
 * source from zzbv.zza.
 */
package com.google.android.gms.internal.location;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class zzbs extends zzbu {
    final PendingIntent zza;

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((zzda) client).zzx(zza, zzbv.zza(this));
    }

    zzbs(zzbv impl, GoogleApiClient client, PendingIntent pendingIntent) {
        // Through zzbu, failures surface as the bare Status.
        super(client);
        this.zza = pendingIntent;
    }
}
