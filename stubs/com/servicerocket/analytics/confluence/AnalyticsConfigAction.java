// Stand-in for the maker's analytics client: the admin page that turns analytics on or off.
package com.servicerocket.analytics.confluence;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ConfluenceSystemProperties;

public abstract class AnalyticsConfigAction extends ConfluenceActionSupport {

    private final AnalyticsService analyticsService;
    private Boolean enableAnalytics;

    public AnalyticsConfigAction(AnalyticsService analyticsService) {
        this.analyticsService = analyticsService;
    }

    public abstract String getPluginKey();

    /** Sets the plugin's flag from the enableAnalytics parameter. */
    public String doAnalyticsConfig() {
        analyticsService.setAnalyticsEnabled(getPluginKey(), getEnableAnalytics());
        return "success";
    }

    /** The submitted value; before a submit, the plugin's flag. */
    public boolean getEnableAnalytics() {
        return enableAnalytics != null ? enableAnalytics : analyticsService.isAnalyticsEnabled(getPluginKey());
    }

    public void setEnableAnalytics(boolean enableAnalytics) {
        this.enableAnalytics = enableAnalytics;
    }

    public boolean isDevMode() {
        return ConfluenceSystemProperties.isDevMode();
    }

    public AnalyticsService getAnalyticsService() {
        return analyticsService;
    }
}
