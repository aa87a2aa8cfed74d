// Stand-in for SAL's I18nResolver: the plugin's i18n properties, formatted with MessageFormat.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class I18nResolver {

    private final ResourceBundle bundle;

    /** @param location the i18n resource's location, as the plugin descriptor gives it */
    public I18nResolver(String location) {
        this.bundle = ResourceBundle.getBundle(location.replace('/', '.'), Locale.ROOT);
    }

    /** The text of the key with the arguments put in; the key itself when it has no text. */
    public String getText(String key, Serializable... arguments) {
        return bundle.containsKey(key) ? MessageFormat.format(bundle.getString(key), (Object[]) arguments) : key;
    }
}
