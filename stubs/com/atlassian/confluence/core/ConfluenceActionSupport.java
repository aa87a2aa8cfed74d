// Stand-in for the host's (Confluence) ConfluenceActionSupport: the base of an admin page's action.
package com.atlassian.confluence.core;

import com.atlassian.confluence.compat.struts2.servletactioncontext.ServletActionContextCompatManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class ConfluenceActionSupport {

    private final List<String> actionErrors = new ArrayList<>();
    private I18nResolver i18nResolver;

    public String execute() {
        return "success";
    }

    public String getText(String key) {
        return i18nResolver.getText(key);
    }

    public HttpServletRequest getCurrentRequest() {
        return new ServletActionContextCompatManager().getRequest();
    }

    public void addActionError(String error) {
        actionErrors.add(error);
    }

    public List<String> getActionErrors() {
        return actionErrors;
    }

    @Autowired
    public void setI18nResolver(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }
}
