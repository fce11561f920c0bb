/*
 * Defines a GoogleApi subclass carrying a static client key and an Api descriptor named
 * "ActivityRecognition.API" that pairs the zzad client builder with that key.
 */
package com.google.android.gms.internal.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

public final class zzag extends GoogleApi {
    static final Api.ClientKey zza = new Api.ClientKey();

    public static final Api zzb =
            new Api("ActivityRecognition.API",
                    new zzad(),
                    zza);

    protected zzag() {
        // The protected constructor hands only nulls to GoogleApi, so no context, Api or settings
        // are bound here.
        super((Context) null, (Api) null, (Api.ApiOptions) null, (GoogleApi.Settings) null);
    }
}
