// Stand-in for the host's (Confluence) MacroDefinitionHandler: called for each macro found in a body.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler {

    void handle(MacroDefinition macroDefinition);
}
