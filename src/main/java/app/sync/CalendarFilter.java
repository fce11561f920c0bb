package app.sync;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;

import java.util.Set;

public interface CalendarFilter {
    boolean matchesCalendar(Calendar calendar);
    boolean isEnabled();
    boolean matchesFilters(boolean checkDate, Calendar calendar, Set<String> visibleAccounts, Set<String> hiddenEvents);
    boolean isSyncEnabled();
    boolean isPaused();
    boolean isConnected();
    boolean isRecurring();
    boolean matchesAccount(Account account);
    boolean isVisible();

}
