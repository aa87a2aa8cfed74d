package net.customware.confluence.plugin.composition;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves the links a macro parameter may hold: wiki links to pages and attachments, and URLs.
 */
public class LinkAssistant {

    private static final List<String> ACCEPTED_PROTOCOLS = Arrays.asList("http", "https");
    private static final char ATTACHMENT_SEPARATOR = '^';

    private final PageManager pageManager;

    public LinkAssistant(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    /**
     * Resolves "Page title^file.ext" to that page's attachment, "^file.ext" to the current
     * page's and "Page title" to the page, in the current page's space. Null when there is none.
     */
    public ConfluenceEntityObject getEntityForWikiLink(ConversionContext conversionContext, String link) {
        final ContentEntityObject current = conversionContext.getEntity();
        final int separator = link.indexOf(ATTACHMENT_SEPARATOR);
        final String pageTitle = (separator < 0 ? link : link.substring(0, separator)).trim();
        final ContentEntityObject page = pageTitle.isEmpty() ? current
                : pageManager.getPage(current instanceof Page ? ((Page) current).getSpaceKey() : null, pageTitle);
        if (page == null || separator < 0) {
            return page;
        }
        return page.getAttachmentNamed(link.substring(separator + 1).trim());
    }

    /**
     * The link, trimmed, when it is an http or https URL or a path from the site's root; empty
     * otherwise.
     */
    public Optional<String> resolveURL(String link) {
        final String url = StringUtils.trimToEmpty(link);
        if (url.startsWith("/") && !url.startsWith("//")) {
            return Optional.of(url);
        }
        try {
            final URI uri = new URI(url);
            if (uri.getScheme() != null && ACCEPTED_PROTOCOLS.contains(uri.getScheme().toLowerCase())
                    && uri.getHost() != null) {
                return Optional.of(url);
            }
        } catch (URISyntaxException e) {
            // not a URL: refused below
        }
        return Optional.empty();
    }
}
