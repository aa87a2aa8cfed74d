// Stand-in for UPM's PluginLicenseManager: the licence UPM holds for this plugin. The host's
// stand-in answers none, since no licence is bought here.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();
}
