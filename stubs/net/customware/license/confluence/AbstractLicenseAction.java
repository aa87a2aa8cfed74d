// Stand-in for the maker's licence helper: the licence admin page, which installs a submitted
// TrueLicense key or uninstalls the installed one.
package net.customware.license.confluence;

import com.atlassian.confluence.compat.struts2.servletactioncontext.ServletActionContextCompatManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.servicerocket.analytics.confluence.AnalyticsService;
import com.servicerocket.analytics.confluence.ConfluenceDataEventService;

import de.schlichtherle.license.LicenseManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractLicenseAction extends ConfluenceActionSupport {

    protected PluginAccessor pluginAccessor;
    private final ServletActionContextCompatManager servletActionContextCompatManager;
    private String message;

    public AbstractLicenseAction(ServletActionContextCompatManager servletActionContextCompatManager,
                                 AnalyticsService analyticsService, PluginLicenseManager pluginLicenseManager,
                                 ConfluenceDataEventService confluenceDataEventService) {
        this.servletActionContextCompatManager = servletActionContextCompatManager;
    }

    protected abstract LicenseManager createLicenseManager();

    public abstract String getPluginName();

    public abstract String getEulaPath();

    public abstract String getDocumentationURL();

    public abstract boolean isLicenseValid();

    /** The install request parameter; set when a licence key is submitted. */
    public String getInstall() {
        return servletActionContextCompatManager.getRequest().getParameter("install");
    }

    public String getUninstall() {
        return servletActionContextCompatManager.getRequest().getParameter("uninstall");
    }

    /** The submitted key, Base64 text of the key file. */
    public String getLicenseKey() {
        return servletActionContextCompatManager.getRequest().getParameter("licenseKey");
    }

    /** What the last install or uninstall did. */
    public String getMessage() {
        return message;
    }

    @Override
    public String execute() {
        try {
            if (getInstall() != null) {
                File keyFile = File.createTempFile("licence", ".key");
                try {
                    Files.write(keyFile.toPath(), Base64.getMimeDecoder().decode(String.valueOf(getLicenseKey())));
                    createLicenseManager().install(keyFile);
                    message = "The licence key was installed.";
                } finally {
                    Files.delete(keyFile.toPath());
                }
            } else if (getUninstall() != null) {
                createLicenseManager().uninstall();
                message = "The licence was uninstalled.";
            }
        } catch (Exception e) {
            addActionError("The licence key was refused: " + e.getMessage());
        }
        return "success";
    }

    @Autowired
    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }
}
