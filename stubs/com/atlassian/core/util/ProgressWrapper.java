// Stand-in for the host's (Confluence) ProgressWrapper: counts finished steps into a ProgressMeter.
package com.atlassian.core.util;

public class ProgressWrapper {

    private final ProgressMeter meter;
    private final int total;
    private int count;

    public ProgressWrapper(ProgressMeter meter, int total) {
        this.meter = meter;
        this.total = total;
    }

    public synchronized void incrementCounter() {
        count++;
        meter.setPercentage(total == 0 ? 100 : count * 100 / total);
    }

    public void setStatus(String status) {
        meter.setStatus(status);
    }
}
