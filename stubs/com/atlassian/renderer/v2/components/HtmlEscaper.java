// Stand-in for the host's (Confluence) HtmlEscaper: HTML escaping.
package com.atlassian.renderer.v2.components;

import java.util.regex.Pattern;

public final class HtmlEscaper {

    private static final Pattern ENTITY = Pattern.compile("&(#\\d+|#x[0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

    private HtmlEscaper() {
    }

    /** Escapes &amp;, &lt;, &gt;, and both quotes; an existing entity keeps its &amp; when asked. */
    public static String escapeAll(String text, boolean preserveExistingEntities) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    boolean entity = preserveExistingEntities && ENTITY.matcher(text).region(i, text.length()).lookingAt();
                    out.append(entity ? "&" : "&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
