// Stand-in for the host's (Confluence) FeatureDiscoveryService: when a plugin's feature was first seen.
package com.atlassian.confluence.plugins.featurediscovery.service;

import com.atlassian.confluence.util.TimePeriod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureDiscoveryService {

    private final Map<String, Long> firstSeen = new ConcurrentHashMap<>();

    /** True while the key was first seen, by this call or an earlier one, within the period. */
    public boolean isNew(String pluginKey, String featureKey, TimePeriod period) {
        long now = System.currentTimeMillis();
        long seen = firstSeen.computeIfAbsent(pluginKey + ":" + featureKey, k -> now);
        return now - seen <= period.toMillis();
    }
}
