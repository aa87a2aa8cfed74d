// Stand-in for the maker's analytics client: the host's facts are its version and base URL.
package com.servicerocket.analytics.confluence;

import com.atlassian.confluence.util.GeneralUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfluenceDataEventServiceImpl implements ConfluenceDataEventService {

    @Override
    public Map<String, Object> getEventData(Map<String, Object> data, String pluginKey) {
        Map<String, Object> eventData = getIdentificationData(data);
        eventData.put("PLUGIN_KEY", pluginKey);
        return eventData;
    }

    @Override
    public Map<String, Object> getIdentificationData(Map<String, Object> data) {
        Map<String, Object> identification = new LinkedHashMap<>(data);
        identification.put("HOST_VERSION", GeneralUtil.getVersionNumber());
        identification.put("HOST_BASE_URL", GeneralUtil.getGlobalSettings().getBaseUrl());
        return identification;
    }

    /** The keys of a plugin licence's facts. */
    public enum ADDON_INFO {
        APP_LICENSE_MARKETPLACE, APP_LICENSE_SEN, APP_LICENSE_TYPE, APP_LICENSE_TIER, APP_LICENSE_STARTDATE,
        APP_LICENSE_ENDDATE
    }
}
