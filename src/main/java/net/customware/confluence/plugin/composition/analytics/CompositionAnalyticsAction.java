/*
 * Admin action that toggles analytics for this plugin: it runs the inherited configuration step,
 * then, outside dev mode, sends a tracking event carrying this plugin's event data.
 */
package net.customware.confluence.plugin.composition.analytics;

import com.servicerocket.analytics.confluence.AnalyticsConfigAction;
import com.servicerocket.analytics.confluence.AnalyticsService;

import org.springframework.beans.factory.annotation.Autowired;

public class CompositionAnalyticsAction extends AnalyticsConfigAction {

    private final PluginEventData compositionEventData;

    @Autowired
    public CompositionAnalyticsAction(PluginEventData compositionEventData,
                                      AnalyticsService analyticsService) {
        super(analyticsService);
        this.compositionEventData = compositionEventData;
    }

    @Override
    public String getPluginKey() {
        return "net.customware.confluence.plugin.composition";
    }

    @Override
    public String doAnalyticsConfig() {
        String result = super.doAnalyticsConfig();
        if (!isDevMode()) {
            // The event name is composition.analytics. followed by the value of
            // getEnableAnalytics; the inherited result is returned unchanged whether or not
            // tracking is sent.
            getAnalyticsService().sendTracking(
                    "composition.analytics." + getEnableAnalytics(), compositionEventData.build(), new CompositionWhispererData()
            );
        }
        return result;
    }
}
