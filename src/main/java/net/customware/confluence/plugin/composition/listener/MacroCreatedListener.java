/*
 * Watches page creates and updates, and reports showcase, banner and deck macros found in the page
 * storage format to an analytics service. On create, every macro in the body goes to
 * sendAnalyticsForMacro, which skips any other macro names. On update, the new and old bodies are
 * each parsed into a map keyed by macro identity. compareAndSendAnalytics then reports macros
 * whose key is missing from the old map, plus decks whose tab location changed. A report holds
 * only flags for which parameters are present, with the page id and plugin event data. It is
 * queued on a one-thread executor after an analytics-enabled and dev-mode check.
 */
package net.customware.confluence.plugin.composition.listener;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ConfluenceSystemProperties;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventListener;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.google.common.collect.ImmutableMap;
import com.servicerocket.analytics.confluence.AnalyticsService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.customware.confluence.plugin.composition.analytics.CompositionWhispererData;
import net.customware.confluence.plugin.composition.analytics.PluginEventData;
import net.customware.confluence.plugin.composition.bean.Deck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sends analytics events when deck, showcase or banner macros are added to a page.
 */
public class MacroCreatedListener implements DisposableBean {
    public static final String DECK_CREATED_EVENT = "composition.deck.create";
    public static final String SHOWCASE_CREATED_EVENT = "composition.showcase.create";
    private static final Logger LOG = LoggerFactory.getLogger(MacroCreatedListener.class);
    /**
     * Macro names are matched exactly, in the switch of sendAnalyticsForMacro and with
     * contentEquals in the update handler.
     */
    private static final String BANNER = "banner";
    private static final String BANNER_CREATED_EVENT = "composition.banner.create";
    private static final String DECK = "deck";
    /**
     * On update, a deck's id parameter becomes its key, and the same name is one of the reported
     * deck parameters.
     */
    private static final String ID = "id";
    private static final String PAGE_ID_ANALYTICS_KEY = "PAGE_ID";
    /**
     * Each analytics key from here through the width key maps to a boolean that says whether the
     * macro set that parameter, never to the parameter's value.
     */
    private static final String PARAM_ACTION_TITLE = "param_actionTitle";
    private static final String PARAM_ACTION_URL = "param_actionURL";
    private static final String PARAM_BUTTON_LINK = "param_button-link";
    private static final String PARAM_BUTTON_TEXT = "param_button-text";
    private static final String PARAM_CSS_CLASS = "param_css_class";
    private static final String PARAM_DESCRIPTION = "param_description";
    private static final String PARAM_EFFECT_DURATION = "param_effectDuration";
    private static final String PARAM_EFFECT_TYPE = "param_effectType";
    private static final String PARAM_HEIGHT = "param_height";
    private static final String PARAM_HISTORY = "param_history";
    private static final String PARAM_ID = "param_id";
    private static final String PARAM_IMAGE = "param_image";
    private static final String PARAM_LOOP_CARDS = "param_loopCards";
    private static final String PARAM_NEXT_AFTER = "param_nextAfter";
    private static final String PARAM_START_HIDDEN = "param_startHidden";
    private static final String PARAM_TAB_LOCATION = "param_tabLocation";
    private static final String PARAM_TITLE = "param_title";
    private static final String PARAM_WIDTH = "param_width";
    private static final String SHOWCASE = "showcase";
    /**
     * The only deck parameter whose value is compared between page versions.
     */
    private static final String TAB_LOCATION = "tabLocation";

    private final AnalyticsService analyticsService;
    private final ExecutorService executor;
    private final PluginEventData compositionEventData;
    private final ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory;
    /**
     * Parses storage format and calls a handler once for each macro definition found in it.
     */
    private final XhtmlContent xhtmlContent;

    @Autowired
    public MacroCreatedListener(AnalyticsService analyticsService,
                                PluginEventData compositionEventData,
                                ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory,
                                XhtmlContent xhtmlContent) {
        this.analyticsService = analyticsService;
        this.compositionEventData = compositionEventData;
        // One worker thread, wrapped so that tasks run with the submitting thread's thread-local
        // context.
        this.executor = threadLocalDelegateExecutorFactory.createExecutorService(Executors.newFixedThreadPool(1));
        this.threadLocalDelegateExecutorFactory = threadLocalDelegateExecutorFactory;
        this.xhtmlContent = xhtmlContent;
    }

    /**
     * Ends the worker thread once its queued sends are done, when the plugin stops.
     */
    @Override
    public void destroy() {
        // Lets already queued sends finish but accepts no new ones.
        executor.shutdown();
    }

    @EventListener
    public void pageCreateEvent(PageCreateEvent event) {
        handlePageCreate(event);
    }

    @EventListener
    public void pageUpdateEvent(PageUpdateEvent event) {
        handlePageUpdate(event);
    }

    private void handlePageCreate(PageCreateEvent event) {
        ContentEntityObject content = event.getContent();
        try {
            // The handler reports each macro as soon as it is visited. A parse error is logged at
            // warn level and is not rethrown.
            xhtmlContent.handleMacroDefinitions(content.getBodyAsString(),
                    new DefaultConversionContext(content.toPageContext()),
                    getPageCreateMacroHandler(content));

        } catch (XhtmlException e) {
            LOG.warn("Error while processing storage format for analytics.", e);
        }
    }

    private void handlePageUpdate(PageUpdateEvent event) {
        ContentEntityObject newContent = (ContentEntityObject) event.getNew();
        // The cast of a null old page stays null, and Optional turns that into the empty case
        // tested below.
        Optional<ContentEntityObject> oldContent = Optional.ofNullable((ContentEntityObject) event.getOld());
        // Keys are deck ids for decks and parameter-value hashes for showcases and banners; see
        // generateMacroSet.
        HashMap<String, MacroDefinition> newMacros = new HashMap<>();
        HashMap<String, MacroDefinition> oldMacros = new HashMap<>();

        // Without a previous version of the page there is nothing to compare against
        if (oldContent.isPresent()) {
            // Both parses share one try. If the new body fails, the old body is never parsed, yet
            // the comparison below still runs on whatever each map holds at that point.
            try {
                xhtmlContent.handleMacroDefinitions(newContent.getBodyAsString(),
                        new DefaultConversionContext(newContent.toPageContext()),
                        getPageUpdateMacroHandler(newMacros));
                xhtmlContent.handleMacroDefinitions(oldContent.get().getBodyAsString(),
                        new DefaultConversionContext(oldContent.get().toPageContext()),
                        getPageUpdateMacroHandler(oldMacros));
            } catch (XhtmlException e) {
                LOG.warn("Error while processing storage format for analytics.", e);
            }
            // Runs whether or not parsing failed.
            compareAndSendAnalytics(newContent, newMacros, oldMacros);
        }
    }

    protected void compareAndSendAnalytics(ContentEntityObject newContent,
                                           HashMap<String, MacroDefinition> newMacros,
                                           HashMap<String, MacroDefinition> oldMacros) {
        // Only macros in the new version are visited, so removing a macro never produces an event.
        newMacros.forEach((key, value) -> {
            // For a showcase or banner, the key is a hash of its parameter values. Editing a value
            // changes the key, so the edited macro is reported as newly created.
            if (!oldMacros.containsKey(key)) {
                sendAnalyticsForMacro(newContent, value);
            } else if (value.getName().equals(DECK)) {
                Optional<String> newTabLocation = Optional.ofNullable(value.getParameter(TAB_LOCATION));
                Optional<String> oldTabLocation = Optional.ofNullable(oldMacros.get(key).getParameter(TAB_LOCATION));

                // A missing tab location counts as the TOP constant's name. An old deck without
                // the parameter and a new one with "TOP" are equal, so nothing is sent. The
                // comparison is exact, so "top" would count as a change.
                if (!newTabLocation.orElse(Deck.TabLocation.TOP.name())
                        .equals(oldTabLocation.orElse(Deck.TabLocation.TOP.name()))) {
                    sendAnalyticsForMacro(newContent, value);
                }
            }
        });
    }

    private MacroDefinitionHandler getPageCreateMacroHandler(ContentEntityObject content) {
        // Every macro is passed on; names other than the three known ones fall to the switch
        // default.
        return macroDefinition -> sendAnalyticsForMacro(content, macroDefinition);
    }

    private MacroDefinitionHandler getPageUpdateMacroHandler(HashMap<String, MacroDefinition> macroSet) {
        return macroDefinition -> {
            String macroName = macroDefinition.getName();
            // Decks without an id parameter never enter the map, so they are never reported on
            // update. If two decks share an id, the later one replaces the earlier.
            if (macroName.contentEquals(DECK)) {
                Optional<String> macroParamId = Optional.ofNullable(macroDefinition.getParameter(ID));
                macroParamId.ifPresent(paramId -> macroSet.put(paramId, macroDefinition));

            }
            if (macroName.contentEquals(SHOWCASE) || macroName.contentEquals(BANNER)) {
                generateMacroSet(macroSet, macroDefinition);
            }
        };
    }

    /**
     * Only values are joined, in the order the parameter map yields them, with keys left out.
     * Title "Hi" plus image "x" gives "Hix", and so does title "H" plus image "ix". Macros with
     * equal joined strings or equal hashes share one entry, and the later one replaces the
     * earlier.
     */
    void generateMacroSet(HashMap<String, MacroDefinition> macroSet, MacroDefinition macroDefinition) {
        String parameters = String.join("", macroDefinition.getParameters().values());
        int hashedCode = parameters.hashCode();

        macroSet.put(String.valueOf(hashedCode), macroDefinition);
    }

    /**
     * Each flag records whether the key is present, so an empty value still counts as set.
     */
    private Map<String, Object> buildShowcaseParams(Map params) {
        return ImmutableMap.<String, Object>builder()
                .put(PARAM_TITLE, params.containsKey("title"))
                .put(PARAM_DESCRIPTION, params.containsKey("description"))
                .put(PARAM_IMAGE, params.containsKey("image"))
                .put(PARAM_BUTTON_TEXT, params.containsKey("button-text"))
                .put(PARAM_BUTTON_LINK, params.containsKey("button-link"))
                .build();
    }

    private Map<String, Object> buildBannerParams(Map params) {
        return ImmutableMap.<String, Object>builder()
                .put(PARAM_TITLE, params.containsKey("title"))
                .put(PARAM_DESCRIPTION, params.containsKey("description"))
                .put(PARAM_ACTION_TITLE, params.containsKey("actionTitle"))
                .put(PARAM_ACTION_URL, params.containsKey("actionUrl"))
                .put(PARAM_IMAGE, params.containsKey("image"))
                .build();
    }

    /**
     * The tab-location flag shows only whether the parameter was given; its value matters only in
     * compareAndSendAnalytics.
     */
    private Map<String, Object> buildDeckParams(Map params) {
        return ImmutableMap.<String, Object>builder()
                .put(PARAM_ID, params.containsKey(ID))
                .put(PARAM_TAB_LOCATION, params.containsKey(TAB_LOCATION))
                .put(PARAM_WIDTH, params.containsKey("width"))
                .put(PARAM_HEIGHT, params.containsKey("height"))
                .put(PARAM_HISTORY, params.containsKey("history"))
                .put(PARAM_CSS_CLASS, params.containsKey("class"))
                .put(PARAM_START_HIDDEN, params.containsKey("startHidden"))
                .put(PARAM_LOOP_CARDS, params.containsKey("loopCards"))
                .put(PARAM_NEXT_AFTER, params.containsKey("nextAfter"))
                .put(PARAM_EFFECT_TYPE, params.containsKey("effectType"))
                .put(PARAM_EFFECT_DURATION, params.containsKey("effectDuration"))
                .build();
    }

    /**
     * The same method serves both the create and the update paths. Macro names other than
     * showcase, banner and deck send nothing.
     */
    protected void sendAnalyticsForMacro(ContentEntityObject content, MacroDefinition macro) {
        String contentId = content.getIdAsString();
        switch (macro.getName()) {
            case SHOWCASE:
                sendTracking(contentId, buildShowcaseParams(macro.getParameters()), SHOWCASE_CREATED_EVENT);
                break;
            case BANNER:
                sendTracking(contentId, buildBannerParams(macro.getParameters()), BANNER_CREATED_EVENT);
                break;
            case DECK:
                sendTracking(contentId, buildDeckParams(macro.getParameters()), DECK_CREATED_EVENT);
                break;
            default:
                break;
        }
    }

    private void sendTracking(String pageId, Map<String, Object> params, String eventType) {
        // When analytics is disabled or dev mode is on, nothing is queued.
        if (analyticsService.isAnalyticsEnabled("net.customware.confluence.plugin.composition") && !ConfluenceSystemProperties.isDevMode()) {
            // The payload is built when the worker runs the task. Guava's builder throws at
            // build() if the parameter flags, the page-id key and the plugin event data share any
            // key, and that failure occurs on the worker thread.
            Runnable analyticsAction = threadLocalDelegateExecutorFactory.createRunnable(() -> analyticsService
                    .sendTracking(eventType, ImmutableMap.<String, Object>builder()
                            .putAll(params)
                            .put(PAGE_ID_ANALYTICS_KEY, pageId)
                            .putAll(compositionEventData.build())
                            .build(), new CompositionWhispererData()));
            executor.execute(analyticsAction);
        }
    }
}
