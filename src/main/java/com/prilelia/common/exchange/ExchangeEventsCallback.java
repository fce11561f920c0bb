/*
 * Callback for event exchange: one method receives the loaded events with a context provider, the
 * other runs a request and may throw.
 */
package com.prilelia.common.exchange;

import com.prilelia.android.model.Event;

import sync.SyncProgressView;
import app.provider.ContextProvider;

import java.util.List;

public interface ExchangeEventsCallback {
    void onEventsLoaded(ContextProvider contextProvider, List<Event> events);
    void processRequest(SyncProgressView syncProgressView, ContextProvider contextProvider) throws Exception;
}
