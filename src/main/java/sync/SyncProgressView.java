/*
 * Callback interface with four methods, each taking app model objects or a text to show.
 */
package sync;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;

import java.util.List;

/** Hears how a calendar sync goes (app.sync.CalendarSyncListener hands it on to the SyncListener). */
public interface SyncProgressView {

    /**
     * Receives the loaded calendar list together with the account.
     */
    void onCalendarsLoaded(List<Calendar> calendarList, Account account);

    /** A calendar's sync starts. */
    void onCalendarLoaded(Calendar calendar);

    /** A message or warning to show. */
    void onProgressText(String text);

    /** An event was received and stored. */
    void onEventChanged(Event event);
}
