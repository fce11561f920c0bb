/*
 * Gives subclasses the AppSettings it was built with, through the protected settings field.
 */
package app.core;

import app.base64.AppSettings;

public class BaseConfig {
    protected final AppSettings settings;

    public BaseConfig(AppSettings settings) {
        this.settings = settings;
    }
}
