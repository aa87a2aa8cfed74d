/*
 * Supplies this plugin's analytics event data. build reads license details from the license
 * checker, passes them with the plugin key to the shared data event service, and copies the
 * returned map into an immutable one. Both collaborators arrive through setter injection and must
 * be set before build is called.
 */
package net.customware.confluence.plugin.composition.analytics;

import com.google.common.collect.ImmutableMap;
import com.servicerocket.analytics.confluence.ConfluenceDataEventService;

import java.util.Map;

import net.customware.confluence.plugin.composition.license.LicenseChecker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CompositionEventDataBuilder implements PluginEventData {

    private LicenseChecker licenseChecker;
    private ConfluenceDataEventService confluenceDataEventService;

    /**
     * Event names and keys as fixed strings, read through getKey; build uses none of them.
     */
    public enum Constants {
        APP_INSTALLED("composition.app.installed"),
        APP_UPDATED("composition.app.updated"),
        APP_UNINSTALLED("composition.app.uninstalled"),
        COMP_KEY("tab-group"),
        FIRST_INSTALL("first_install"),
        APP_AVAILABILITY_INSTALLATION_STATUS("apps_composition_installed");

        private final String key;

        Constants(String key) {
            this.key = key;
        }

        public String getKey() {return key;}
    }

    @Override
    public ImmutableMap<String, Object> build() {
        // Fetched fresh on every build, so each event reflects the license state at that moment.
        Map<String, Object> licenseInfo = licenseChecker.getLicenseInfoForAnalytics();

        // ImmutableMap rejects null keys and values, so a service map containing a null makes
        // build throw.
        return ImmutableMap.<String, Object>builder()
            .putAll(confluenceDataEventService.getEventData(licenseInfo, "net.customware.confluence.plugin.composition"))
            .build();
    }

    @Autowired
    public void setLicenseChecker(LicenseChecker licenseChecker) {
        this.licenseChecker = licenseChecker;
    }

    @Autowired
    public void setConfluenceDataEventService(ConfluenceDataEventService confluenceDataEventService) {
        this.confluenceDataEventService = confluenceDataEventService;
    }
}
