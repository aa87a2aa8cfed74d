/*
 * A fixed UPM licence for the tests. Its static factories return a PluginLicenseManager lambda
 * that hands out a fresh licence, either error-free or carrying a given error. Every other
 * property is a constant, so licence checks see a commercial, non-evaluation licence.
 */
package net.customware.confluence.plugin.composition;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

/**
 * A UPM licence that the tests hand to the host, since none can be bought here.
 */
public class TestLicense implements PluginLicense {

    /**
     * Null stands for no error; getError turns it into an empty Option.
     */
    private final LicenseError error;

    private TestLicense(LicenseError error) {
        this.error = error;
    }

    /** A licence UPM holds without error. */
    public static PluginLicenseManager valid() {
        // The lambda implements the manager's single lookup and gives a new error-free licence on
        // each call.
        return () -> Option.some(new TestLicense(null));
    }

    /** A licence UPM holds with that error. */
    public static PluginLicenseManager withError(LicenseError error) {
        // Same as valid, except that each licence reports the given error. The checker can then be
        // tested on a licence that is present but not usable.
        return () -> Option.some(new TestLicense(error));
    }

    @Override
    public String getPluginName() {
        return "Licensed composition";
    }

    @Override
    public LicenseType getLicenseType() {
        // Commercial and not an evaluation, so code branching on evaluation licences takes the
        // paid path.
        return LicenseType.COMMERCIAL;
    }

    @Override
    public boolean isEvaluation() {
        return false;
    }

    @Override
    public Option<String> getSupportEntitlementNumber() {
        return Option.some("SEN-1");
    }

    @Override
    public DateTime getCreationDate() {
        return new DateTime(2026, 1, 1, 0, 0);
    }

    @Override
    public Option<DateTime> getExpiryDate() {
        return Option.some(new DateTime(2027, 1, 1, 0, 0));
    }

    @Override
    public Option<DateTime> getSubscriptionEndDate() {
        return Option.none();
    }

    @Override
    public Option<Integer> getEdition() {
        return Option.some(25);
    }

    @Override
    public Option<LicenseError> getError() {
        // Maps the null field to Option.none(), since UPM options do not hold null.
        return error == null ? Option.none() : Option.some(error);
    }
}
