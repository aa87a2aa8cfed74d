// Stand-in for the host's (Confluence) PageManager: the content store, kept in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class PageManager {

    private final Map<Long, ContentEntityObject> contents = new TreeMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);

    /**
     * Stores the content as the current thread's user, giving it an id when it has none, and
     * returns it.
     */
    public synchronized <T extends ContentEntityObject> T saveContentEntity(T content) {
        if (content.getId() == 0) {
            content.setId(nextId.incrementAndGet());
        }
        content.setLastModifier(AuthenticatedUserThreadLocal.get());
        contents.put(content.getId(), content);
        return content;
    }

    public synchronized ContentEntityObject getById(long id) {
        return contents.get(id);
    }

    public synchronized Page getPage(String spaceKey, String title) {
        return contents.values().stream()
                .filter(c -> c instanceof Page && Objects.equals(((Page) c).getSpaceKey(), spaceKey)
                        && Objects.equals(c.getTitle(), title))
                .map(Page.class::cast).findFirst().orElse(null);
    }

    /** Every stored content, in id order. */
    public synchronized List<ContentEntityObject> getContents() {
        return new ArrayList<>(contents.values());
    }
}
