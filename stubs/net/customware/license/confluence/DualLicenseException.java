// Stand-in for the maker's licence helper: what the last licence check found wrong.
package net.customware.license.confluence;

import com.atlassian.upm.api.license.entity.LicenseError;

public class DualLicenseException extends Exception {

    private final LicenseError atlassianLicenseError;

    public DualLicenseException(LicenseError atlassianLicenseError) {
        super(atlassianLicenseError == null ? "no licence error" : "licence error: " + atlassianLicenseError);
        this.atlassianLicenseError = atlassianLicenseError;
    }

    /** The UPM licence's error, or null when it had none or there was no UPM licence. */
    public LicenseError getAtlassianLicenseError() {
        return atlassianLicenseError;
    }
}
