/*
 * Contract for producing the analytics event data map sent with tracking events.
 */
package net.customware.confluence.plugin.composition.analytics;

import com.google.common.collect.ImmutableMap;

public interface PluginEventData {

    ImmutableMap<String, Object> build();

}
