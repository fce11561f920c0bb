package app.base64;

/**
 * Settings handed to {@link app.core.BaseConfig}; no setting is read yet.
 */
public class AppSettings {
}
