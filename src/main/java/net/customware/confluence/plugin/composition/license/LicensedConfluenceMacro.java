/*
 * Guards macro rendering with the licence check. execute asks the LicenseChecker first and returns
 * the licence message in place of any output while the licence does not verify. Subclasses render
 * through executeVerified only.
 */
package net.customware.confluence.plugin.composition.license;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import java.util.Map;

/**
 * A macro that renders only while the plugin is licensed, and shows the licence message otherwise.
 */
public abstract class LicensedConfluenceMacro implements Macro {

    private final LicenseChecker licenseChecker;

    protected LicensedConfluenceMacro(LicenseChecker licenseChecker) {
        this.licenseChecker = licenseChecker;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext)
            throws MacroExecutionException {
        // The check runs on every execution, so a change of licence takes effect at the next
        // render.
        if (!licenseChecker.isVerified()) {
            return licenseChecker.getLicenseErrorMessage();
        }
        return executeVerified(params, body, conversionContext);
    }

    /**
     * Subclasses put their rendering here, never in execute, so the licence check cannot be
     * bypassed by an override path.
     */
    protected abstract String executeVerified(Map<String, String> params, String body,
                                              ConversionContext conversionContext) throws MacroExecutionException;
}
