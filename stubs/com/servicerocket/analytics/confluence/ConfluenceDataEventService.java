// Stand-in for the maker's analytics client: adds the host's facts to the data of a call.
package com.servicerocket.analytics.confluence;

import java.util.Map;

public interface ConfluenceDataEventService {

    Map<String, Object> getEventData(Map<String, Object> data, String pluginKey);

    Map<String, Object> getIdentificationData(Map<String, Object> data);
}
