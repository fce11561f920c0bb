/*
 * Thrown by GoogleTasksApi.login when the ClientLogin sign-in gets HTTP 403.
 */
package tasks;

import errors.AppException;

public class TaskForbiddenException extends AppException {
}
