// Stand-in for the host's (Confluence) LicenseService: the host's own licence.
package com.atlassian.confluence.license;

public interface LicenseService {

    ConfluenceLicense retrieve();
}
