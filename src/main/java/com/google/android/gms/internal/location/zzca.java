/*
 * Checks location settings: once executed it validates the request, then asks the connected
 * service for a settings check and delivers the answer through a zzcr bound to this operation. The
 * answer arrives as a LocationSettingsResult, and zzcb turns any failure into one with a null
 * settings state.
 */
package com.google.android.gms.internal.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.LocationSettingsRequest;

final class zzca extends zzcb {
    final LocationSettingsRequest zza;

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        BaseGmsClient gmsClient = (zzda) client;
        LocationSettingsRequest request = this.zza;

        // A null request throws IllegalArgumentException here, before any remote call is made.
        Preconditions.checkArgument(request != null, "locationSettingsRequest can't be null");
        ((zzo)gmsClient.getService()).zzh(request,
                                     new zzcr(this),
                                     null);
    }

    /**
     * The trailing String argument is not stored or used.
     */
    zzca(zzcc impl, GoogleApiClient client, LocationSettingsRequest request, String ignored) {
        super(client);
        this.zza = request;
    }
}
