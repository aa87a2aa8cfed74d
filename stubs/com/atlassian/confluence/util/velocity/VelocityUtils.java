// Stand-in for the host's (Confluence) VelocityUtils: renders classpath templates with Apache Velocity.
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public final class VelocityUtils {

    private static final VelocityEngine ENGINE;

    static {
        Properties properties = new Properties();
        properties.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        properties.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        // The host's templates may name hyphenated keys, such as ${button-link}.
        properties.setProperty(RuntimeConstants.PARSER_HYPHEN_ALLOWED, "true");
        ENGINE = new VelocityEngine(properties);
    }

    private VelocityUtils() {
    }

    public static String getRenderedTemplate(String templatePath, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        ENGINE.getTemplate(templatePath, "UTF-8").merge(new VelocityContext(context), out);
        return out.toString();
    }
}
