/*
 * Holds one card or tab pane as DeckAndTabGroupMacroSetUp reads it back from the rendered body,
 * and is handed to the deck templates through the Deck's card list. It has plain fields with
 * getters and setters and keeps no rules of its own.
 */
package net.customware.confluence.plugin.composition.bean;

/**
 * A card or tab: its label on the tab strip, its hover title and its body.
 */
public class Card {

    /**
     * The pane's inner HTML as Jsoup gives it. Unlike the attribute fields below, it is not
     * escaped again.
     */
    private String body;
    /**
     * Label, title, id, CSS class, style, access key and effect type arrive HTML-escaped and
     * trimmed, and are null when the pane attribute is blank.
     */
    private String label;
    private String title;
    private String id;
    private String cssClass;
    /**
     * After readCards, exactly one card of a non-empty deck is selected: the first one marked
     * selected, else the first card.
     */
    private boolean selected;
    private String accessKey;
    private String style;
    private String effectType;
    /**
     * DeckAndTabGroupMacroSetUp never sets this or nextAfter, so they stay 0 on cards it builds.
     */
    private double effectDuration;
    private int nextAfter;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCssClass() {
        return cssClass;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getEffectType() {
        return effectType;
    }

    public void setEffectType(String effectType) {
        this.effectType = effectType;
    }

    public double getEffectDuration() {
        return effectDuration;
    }

    public void setEffectDuration(double effectDuration) {
        this.effectDuration = effectDuration;
    }

    public int getNextAfter() {
        return nextAfter;
    }

    public void setNextAfter(int nextAfter) {
        this.nextAfter = nextAfter;
    }
}
