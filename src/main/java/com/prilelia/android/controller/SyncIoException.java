/*
 * Declares a final IOException subclass that adds no fields, constructors or methods.
 */
package com.prilelia.android.controller;

import java.io.IOException;

public final class SyncIoException extends IOException {
}
