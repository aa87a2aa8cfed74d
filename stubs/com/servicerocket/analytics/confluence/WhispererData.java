// Stand-in for the maker's analytics client: the identity of the plugin a call is made for.
package com.servicerocket.analytics.confluence;

public interface WhispererData {

    String getPluginKey();
}
