/*
 * Holds system property names and reads them as Boolean or Long, falling back to a caller-supplied
 * default only when the property is not set.
 */
package com.torronix.develocity.artifactcache.obfuscated.bv;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.Optional;

public class SystemProperties {

    public static final String FORKED_PROCESS_WAIT_MILLIS = "develocity.backgroundUpload.forkedProcessWaitMillis";

    public static final String BACKGROUND_UPLOAD_DEBUG = "develocity.backgroundUpload.debug";

    public static final String FORKED_PROCESS_SYNTHETIC_ERROR = "develocity.backgroundUpload.forkedProcessSyntheticError";
    public static final String FORKED_PROCESS_SYNTHETIC_SLEEP_MILLIS = "develocity.backgroundUpload.forkedProcessSyntheticSleepMillis";

    public static final String SIMULATE_SPOOLING_FAILURE = "develocity.scan.simulate-spooling-failure";

    public static final String TRIGGER_SYNTHETIC_ERROR = "develocity.scan.trigger-synthetic-error";

    // Auth provisioning
    public static final String DISABLE_CONFIRM_LINK_OPEN = "develocity.agent.auth.provision.disable-confirm-link-open";
    public static final String FORCE_MANUAL_CONFIRM_LINK_FALLBACK = "develocity.agent.auth.provision.force-manual-confirm-link-fallback";
    public static final String FORCE_CONFIRM_LINK_BROWSER_OPEN_FAILURE = "develocity.agent.auth.provision.force-confirm-linkbrowser-open-failure";

    /**
     * Defaults to false, so this overload never returns null despite its Boolean type.
     */
    public static Boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    @Nullable
    public static Boolean getBoolean(String name, @Nullable Boolean defaultValue) {
        return Optional.ofNullable(System.getProperty(name))
            .map(Boolean::parseBoolean)
            .orElse(defaultValue);
    }

    @Nullable
    public static Long getLong(String name, @Nullable Long defaultValue) {
        return Optional.ofNullable(System.getProperty(name))
            .map(Long::parseLong)
            .orElse(defaultValue);
    }
}
