package errors;

/**
 * The base of the app's own checked exceptions.
 */
public class AppException extends Exception {
}
