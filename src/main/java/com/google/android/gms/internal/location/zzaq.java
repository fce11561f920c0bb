/*
 * Passes a single boolean flag and zzau.zza(this) to zzda.zzA when the client executes the call.
 */
package com.google.android.gms.internal.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class zzaq extends zzat {
    final boolean zza;

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((zzda)client).zzA(this.zza, zzau.zza(this));
    }

    zzaq(zzau impl, GoogleApiClient client, boolean enabled) {
        // Through zzat, failures produce the bare Status for zzbp.zzb.
        super(client);
        this.zza = enabled;
    }
}
