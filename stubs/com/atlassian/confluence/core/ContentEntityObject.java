// Stand-in for the host's (Confluence) ContentEntityObject: content with a body and attachments.
package com.atlassian.confluence.core;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentEntityObject extends ConfluenceEntityObject implements Searchable {

    private String title;
    private BodyContent bodyContent = new BodyContent("", BodyType.XHTML);
    private final List<Attachment> attachments = new ArrayList<>();
    private ConfluenceUser lastModifier;

    /** The content type's name, such as "page" or "comment". */
    public abstract String getType();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BodyContent getBodyContent() {
        return bodyContent;
    }

    public void setBodyContent(BodyContent bodyContent) {
        this.bodyContent = bodyContent;
    }

    public String getBodyAsString() {
        return bodyContent.getBody();
    }

    /** Sets the body in storage format. */
    public void setBodyAsString(String body) {
        this.bodyContent = new BodyContent(body, BodyType.XHTML);
    }

    /** The user the content was last saved as. */
    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }

    public Attachment getAttachmentNamed(String fileName) {
        return attachments.stream().filter(a -> a.getFileName().equals(fileName)).findFirst().orElse(null);
    }
}
