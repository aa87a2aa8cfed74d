/*
 * Reports installs, upgrades and uninstalls of the composition plugin to an analytics service.
 * Spring builds the bean, afterPropertiesSet registers it with the event publisher, and each
 * matching plugin event queues an identification send followed by a tracking send. Before anything
 * is queued, every send checks that analytics is enabled for the plugin and that Confluence is not
 * in dev mode. Sends are wrapped with the thread-local delegate factory and run on a one-thread
 * pool, so they execute one at a time in the order queued, off the event thread. destroy
 * unregisters the listener and shuts that pool down.
 */
package net.customware.confluence.plugin.composition.listener;

import com.atlassian.confluence.core.ConfluenceSystemProperties;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.plugins.featurediscovery.service.FeatureDiscoveryService;
import com.atlassian.confluence.util.TimePeriod;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginUninstallingEvent;
import com.atlassian.plugin.event.events.PluginUpgradedEvent;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.google.common.collect.ImmutableMap;
import com.servicerocket.analytics.confluence.AnalyticsService;
import com.servicerocket.analytics.confluence.ConfluenceDataEventService;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.customware.confluence.plugin.composition.analytics.CompositionEventDataBuilder.Constants;
import net.customware.confluence.plugin.composition.analytics.CompositionWhispererData;
import net.customware.confluence.plugin.composition.analytics.PluginEventData;
import net.customware.confluence.plugin.composition.license.LicenseChecker;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listens to plugin upgrades/install/uninstall
 */
@Component
public class AnalyticsEventsListener implements InitializingBean, DisposableBean {

    /**
     * Shared by all three send methods; its single worker keeps an event's identification send
     * ahead of its tracking send.
     */
    private final ExecutorService executor;
    private final EventPublisher eventPublisher;
    private final AnalyticsService analyticsService;
    private final ConfluenceDataEventService confluenceDataEventService;
    private final LicenseChecker licenseChecker;
    private final ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory;
    /**
     * build() is called once per send. The plain tracking path calls it when the task runs, while
     * the install path calls it on the event thread before queuing.
     */
    private final PluginEventData compositionEventData;
    private final FeatureDiscoveryService featureDiscoveryService;

    @Autowired
    public AnalyticsEventsListener(AnalyticsService analyticsService,
                                   ConfluenceDataEventService confluenceDataEventService,
                                   EventPublisher eventPublisher,
                                   LicenseChecker licenseChecker,
                                   PluginEventData pluginEventData,
                                   ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory,
                                   FeatureDiscoveryService featureDiscoveryService) {
        this.analyticsService = analyticsService;
        this.confluenceDataEventService = confluenceDataEventService;
        this.eventPublisher = eventPublisher;
        // The one-thread pool is wrapped so that queued tasks run with the submitting thread's
        // thread-local context.
        this.executor = threadLocalDelegateExecutorFactory.createExecutorService(Executors.newFixedThreadPool(1));
        this.licenseChecker = licenseChecker;
        this.compositionEventData = pluginEventData;
        this.threadLocalDelegateExecutorFactory = threadLocalDelegateExecutorFactory;
        this.featureDiscoveryService = featureDiscoveryService;
    }

    /**
     * The listener starts receiving plugin events only after Spring has finished construction.
     * destroy() undoes this registration and ends the worker thread once its queued sends are done.
     */
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        // Unregistering before shutdown stops new events from queuing work on an executor that no
        // longer accepts tasks.
        if (eventPublisher != null) {
            eventPublisher.unregister(this);
        }
        // shutdown lets already queued sends finish but accepts no new ones.
        executor.shutdown();
    }

    /**
     * Fired when plugin is installed.
     *
     * @param pluginInstallEvent {@link PluginInstallEvent}
     */
    @EventListener
    public void onEvent(final PluginInstallEvent pluginInstallEvent) {
        // Events for every other plugin are ignored, and the key comparison ignores case.
        if ("net.customware.confluence.plugin.composition".equalsIgnoreCase(pluginInstallEvent.getPluginKey())) {
            // Asked before any send is queued. The feature-discovery answer for this key pair,
            // with a ten-minute window, becomes the first-install flag in the tracking data.
            boolean isFirstInstall = featureDiscoveryService.isNew("net.customware.confluence.plugin.composition", Constants.COMP_KEY.getKey(), new TimePeriod(10L, TimeUnit.MINUTES));
            // Status true marks the plugin as installed. Because both sends use the same
            // one-thread queue, identification always runs before tracking.
            sendIdentification(true);
            sendTrackingPluginInstall(Constants.APP_INSTALLED.getKey(), isFirstInstall);

        }
    }

    /**
     * Fired when plugin is being uninstalled.
     *
     * @param pluginUninstallingEvent {@link PluginUninstallingEvent}
     */
    @EventListener
    public void onEvent(final PluginUninstallingEvent pluginUninstallingEvent) {
        if ("net.customware.confluence.plugin.composition".equalsIgnoreCase(pluginUninstallingEvent.getPlugin().getKey())) {
            // Status false marks the plugin as removed in the identification data.
            sendIdentification(false);
            sendTracking(Constants.APP_UNINSTALLED.getKey());
        }
    }

    /**
     * Fired when plugin is upgraded.
     *
     * @param pluginUpgradedEvent {@link PluginUpgradedEvent}
     */
    @EventListener
    public void onEvent(final PluginUpgradedEvent pluginUpgradedEvent) {
        if ("net.customware.confluence.plugin.composition".equalsIgnoreCase(pluginUpgradedEvent.getPlugin().getKey())) {
            // An upgraded plugin is still installed, so the status stays true.
            sendIdentification(true);
            sendTracking(Constants.APP_UPDATED.getKey());
        }
    }

    /**
     * The event data is built inside the task, so it reflects the state when the worker runs it.
     */
    private void sendTracking(String eventType) {
        // When analytics is disabled or dev mode is on, nothing is queued and the event leaves no
        // trace.
        if (analyticsService.isAnalyticsEnabled("net.customware.confluence.plugin.composition") && !ConfluenceSystemProperties.isDevMode()) {
            Runnable analyticsAction = threadLocalDelegateExecutorFactory.createRunnable(() -> analyticsService
                    .sendTracking(eventType, compositionEventData.build(), new CompositionWhispererData()));
            executor.execute(analyticsAction);
        }
    }

    private void sendTrackingPluginInstall(String eventType, boolean isFirstInstall) {
        if (analyticsService.isAnalyticsEnabled("net.customware.confluence.plugin.composition") && !ConfluenceSystemProperties.isDevMode()) {
            // Guava's builder rejects null values, and it throws at build() if the first-install
            // key, the event data and the license map share any key. Such a failure happens on the
            // event thread, before anything is queued.
            Map<String, Object> newTrackingData = ImmutableMap.<String, Object>builder()
            .put(Constants.FIRST_INSTALL.getKey(), isFirstInstall)
            .putAll(compositionEventData.build())
            .putAll(licenseChecker.getAddonAvailabilityForAnalytics())
            .build();

            Runnable analyticsAction = threadLocalDelegateExecutorFactory.createRunnable(() -> analyticsService
                    .sendTracking(eventType, newTrackingData, new CompositionWhispererData()));
            executor.execute(analyticsAction);
        }
    }

    private void sendIdentification(boolean installationStatus) {
        // The identification map is assembled inside the task, so license availability is read
        // when the worker runs it.
        if (analyticsService.isAnalyticsEnabled("net.customware.confluence.plugin.composition") && !ConfluenceSystemProperties.isDevMode()) {
            Runnable analyticsAction = threadLocalDelegateExecutorFactory.createRunnable(() -> analyticsService
                    .sendIdentification(buildIdentificationData(installationStatus), new CompositionWhispererData()));
            executor.execute(analyticsAction);
        }
    }

    private Map<String, Object> buildIdentificationData(final boolean installationStatus) {
        // The installation status and the license availability entries are merged and passed to
        // the data-event service, which returns the final identification map.
        return confluenceDataEventService.getIdentificationData(ImmutableMap.<String, Object>builder()
                .put(Constants.APP_AVAILABILITY_INSTALLATION_STATUS.getKey(), installationStatus)
                .putAll(licenseChecker.getAddonAvailabilityForAnalytics())
                .build());
    }
}
