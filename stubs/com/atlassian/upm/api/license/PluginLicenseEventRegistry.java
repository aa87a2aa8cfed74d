// Stand-in for UPM's PluginLicenseEventRegistry: delivers licence events to the objects registered.
package com.atlassian.upm.api.license;

import com.atlassian.event.api.EventPublisher;

public class PluginLicenseEventRegistry {

    private final EventPublisher listeners = new EventPublisher();

    public void register(Object listener) {
        listeners.register(listener);
    }

    public void unregister(Object listener) {
        listeners.unregister(listener);
    }

    /** Called by UPM when a licence is added, changed or removed. */
    public void publish(Object licenseEvent) {
        listeners.publish(licenseEvent);
    }
}
