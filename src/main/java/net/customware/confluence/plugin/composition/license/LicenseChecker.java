package net.customware.confluence.plugin.composition.license;

import java.util.Map;

/**
 * Tells whether the plugin is licensed, and what its licence is, for the macros and for analytics.
 */
public interface LicenseChecker {

    boolean isVerified();

    boolean isEvaluation();

    Map<String, Object> getLicenseInfoForAnalytics();

    Map<String, Object> getAddonAvailabilityForAnalytics();

    /**
     * The rendered message a macro shows in place of its output when the licence does not hold.
     */
    String getLicenseErrorMessage();
}
