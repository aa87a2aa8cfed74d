/*
 * License administration action for this plugin that works with two license sources: the plugin
 * license manager and a separate license manager built once by the injected factory. The inherited
 * action gets that manager through createLicenseManager, and validity is decided by
 * DualLicenseHelper.isLicenseVerified over both. After an install or uninstall request, execute
 * asks the helper to display the license configuration. Plugin name, EULA path and documentation
 * URL are resolved as localized text from fixed keys.
 */
package net.customware.confluence.plugin.composition.license;

import com.atlassian.confluence.compat.struts2.servletactioncontext.ServletActionContextCompatManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.servicerocket.analytics.confluence.AnalyticsService;
import com.servicerocket.analytics.confluence.ConfluenceDataEventService;

import de.schlichtherle.license.LicenseManager;

import net.customware.license.confluence.AbstractLicenseAction;
import net.customware.license.confluence.DualLicenseHelper;

/**
 * The <i>Install</i> action class for the Confluence plugin
 * <i>composition</i>.
 */
public class ConfluenceLicenseAction extends AbstractLicenseAction {

    private final LicenseManager servicerocketLicenseManager;
    private final PluginLicenseManager pluginLicenseManager;

    public ConfluenceLicenseAction(final ServletActionContextCompatManager servletActionContextCompatManager,
                                   final AnalyticsService analyticsService,
                                   final PluginLicenseManager pluginLicenseManager,
                                   final ConfluenceDataEventService confluenceDataEventService,
                                   final LicenseManagerFactory licenseManagerFactory) {
        super(servletActionContextCompatManager, analyticsService, pluginLicenseManager, confluenceDataEventService);
        this.pluginLicenseManager = pluginLicenseManager;
        // Built once here, so createLicenseManager returns the same instance on every call and the
        // helper calls see that same manager.
        this.servicerocketLicenseManager = licenseManagerFactory.build();
    }

    @Override
    protected LicenseManager createLicenseManager() {
        return servicerocketLicenseManager;
    }

    @Override
    public String getPluginName() {
        // getText resolves the key through the action's localized text; the three getters differ
        // only in key.
        return getText("net.customware.confluence.plugin.composition.license.ConfluenceLicenseAction.plugin.name");
    }

    @Override
    public String getEulaPath() {
        return getText("net.customware.confluence.plugin.composition.license.ConfluenceLicenseAction.plugin.eula");
    }

    @Override
    public String getDocumentationURL() {
        return getText("net.customware.confluence.plugin.composition.license.documentation.url");
    }

    @Override
    public boolean isLicenseValid() {
        return DualLicenseHelper.isLicenseVerified(pluginLicenseManager, servicerocketLicenseManager);
    }

    @Override
    public String execute() {
        // The inherited execute runs first and its result is returned unchanged; the display call
        // happens only when the request carried an install or uninstall value.
        String msg = super.execute();
        if (getInstall() != null || getUninstall() != null) {
            DualLicenseHelper.displayAtlassianLicenseConf(pluginAccessor, pluginLicenseManager,
                    servicerocketLicenseManager, "net.customware.confluence.plugin.composition");
        }
        return msg;
    }

    public boolean isAtlLicenseInstalled() {
        // True when the plugin license manager holds a license for this plugin, whether or not
        // that license is valid.
        return pluginLicenseManager.getLicense().isDefined();
    }
}
