/*
 * Checked throwable that executeRequest raises when the service answers 404.
 */
package tasks;

public class TaskNotFoundException extends Throwable {
    public TaskNotFoundException(String message) {
    }
}
