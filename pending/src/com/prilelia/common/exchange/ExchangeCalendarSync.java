// PLACEHOLDER (sync branch only): lets app.sync.RunSyncTask compile until the "exchange" part brings
// the real com.prilelia.common.exchange.ExchangeCalendarSync into the build. Delete on merge.
package com.prilelia.common.exchange;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;

import java.util.List;

import app.provider.ContextProvider;
import sync.SyncProgressView;

public class ExchangeCalendarSync implements ExchangeEventsCallback {
    public ExchangeCalendarSync(CalendarData data, Account account, ContextProvider provider) {
        throw new UnsupportedOperationException("Exchange sync is not in this build");
    }

    public void onEventsLoaded(ContextProvider contextProvider, List<Event> events) {
    }

    public void processRequest(SyncProgressView syncProgressView, ContextProvider contextProvider) {
    }
}
