package net.customware.confluence.plugin.composition;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The values a composition-setup macro sets for the macros rendered after it in the same page
 * render, which runs on one thread.
 */
public class CompositionSetup {

    private static final ThreadLocal<CompositionSetup> CURRENT = new ThreadLocal<>();

    private final Map<String, String> values = new HashMap<>();

    /**
     * Reads the macro's plain-text body, one key=value a line, into a new setup that becomes the
     * current one. Blank lines and lines starting with # are skipped.
     */
    public static CompositionSetup createCurrentSetup(Map<String, String> params, String body,
                                                      ConversionContext conversionContext,
                                                      LinkAssistant linkAssistant) {
        final CompositionSetup setup = getCurrentSetup(true);
        for (String line : StringUtils.defaultString(body).split("\\r?\\n")) {
            final int separator = line.indexOf('=');
            if (separator > 0 && !line.trim().startsWith("#")) {
                setup.values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        }
        return setup;
    }

    /**
     * The current setup. With create, a new empty one replaces it; without, an empty one stands in
     * while none was set.
     */
    public static CompositionSetup getCurrentSetup(boolean create) {
        if (create) {
            CURRENT.set(new CompositionSetup());
        }
        final CompositionSetup current = CURRENT.get();
        return current != null ? current : new CompositionSetup();
    }

    public String getString(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        final String value = values.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
