/*
 * Checked exception that carries only a detail message to its caller.
 */
package app.error;

public class LoadException extends Exception {
    public LoadException(String detailMessage) {
        super(detailMessage);
    }
}
