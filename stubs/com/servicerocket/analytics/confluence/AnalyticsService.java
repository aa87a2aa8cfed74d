// Stand-in for the maker's analytics client: a plain tracking service that logs each call with its
// data and keeps the enabled flag per plugin. Nothing leaves this machine.
package com.servicerocket.analytics.confluence;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsService {

    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsService.class);

    private final Map<String, Boolean> enabled = new ConcurrentHashMap<>();
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /** Analytics is on for a plugin until it is turned off. */
    public boolean isAnalyticsEnabled(String pluginKey) {
        return enabled.getOrDefault(pluginKey, true);
    }

    public void setAnalyticsEnabled(String pluginKey, boolean analyticsEnabled) {
        enabled.put(pluginKey, analyticsEnabled);
    }

    public void sendTracking(String event, Map<String, Object> data, WhispererData plugin) {
        log("track " + event + " for " + plugin.getPluginKey() + " " + data);
    }

    public void sendIdentification(Map<String, Object> data, WhispererData plugin) {
        log("identify for " + plugin.getPluginKey() + " " + data);
    }

    /** Every call made so far, in order. */
    public List<String> getCalls() {
        return calls;
    }

    private void log(String call) {
        calls.add(call);
        LOG.info(call);
    }
}
