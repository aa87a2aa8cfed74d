// Stand-in for the maker's licence helper: a plugin is licensed by a UPM licence or by the maker's own
// (TrueLicense) licence.
package net.customware.license.confluence;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import de.schlichtherle.license.LicenseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DualLicenseHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DualLicenseHelper.class);

    private static volatile DualLicenseException exception = new DualLicenseException(null);

    private DualLicenseHelper() {
    }

    /** True when UPM holds a licence without error, or the TrueLicense manager verifies one. */
    public static boolean isLicenseVerified(PluginLicenseManager pluginLicenseManager, LicenseManager licenseManager) {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        LicenseError error = license.isDefined() ? license.get().getError().getOrElse(null) : null;
        exception = new DualLicenseException(error);
        return (license.isDefined() && error == null) || verifies(licenseManager);
    }

    public static boolean isEvaluation(PluginLicenseManager pluginLicenseManager, LicenseManager licenseManager) {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        return license.isDefined() && license.get().isEvaluation();
    }

    /** Shows UPM's licence settings for an installed plugin unless the maker's licence holds. */
    public static void displayAtlassianLicenseConf(PluginAccessor pluginAccessor,
                                                   PluginLicenseManager pluginLicenseManager,
                                                   LicenseManager licenseManager, String pluginKey) {
        if (pluginAccessor.getPlugin(pluginKey) != null) {
            LOG.info("Licence settings of {}: {}", pluginKey, verifies(licenseManager) ? "own licence" : "UPM");
        }
    }

    /** What the last check found; never null. */
    public static DualLicenseException getException() {
        return exception;
    }

    private static boolean verifies(LicenseManager licenseManager) {
        try {
            return licenseManager.verify() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
