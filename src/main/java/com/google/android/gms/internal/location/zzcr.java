/*
 * Relays a LocationSettingsResult from a remote callback to the ResultHolder it wraps; zzca passes
 * itself as that holder.
 */
package com.google.android.gms.internal.location;

import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.location.LocationSettingsResult;

final class zzcr extends zzr {
    final BaseImplementation.ResultHolder zza;

    zzcr(BaseImplementation.ResultHolder resultHolder) {
        this.zza = resultHolder;
    }

    @Override
    public final void zzb(LocationSettingsResult result) {
        // Sets the result as is, so the caller sees whatever status and settings state arrived.
        this.zza.setResult(result);
    }
}
