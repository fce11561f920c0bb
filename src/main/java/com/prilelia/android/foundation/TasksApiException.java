/*
 * An IOException subclass that carries the message it is given.
 */
package com.prilelia.android.foundation;

import java.io.IOException;

/**
 * The Google Tasks API refused a request.
 */
public class TasksApiException extends IOException {
	public TasksApiException(String message) {
		super(message);
	}
}
