/*
 * Declares two change callbacks with no bodies; TasksObserver gives both defaults.
 */
package sync;

import android.content.Context;

/**
 * Hears from a tasks manager that its tasks or lists changed (TasksController).
 */
public interface SyncContext {

    void notifyChanged(Context context);

    void notifyListsChanged();
}
