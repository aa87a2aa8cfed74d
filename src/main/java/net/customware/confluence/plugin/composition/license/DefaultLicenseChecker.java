/*
 * Answers license questions for the plugin by consulting two sources: the Atlassian plugin license
 * manager and a second license manager built from the factory. DualLicenseHelper decides the
 * verified and evaluation state across both. The two analytics methods check the Atlassian license
 * first and fall back to the second manager, returning an immutable map of license attributes, or
 * an empty map when neither source has a license. getLicenseErrorMessage turns the Atlassian
 * license error recorded by DualLicenseHelper into a localized title and message and renders them
 * through a Velocity template. Both managers are fixed at construction and no other state is kept.
 */
package net.customware.confluence.plugin.composition.license;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.collect.ImmutableMap;
import com.servicerocket.analytics.confluence.ConfluenceDataEventServiceImpl.ADDON_INFO;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import java.util.HashMap;
import java.util.Map;

import net.customware.license.confluence.DualLicenseHelper;

public class DefaultLicenseChecker implements LicenseChecker
{
	private static final String NOT_AVAILABLE = "n/a";
	private static final String LICENSE_TYPE = "LICENSE_TYPE";
	private static final String TIER = "TIER";
	private static final String START_DATE = "START_DATE";
	private static final String END_DATE = "END_DATE";
	private static final String EVALUATION = "EVALUATION";
	private static final String COMMERCIAL = "COMMERCIAL";
	/**
	 * Key into the license content's extra map, read by the TIER lookup in retrieveSRLicenseInfo.
	 */
	private static final String ATLASSIAN_LICENSE_RESTRICTION_USER_COUNT_RESTRICTION = "net.customware.license.atlassian.restriction.UserCountRestriction";
	
	private static final String DUAL_LICENSE_INSTALLATION_INVALID_LICENSE = "dualLicense.v7.installation.invalidLicense";
	private static final String ERROR_TITLE_ATLASSIAN_LICENSE_ERROR_DEFAULT = "dualLicense.v7.installation.default";
	private static final String ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_DEFAULT = "error-message.v7.atlassian.license-error.default";
	private static final String ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_NO_LICENSE = "error-message.v7.atlassian.license-error.no-license";
	private static final String ERROR_TITLE_ATLASSIAN_LICENSE_ERROR_EXPIRED = "dualLicense.v7.installation.expired";
	private static final String ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_EXPIRED = "error-message.v7.atlassian.license-error.expired";
	private static final String ERROR_TITLE_ATLASSIAN_LICENSE_ERROR_TYPE_MISMATCH = "dualLicense.v7.installation.type-mismatch";
	private static final String ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_TYPE_MISMATCH = "error-message.v7.atlassian.license-error.type-mismatch";
	private static final String ERROR_TITLE_ATLASSIAN_LICENSE_ERROR_USER_MISMATCH = "dualLicense.v7.installation.user-mismatch";
	private static final String ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_USER_MISMATCH = "error-message.v7.atlassian.license-error.user-mismatch";
	private static final String ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_EDITION_MISMATCH = "error-message.v7.atlassian.license-error.edition-mismatch";
	private static final String ERROR_TITLE_ATLASSIAN_LICENSE_ERROR_VERSION_MISMATCH = "dualLicense.v7.installation.version-mismatch";
	private static final String ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_VERSION_MISMATCH = "error-message.v7.atlassian.license-error.version-mismatch";
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	
	private static final String TEMPLATE_MACRO_GENERAL_ERROR_MESSAGE = "net/customware/confluence/plugin/composition/vm/macro-general-error-message.vm";
	
	private static final String MARKETPLACE_ATLASSIAN = "atl";
	private static final String MARKETPLACE_SERVICE_ROCKET = "sr";
	
	private static final String APPS_AVAILABILITY_LICENSE_TYPE = "apps_composition_license_type";
	private static final String APPS_AVAILABILITY_LICENSE_MARKETPLACE = "apps_composition_license_marketplace";
	private static final String APPS_AVAILABILITY_LICENSE_EXPIRY_DATE = "apps_composition_license_expiry_date";
	
	
	private final I18nResolver i18nResolver;
	private final LicenseService licenseService;
	private final PluginLicenseManager atlassianLicenseManager;
	private final LicenseManager serviceRocketLicenseManager;

	public DefaultLicenseChecker(final I18nResolver i18nResolver, 
			final LicenseService licenseService, 
			final PluginLicenseManager pluginLicenseManager,
			final LicenseManagerFactory licenseManagerFactory)
	{
		this.atlassianLicenseManager = pluginLicenseManager;
		this.i18nResolver = i18nResolver;
		this.licenseService = licenseService;
		// The factory is called once here, and the built manager is reused for every later verify
		// call.
		this.serviceRocketLicenseManager = licenseManagerFactory.build();
	}
	
	@Override
	public boolean isVerified()
	{	
		return DualLicenseHelper.isLicenseVerified(atlassianLicenseManager, serviceRocketLicenseManager);
	}
	
	@Override
	public boolean isEvaluation()
	{
		return DualLicenseHelper.isEvaluation(atlassianLicenseManager, serviceRocketLicenseManager);
	}
	
	@Override
	public Map<String, Object> getLicenseInfoForAnalytics() 
	{
		// The Atlassian license takes precedence, so when both licenses are present only Atlassian
		// values are reported.
		if(isAtlassianLicenseInstalled())
		{ 
			// Each value re-reads getLicense().get(), which relies on the check above having found
			// the license defined. A missing support entitlement number becomes "n/a". The tier
			// comes from Confluence's own license user limit, not from the plugin license.
			return ImmutableMap.<String, Object>builder()
					.put(ADDON_INFO.APP_LICENSE_MARKETPLACE.toString(), MARKETPLACE_ATLASSIAN)
					.put(ADDON_INFO.APP_LICENSE_SEN.toString(), atlassianLicenseManager.getLicense().get().getSupportEntitlementNumber().getOrElse(NOT_AVAILABLE))
					.put(ADDON_INFO.APP_LICENSE_TYPE.toString(), atlassianLicenseManager.getLicense().get().getLicenseType().toString())
					.put(ADDON_INFO.APP_LICENSE_TIER.toString(), licenseService.retrieve().getMaximumNumberOfUsers())
					.put(ADDON_INFO.APP_LICENSE_STARTDATE.toString(), atlassianLicenseManager.getLicense().get().getCreationDate().toDate())
					.put(ADDON_INFO.APP_LICENSE_ENDDATE.toString(), 
							atlassianLicenseManager.getLicense().get().getSubscriptionEndDate().isDefined() ? 
									atlassianLicenseManager.getLicense().get().getSubscriptionEndDate() : NOT_AVAILABLE)
					.build();
		}
		else if(isSRLicenseInstalled())
		{
			// Each retrieveSRLicenseInfo call verifies the license again. A lookup that fails
			// yields "n/a" for that key instead of an exception.
			return ImmutableMap.<String, Object>builder()
					.put(ADDON_INFO.APP_LICENSE_MARKETPLACE.toString(), MARKETPLACE_SERVICE_ROCKET)
					.put(ADDON_INFO.APP_LICENSE_TYPE.toString(), retrieveSRLicenseInfo(LICENSE_TYPE))
					.put(ADDON_INFO.APP_LICENSE_TIER.toString(), retrieveSRLicenseInfo(TIER))
					.put(ADDON_INFO.APP_LICENSE_STARTDATE.toString(), retrieveSRLicenseInfo(START_DATE))
					.put(ADDON_INFO.APP_LICENSE_ENDDATE.toString(), retrieveSRLicenseInfo(END_DATE))
					.build();
		}
		// Reached when neither license is found, so callers get an empty map rather than null.
		return ImmutableMap.<String, Object>of();
	}

	@Override
	public Map<String, Object> getAddonAvailabilityForAnalytics() 
	{
		if(isAtlassianLicenseInstalled())
		{ 
			// Here the expiry date is unwrapped with get() and converted to a Date, unlike the
			// optional end date in getLicenseInfoForAnalytics.
			return ImmutableMap.<String, Object>builder()
					.put(APPS_AVAILABILITY_LICENSE_MARKETPLACE, MARKETPLACE_ATLASSIAN)
					.put(APPS_AVAILABILITY_LICENSE_TYPE, atlassianLicenseManager.getLicense().get().getLicenseType().toString())
					.put(APPS_AVAILABILITY_LICENSE_EXPIRY_DATE, atlassianLicenseManager.getLicense().get().getExpiryDate().get().toDate())
					.build();
		}
		else if(isSRLicenseInstalled())
		{
			return ImmutableMap.<String, Object>builder()
					.put(APPS_AVAILABILITY_LICENSE_MARKETPLACE, MARKETPLACE_SERVICE_ROCKET)
					.put(APPS_AVAILABILITY_LICENSE_TYPE, retrieveSRLicenseInfo(LICENSE_TYPE))
					.put(APPS_AVAILABILITY_LICENSE_EXPIRY_DATE, retrieveSRLicenseInfo(END_DATE))
					.build();
		}
		return ImmutableMap.<String, Object>of();
	}
	
	/**
	 * Verifies the license on every call, then maps the requested key to one field of the verified
	 * content. Any exception from verify or from the lookup, and any unknown key, produces "n/a".
	 * LICENSE_TYPE does not read the content; it uses isEvaluation, which consults both license
	 * sources.
	 */
	private Object retrieveSRLicenseInfo(final String key)
	{
		try
		{
			final LicenseContent licenseContent = serviceRocketLicenseManager.verify();
			
			switch(key)
			{
				case LICENSE_TYPE:
					return isEvaluation() ? EVALUATION : COMMERCIAL;
				case START_DATE:
					return licenseContent.getNotBefore();
				case END_DATE:
					return licenseContent.getNotAfter();
				case TIER:
					// The extra payload is cast to a HashMap. A payload of another type, or a null
					// payload, throws here, and the catch below turns that into "n/a".
					HashMap<String, Object> tier = (HashMap<String, Object>) licenseContent.getExtra();
					return tier.get(ATLASSIAN_LICENSE_RESTRICTION_USER_COUNT_RESTRICTION);
				default:
					return NOT_AVAILABLE;
			}
		}
		catch (Exception e) 
		{
			return NOT_AVAILABLE;
		}
	}
	
	@Override
	public String getLicenseErrorMessage() 
	{
		// These defaults are the generic invalid-license title and the no-license message, naming
		// the subject from the second manager's license parameters. They are what gets rendered
		// when no Atlassian error is recorded.
		String title = i18nResolver.getText(DUAL_LICENSE_INSTALLATION_INVALID_LICENSE);
		String pluginName = serviceRocketLicenseManager.getLicenseParam().getSubject();
		String message = i18nResolver.getText(ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_NO_LICENSE, pluginName);
		// The error is read from DualLicenseHelper's stored exception. A null error skips the
		// switch and keeps the defaults.
		final LicenseError licenseError = DualLicenseHelper.getException().getAtlassianLicenseError();

		if(licenseError != null)
		{
			// Once an error exists, the plugin name switches to the one on the Atlassian license.
			// This get() expects that license to be present.
			final PluginLicense pluginLicense = atlassianLicenseManager.getLicense().get();
			pluginName = pluginLicense.getPluginName(); 
			
			switch(licenseError)
			{
				case EXPIRED:
					title = i18nResolver.getText(ERROR_TITLE_ATLASSIAN_LICENSE_ERROR_EXPIRED);;
					message = i18nResolver.getText(ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_EXPIRED, pluginName);
					break;
				case TYPE_MISMATCH:
					title = i18nResolver.getText(ERROR_TITLE_ATLASSIAN_LICENSE_ERROR_TYPE_MISMATCH, pluginName);
					message = i18nResolver.getText(ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_TYPE_MISMATCH, pluginName, pluginLicense.getLicenseType().toString());
					break;
				case USER_MISMATCH:
					title = i18nResolver.getText(ERROR_TITLE_ATLASSIAN_LICENSE_ERROR_USER_MISMATCH);
					message = i18nResolver.getText(ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_USER_MISMATCH, pluginName, pluginLicense.getEdition().get().toString());
					break;
				// Only the message changes for an edition mismatch, so the title stays the generic
				// invalid-license title.
				case EDITION_MISMATCH:
					message = i18nResolver.getText(ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_EDITION_MISMATCH, pluginName, pluginLicense.getEdition().get().toString());
					break;
				case VERSION_MISMATCH:
					title = i18nResolver.getText(ERROR_TITLE_ATLASSIAN_LICENSE_ERROR_VERSION_MISMATCH);
					message = i18nResolver.getText(ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_VERSION_MISMATCH, pluginName);
					break;
				// Any other error value gets the default title and message, both filled with the
				// plugin name.
				default:
					title = i18nResolver.getText(ERROR_TITLE_ATLASSIAN_LICENSE_ERROR_DEFAULT, pluginName);
					message = i18nResolver.getText(ERROR_MESSAGE_ATLASSIAN_LICENSE_ERROR_DEFAULT, pluginName);
					break;
			}
		}
		return renderGeneralErrorMessage(title, message);
	}
	
	/**
	 * Starts from Confluence's default Velocity context and adds the texts under "title" and
	 * "message", the names the template reads.
	 */
	private String renderGeneralErrorMessage(String title, String message)
	{
		Map<String, Object> map = MacroUtils.defaultVelocityContext();
		map.put(TITLE, title);
		map.put(MESSAGE, message);
		return VelocityUtils.getRenderedTemplate(TEMPLATE_MACRO_GENERAL_ERROR_MESSAGE, map);
	}

	/**
	 * Any exception from the Atlassian manager counts as no license, so the analytics methods fall
	 * through to the other source.
	 */
	private boolean isAtlassianLicenseInstalled()
	{
		try 
		{
			return atlassianLicenseManager.getLicense().isDefined();
		} 
		catch (Exception e) 
		{
			return false;
		}
	}
	
	/**
	 * Both a thrown exception and a null result from verify count as not installed.
	 */
	private boolean isSRLicenseInstalled()
	{
		try 
		{
			return serviceRocketLicenseManager.verify() != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
