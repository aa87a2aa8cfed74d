/*
 * Adds text from banner and showcase macros to the search index for pages, blog posts and
 * comments. Both extraction methods cast the content, skip other types, scan the stored body for
 * those two macros through the injected XhtmlContent, and join each macro's title and description
 * with spaces. extractText returns that text in a builder, while extractFields wraps it in a
 * single stored string field. Parse errors are logged and produce an empty result rather than
 * failing indexing.
 */
package net.customware.confluence.plugin.composition.indexer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.plugins.index.api.StringFieldDescriptor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CompositionMacroIndexer implements Extractor2 {
    private static final Logger log = LoggerFactory.getLogger(CompositionMacroIndexer.class);

    private static final String BANNER_MACRO = "banner";
    private static final String SHOWCASE_MACRO = "showcase";
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String FIELD_NAME = "compositionMacroText";
    /**
     * Compared case-insensitively with the content's type, so PAGE or Page also qualify.
     */
    private static final List<String> CONTENT_TYPES_TO_CHECK = Arrays.asList("page", "blogpost", "comment");

    private XhtmlContent xhtmlContent;

    /**
     * Returns null for non-content objects and for types outside the list, an empty builder when
     * no macro matches or the body fails to parse, and the joined text otherwise.
     */
    public StringBuilder extractText(Object searchable) {
        if (!(searchable instanceof ContentEntityObject)) {
            return null;
        }

        StringBuilder resultBuilder = new StringBuilder();
        ContentEntityObject contentEntityObject = (ContentEntityObject) searchable;
        // The conversion context comes from the content's own page context, so macros are parsed
        // as they would be on that page.
        ConversionContext conversionContext = new DefaultConversionContext(contentEntityObject.toPageContext());
        if (!shouldCheckContent(contentEntityObject.getType())) {
            return null;
        }

        try {
            List<MacroDefinition> macros = this.getCompositionMacros(contentEntityObject.getBodyAsString(), conversionContext);

            if (!macros.isEmpty()) {
                List<String> values = Lists.newArrayList();
                for (MacroDefinition macroDefinition : macros) {
                    // Title and description are added as a pair per macro in document order, so
                    // two macros give title1 description1 title2 description2.
                    values.add(macroDefinition.getParameter(TITLE));
                    values.add(macroDefinition.getParameter(DESCRIPTION));
                }

                // StringUtils.join writes null entries as empty strings, so a banner titled Sale
                // with no description yields "Sale " with a trailing space.
                String value = StringUtils.join(values, " ");
                resultBuilder.append(value);
            }

        } catch (XhtmlException e) {
            // Only the message is logged, and the builder returned below stays empty.
            log.error(e.getMessage());
        }

        return resultBuilder;
    }

    @Override
    public Collection<FieldDescriptor> extractFields(Object searchable) {
        if (!(searchable instanceof ContentEntityObject)) {
            // Non-content objects contribute no fields rather than null.
            return Collections.emptyList();
        }
        ImmutableList.Builder<FieldDescriptor> resultBuilder = ImmutableList.builder();

        ContentEntityObject contentEntityObject = (ContentEntityObject) searchable;
        ConversionContext conversionContext = new DefaultConversionContext(contentEntityObject.toPageContext());
        if (!shouldCheckContent(contentEntityObject.getType())) {
            return Collections.emptyList();
        }

        try {
            List<MacroDefinition> macros = this.getCompositionMacros(contentEntityObject.getBodyAsString(), conversionContext);

            if (!macros.isEmpty()) {
                List<String> values = Lists.newArrayList();
                for (MacroDefinition macroDefinition : macros) {
                    values.add(macroDefinition.getParameter(TITLE));
                    values.add(macroDefinition.getParameter(DESCRIPTION));
                }

                String value = StringUtils.join(values, " ");
                // All matched macros share one field, compositionMacroText, stored so its value
                // can be read back from the index; no field is added when nothing matches.
                resultBuilder.add(new StringFieldDescriptor(FIELD_NAME, value, FieldDescriptor.Store.YES));
            }

        } catch (XhtmlException e) {
            // On a parse error the list built so far, which is still empty, is returned.
            log.error(e.getMessage());
        }

        return resultBuilder.build();
    }

    /**
     * Keeps only macros named exactly banner or showcase, case-sensitive, in the order the handler
     * sees them; the list is filled by the callback and is complete only after
     * handleMacroDefinitions returns.
     */
    protected List<MacroDefinition> getCompositionMacros(String bodyContent, ConversionContext conversionContext) throws XhtmlException {
        final List<MacroDefinition> definitions = new ArrayList<>();
        MacroDefinitionHandler handler = macroDefinition -> {
            if (BANNER_MACRO.equals(macroDefinition.getName()) || SHOWCASE_MACRO.equals(macroDefinition.getName())) {
                definitions.add(macroDefinition);
            }
        };

        xhtmlContent.handleMacroDefinitions(bodyContent, conversionContext, handler);
        return definitions;
    }

    private boolean shouldCheckContent(String contentType) {
        return CONTENT_TYPES_TO_CHECK.stream().anyMatch(contentType::equalsIgnoreCase);
    }

    @Autowired
    public void setXhtmlContent(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }
}
