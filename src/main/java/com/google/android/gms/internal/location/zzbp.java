/*
 * Binds a GoogleApi to the "LocationServices.API" descriptor, built from the zzbm client builder
 * with no options and default settings. The same zzb descriptor is what zzat, zzbu and zzcb hand
 * to ApiMethodImpl, so all those operations target this Api.
 */
package com.google.android.gms.internal.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.location.FusedLocationProviderClient;

public final class zzbp extends GoogleApi implements FusedLocationProviderClient {
    /**
     * zzb is built with this key; the two together identify the client instance.
     */
    static final Api.ClientKey zza = new Api.ClientKey();
    public static final Api zzb = new Api<>("LocationServices.API", new zzbm(), zza);

    public zzbp(Context context) {
        super(context, zzb, Api.ApiOptions.NO_OPTIONS, Settings.DEFAULT_SETTINGS);
    }
}
