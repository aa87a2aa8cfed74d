// Stand-in for the host's (Confluence) ContentTypeQuery: content of the given types.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collection;

public class ContentTypeQuery implements SearchQuery {

    private final Collection<ContentTypeEnum> contentTypes;

    public ContentTypeQuery(Collection<ContentTypeEnum> contentTypes) {
        this.contentTypes = contentTypes;
    }

    @Override
    public boolean matches(ContentEntityObject content) {
        return contentTypes.stream().anyMatch(type -> type.getRepresentation().equals(content.getType()));
    }
}
