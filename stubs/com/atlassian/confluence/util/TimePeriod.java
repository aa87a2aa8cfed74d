// Stand-in for the host's (Confluence) TimePeriod: a length of time.
package com.atlassian.confluence.util;

import java.util.concurrent.TimeUnit;

public class TimePeriod {

    private final long period;
    private final TimeUnit unit;

    public TimePeriod(long period, TimeUnit unit) {
        this.period = period;
        this.unit = unit;
    }

    public long toMillis() {
        return unit.toMillis(period);
    }
}
