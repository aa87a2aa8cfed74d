// Stand-in for the host's (Confluence) ContentTypeEnum: content types by their type names.
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE("page"), BLOG("blogpost"), COMMENT("comment"), DRAFT("draft");

    private final String representation;

    ContentTypeEnum(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }
}
