// Stand-in for UPM's LicenseType.
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    COMMERCIAL, ACADEMIC
}
