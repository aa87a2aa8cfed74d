// Stand-in for the host's (Confluence) ProgressMeter: how far a long task has come.
package com.atlassian.core.util;

public class ProgressMeter {

    private volatile int percentage;
    private volatile String status;

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return percentage + "% " + status;
    }
}
