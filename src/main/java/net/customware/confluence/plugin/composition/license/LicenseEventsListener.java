/*
 * Sends analytics when this plugin's license is added or removed. afterPropertiesSet refreshes the
 * Atlassian license configuration display through DualLicenseHelper and then registers for license
 * events; destroy unregisters and shuts down the executor, so events are handled only between
 * those two calls. Events for other plugins are ignored by comparing plugin keys. Analytics calls
 * run on a single-thread executor whose jobs carry the caller's thread-local context, so jobs run
 * off the event thread, one at a time and in order of submission.
 */
package net.customware.confluence.plugin.composition.license;

import com.atlassian.confluence.core.ConfluenceSystemProperties;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.google.common.collect.ImmutableMap;
import com.servicerocket.analytics.confluence.AnalyticsService;
import com.servicerocket.analytics.confluence.ConfluenceDataEventService;

import de.schlichtherle.license.LicenseManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.customware.confluence.plugin.composition.analytics.CompositionWhispererData;
import net.customware.confluence.plugin.composition.analytics.PluginEventData;
import net.customware.license.confluence.DualLicenseHelper;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class LicenseEventsListener implements InitializingBean, DisposableBean
{
	/**
	 * These are the event type names passed to sendTracking.
	 */
	static final String LICENSE_EVALUATION_STARTED = "composition.license.evaluation.started";
	static final String LICENSE_COMMERCIAL_STARTED = "composition.license.commercial.started";
	static final String LICENSE_OTHERS_STARTED = "composition.license.others.started";
	static final String LICENSE_REMOVED = "composition.license.removed";

	private static final String PLUGIN_KEY = "net.customware.confluence.plugin.composition";

	private final AnalyticsService analyticsService;
	private final ConfluenceDataEventService confluenceDataEventService;
	private final LicenseChecker licenseChecker;
	private final LicenseManager serviceRocketLicenseManager;
	private final PluginAccessor pluginAccessor;
	private final PluginEventData compositionEventData;
	private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
	private final PluginLicenseManager atlassianLicenseManager;
	private final ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory;
	private final ExecutorService executor;

	public LicenseEventsListener(final AnalyticsService analyticsService,
								 final ConfluenceDataEventService confluenceDataEventService,
								 final LicenseChecker licenseChecker,
								 final PluginAccessor pluginAccessor,
								 final PluginEventData compositionEventData,
								 final PluginLicenseEventRegistry pluginLicenseEventRegistry,
								 final PluginLicenseManager atlassianLicenseManager,
								 final LicenseManagerFactory licenseManagerFactory,
								 final ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory)
	{
		this.analyticsService = analyticsService;
		this.atlassianLicenseManager = atlassianLicenseManager;
		this.compositionEventData = compositionEventData;
		this.confluenceDataEventService = confluenceDataEventService;
		// With a single thread, an identification job submitted before a tracking job always runs
		// first.
		this.executor = threadLocalDelegateExecutorFactory.createExecutorService(Executors.newFixedThreadPool(1));
		this.licenseChecker = licenseChecker;

		this.pluginAccessor = pluginAccessor;
		this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
		// Builds its own license manager instance, separate from the one inside the license
		// checker.
		this.serviceRocketLicenseManager = licenseManagerFactory.build();
		this.threadLocalDelegateExecutorFactory = threadLocalDelegateExecutorFactory;
	}

	@Override
	public void afterPropertiesSet()
	{
		DualLicenseHelper.displayAtlassianLicenseConf(pluginAccessor,
				atlassianLicenseManager,
				serviceRocketLicenseManager,
				PLUGIN_KEY);
		pluginLicenseEventRegistry.register(this);
	}

	@Override
	public void destroy()
	{
		pluginLicenseEventRegistry.unregister(this);
		// shutdown lets already queued analytics jobs finish but rejects new submissions.
		executor.shutdown();
	}

	@EventListener
	public void onEvent(final PluginLicenseAddedEvent pluginLicenseAddedEvent)
	{
		// The key compare ignores case. Identification is queued before tracking, so it is sent
		// first.
		if(PLUGIN_KEY.equalsIgnoreCase(pluginLicenseAddedEvent.getPluginKey()))
		{
			sendIdentification();
			// The license type is worked out on the event thread when the event arrives, not later
			// inside the queued job.
			sendTracking(getLicenseStartedByType());
		}
	}

	@EventListener
	public void onEvent(final PluginLicenseRemovedEvent pluginLicenseRemovedEvent)
	{
		if(PLUGIN_KEY.equalsIgnoreCase(pluginLicenseRemovedEvent.getPluginKey()))
		{
			// On removal the configuration display is refreshed and only a removal tracking event
			// is queued; no identification is sent.
			DualLicenseHelper.displayAtlassianLicenseConf(pluginAccessor,
					atlassianLicenseManager,
					serviceRocketLicenseManager,
					PLUGIN_KEY);
			sendTracking(LICENSE_REMOVED);
		}
	}

	/**
	 * Evaluation is checked first, so an evaluation license that also verifies is reported as
	 * evaluation. A license that is neither evaluation nor verified is reported as "others".
	 */
	private String getLicenseStartedByType()
	{
		if (licenseChecker.isEvaluation())
		{
			return LICENSE_EVALUATION_STARTED;
		}
		else if (licenseChecker.isVerified())
		{
			return LICENSE_COMMERCIAL_STARTED;
		}

		return LICENSE_OTHERS_STARTED;
	}

	private void sendIdentification()
	{
		// Both conditions are checked at call time; if either fails, nothing is queued.
		if (analyticsService.isAnalyticsEnabled(PLUGIN_KEY) && !ConfluenceSystemProperties.isDevMode())
		{
			final Callable<Void> analyticsAction = threadLocalDelegateExecutorFactory.createCallable(() -> {
				// License availability is read inside the job, so it reflects the license state
				// when the job runs, not when the event arrived.
				final ImmutableMap<String, Object> properties = ImmutableMap.<String, Object>builder()
						.putAll(licenseChecker.getAddonAvailabilityForAnalytics())
						.build();

				analyticsService.sendIdentification(confluenceDataEventService.getIdentificationData(properties), new CompositionWhispererData());
				return null;
			});
			// The returned Future is discarded, so an exception thrown inside the job is held in
			// that Future and never reported.
			executor.submit(analyticsAction);
		}
	}

	private void sendTracking(final String eventType)
	{
		if (analyticsService.isAnalyticsEnabled(PLUGIN_KEY) && !ConfluenceSystemProperties.isDevMode())
		{
			final Callable<Void> analyticsAction = threadLocalDelegateExecutorFactory.createCallable(() -> {
				// The event data is built when the job runs, not when the tracking call was made.
				analyticsService.sendTracking(eventType,
											  confluenceDataEventService.getIdentificationData(compositionEventData.build()),
											  new CompositionWhispererData());
				return null;
			});
			executor.submit(analyticsAction);
		}
	}
}
