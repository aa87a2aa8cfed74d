// Stand-in for the host's (Confluence) licence as LicenseService gives it.
package com.atlassian.confluence.license;

public interface ConfluenceLicense {

    int getMaximumNumberOfUsers();
}
