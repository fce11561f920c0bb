package com.google.android.gms.internal.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.location.LocationSettingsResult;

abstract class zzcb extends BaseImplementation.ApiMethodImpl {
    @Override
    public final Result createFailedResult(Status status) {
        // Callers expect a LocationSettingsResult, so a failure wraps the status with null
        // settings states instead of returning the bare Status.
        return new LocationSettingsResult(status, null);
    }

    public zzcb(GoogleApiClient client) {
        // Sets the parent client that manages this op by assigning it to the ApiMethodImpl superclass
        super(zzbp.zzb, client);
    }

    @Override
    public final void setResult(Object o) {
        super.setResult((Result)o);
    }
}
