/*
 * Relays location callbacks from the remote side to a listener kept by a wrapped zzcs: each event
 * is posted to the current listener holder as a zzcx or zzcy notifier. The holder can be swapped
 * with zzf or emptied with zzg, and later events go to whatever holder zzcs.zza then returns.
 */
package com.google.android.gms.internal.location;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;

final class zzcz extends com.google.android.gms.location.zzt  {
    private final zzcs zza;

    // Forwards a new location to the wrapped listener
    @Override
    public final void zzd(Location location) {
        // The holder fetched at call time receives the event, so a holder swapped in by zzf
        // applies at once.
        this.zza.zza().notifyListener(new zzcx(this, location)); }

    // Notifies the wrapped listener without a location
    @Override
    public final void zze() {
        this.zza.zza().notifyListener(new zzcy(this)); }

    zzcz(zzcs client) {
        super();
        this.zza = client;
    }

    /**
     * A static accessor that returns the wrapped zzcs for code holding only the wrapper.
     */
    static zzcs zzc(zzcz wrapper) {
        return wrapper.zza;
    }

    /**
     * Replaces the holder through zzcs.zzc and returns this so the call can be chained.
     */
    final zzcz zzf(ListenerHolder holder) {
        zza.zzc(holder);
        return this;
    }

    /**
     * Clears the current holder's listener.
     */
    final void zzg() { zza.zza().clear(); }
}
