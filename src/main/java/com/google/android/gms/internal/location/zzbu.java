package com.google.android.gms.internal.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

abstract class zzbu extends BaseImplementation.ApiMethodImpl {
    public zzbu(GoogleApiClient client) {
        // Sets the parent client that manages this op by assigning it to the ApiMethodImpl superclass
        super(zzbp.zzb, client); }

    @Override
    public final Result createFailedResult(Status status) {
        // A Status is itself a Result, so failures are returned as the bare status.
        return status;
    }

    @Override
    public final void setResult(Object o) {
        // Narrows the untyped override; values that are not a Result throw ClassCastException.
        super.setResult((Result) o);
    }
}
