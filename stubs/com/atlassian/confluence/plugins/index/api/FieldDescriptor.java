// Stand-in for the host's (Confluence) FieldDescriptor: one field of a search index entry.
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {

    private final String name;
    private final String value;
    private final Store store;

    public FieldDescriptor(String name, String value, Store store) {
        this.name = name;
        this.value = value;
        this.store = store;
    }

    @Override
    public String toString() {
        return name + "=" + value + " (stored: " + store + ")";
    }

    public enum Store {
        YES, NO
    }
}
