// Stand-in for UPM's PluginLicense: a plugin licence as UPM holds it.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

public interface PluginLicense {

    String getPluginName();

    LicenseType getLicenseType();

    boolean isEvaluation();

    Option<String> getSupportEntitlementNumber();

    DateTime getCreationDate();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getSubscriptionEndDate();

    Option<Integer> getEdition();

    /** Why the licence does not hold here, or none when it does. */
    Option<LicenseError> getError();
}
