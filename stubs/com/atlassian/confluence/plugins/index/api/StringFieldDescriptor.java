// Stand-in for the host's (Confluence) StringFieldDescriptor: a text field of a search index entry.
package com.atlassian.confluence.plugins.index.api;

public class StringFieldDescriptor extends FieldDescriptor {

    public StringFieldDescriptor(String name, String value, Store store) {
        super(name, value, store);
    }
}
