package com.prilelia.android.controller;

/**
 * Holds why a sync runs.
 */
public class AutoSyncHandlerBroadcastReceiver {

    public enum SyncReason {
        SYNC_MANUAL, SYNC_ON_STARTUP_OR_EXIT, SYNC_TIMED, SYNC_ON_WIFI, SYNC_PUSH, SYNC_PUSH_INIT
    }
}
