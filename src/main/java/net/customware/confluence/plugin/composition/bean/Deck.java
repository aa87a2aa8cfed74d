/*
 * Holds a deck or tab group for the templates: its escaped parameters and the cards read from its
 * body. DeckAndTabGroupMacroSetUp fills every field in one pass and puts the deck into the
 * template context under "deck".
 */
package net.customware.confluence.plugin.composition.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A deck or tab group: its parameters and the cards found in its body.
 */
public class Deck {

    /**
     * Where the tab strip stands.
     */
    public enum TabLocation {
        /**
         * Names are matched ignoring case, and any other value falls back to TOP. For example,
         * "left" becomes LEFT and "right" becomes TOP.
         */
        TOP, BOTTOM, LEFT
    }

    /**
     * Never null when set by DeckAndTabGroupMacroSetUp. Without an id parameter, it is "deck-"
     * plus the hex hash of the body, so the same body gives the same id.
     */
    private String id;
    private String cssClass;
    /**
     * TOP stands until a setter replaces it, matching the fallback for unknown locations.
     */
    private TabLocation tabLocation = TabLocation.TOP;
    private String width;
    private String height;
    private String effectType;
    /**
     * Unlike Card's double, this and nextAfter keep the parameter as escaped text and are never
     * parsed here.
     */
    private String effectDuration;
    /**
     * Set by Boolean.parseBoolean, so only "true" in any case turns this, loopCards or history on;
     * a missing parameter gives false.
     */
    private boolean startHidden;
    private String nextAfter;
    private boolean loopCards;
    private boolean history;
    /**
     * Starts empty rather than null. getCards hands out this list itself, so adding to it changes
     * the deck.
     */
    private List<Card> cards = new ArrayList<>();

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

    public TabLocation getTabLocation() {
        return tabLocation;
    }

    public void setTabLocation(TabLocation tabLocation) {
        this.tabLocation = tabLocation;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getEffectType() {
        return effectType;
    }

    public void setEffectType(String effectType) {
        this.effectType = effectType;
    }

    public String getEffectDuration() {
        return effectDuration;
    }

    public void setEffectDuration(String effectDuration) {
        this.effectDuration = effectDuration;
    }

    public boolean isStartHidden() {
        return startHidden;
    }

    public void setStartHidden(boolean startHidden) {
        this.startHidden = startHidden;
    }

    public String getNextAfter() {
        return nextAfter;
    }

    public void setNextAfter(String nextAfter) {
        this.nextAfter = nextAfter;
    }

    public boolean isLoopCards() {
        return loopCards;
    }

    public void setLoopCards(boolean loopCards) {
        this.loopCards = loopCards;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public List<Card> getCards() {
        return cards;
    }

    public void setCards(List<Card> cards) {
        this.cards = cards;
    }
}
