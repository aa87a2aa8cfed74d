package net.customware.confluence.plugin.composition.analytics;

import com.servicerocket.analytics.confluence.WhispererData;

/**
 * The plugin's identity, given to the analytics client with each call.
 */
public class CompositionWhispererData implements WhispererData {

    @Override
    public String getPluginKey() {
        return "net.customware.confluence.plugin.composition";
    }
}
