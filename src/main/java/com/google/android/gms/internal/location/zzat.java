package com.google.android.gms.internal.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

abstract class zzat extends BaseImplementation.ApiMethodImpl {
    public zzat(GoogleApiClient client) {
        // Sets the parent client that manages this op by assigning it to the ApiMethodImpl superclass
        super(zzbp.zzb, client); }

    @Override
    public final Result createFailedResult(Status status) {
        // Status already implements Result, so the failure status itself serves as the failed
        // result.
        return status;
    }

    @Override
    public final void setResult(Object o) {
        // Any argument that is not a Result fails here with a ClassCastException.
        super.setResult((Result) o);
    }
}
