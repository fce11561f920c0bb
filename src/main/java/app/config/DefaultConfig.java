/*
 * A BaseConfig with two ways to build it: pass AppSettings, or use the no-argument constructor,
 * which passes a fresh AppSettings.
 */
package app.config;

import app.base64.AppSettings;

import app.core.BaseConfig;

public class DefaultConfig extends BaseConfig {

    public DefaultConfig() {
        this(new AppSettings());
    }

    public DefaultConfig(AppSettings settings) {
        super(settings);
    }
}
