/*
 * Removes location updates for a LocationListener by building a listener key from the listener and
 * the simple name "LocationListener" and passing it to zzda.zzC.
 */
package com.google.android.gms.internal.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.location.LocationListener;

final class zzan extends zzat {
    final LocationListener zza;

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((zzda) client).zzC(ListenerHolders.createListenerKey(zza, LocationListener.class.getSimpleName()), true, zzau.zza(this));
    }

    zzan(zzau impl, GoogleApiClient client, LocationListener listener) {
        super(client);
        this.zza = listener;
    }
}
