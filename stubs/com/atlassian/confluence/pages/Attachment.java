// Stand-in for the host's (Confluence) Attachment: a file attached to a content.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Attachment extends ConfluenceEntityObject {

    private final String fileName;
    private final ContentEntityObject container;

    public Attachment(String fileName, ContentEntityObject container) {
        this.fileName = fileName;
        this.container = container;
    }

    public String getFileName() {
        return fileName;
    }

    /** The download path below the base URL, such as /download/attachments/12/logo.png. */
    public String getDownloadPathWithoutVersion() {
        try {
            return "/download/attachments/" + container.getId() + "/"
                    + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
