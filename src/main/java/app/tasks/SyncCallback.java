/*
 * Declares a single no-argument callback that performs an action.
 */
package app.tasks;

public interface SyncCallback {
    void execute();
}
