// The start: a short stand-in of the host (Confluence) that loads this plug-in as the host does. It
// builds a Spring context of the host's stand-in services, creates in it each class that
// atlassian-plugin.xml declares, registers the declared listeners, and then saves, indexes and
// renders pages, and runs the admin pages' actions.
package host;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.compat.struts2.servletactioncontext.ServletActionContextCompatManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.featurediscovery.service.FeatureDiscoveryService;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.v2.components.HtmlEscaper;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;
import com.servicerocket.analytics.confluence.AnalyticsService;
import com.servicerocket.analytics.confluence.ConfluenceDataEventServiceImpl;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginHost implements AutoCloseable {

    public static final String PLUGIN_KEY = "net.customware.confluence.plugin.composition";

    private final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
    private final Document descriptor;
    private boolean printMacros;

    /** A host where UPM holds no licence for the plugin, as here. */
    public PluginHost() throws Exception {
        this(Option::none);
    }

    public PluginHost(PluginLicenseManager pluginLicenseManager) throws Exception {
        descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(PluginHost.class.getResourceAsStream("/atlassian-plugin.xml"));
        // Only the first resource element is read, whatever its type, and used as the i18n bundle;
        // the host loads each resource of type i18n that the descriptor declares.
        String i18n = ((Element) descriptor.getElementsByTagName("resource").item(0)).getAttribute("location");
        PageManager pageManager = new PageManager();
        spring.registerBean(PageManager.class, () -> pageManager);
        spring.registerBean(SearchManager.class, () -> new SearchManager(pageManager));
        spring.registerBean(I18nResolver.class, () -> new I18nResolver(i18n));
        spring.registerBean(PluginLicenseManager.class, () -> pluginLicenseManager);
        spring.registerBean(LicenseService.class, () -> () -> () -> Integer.getInteger("confluence.users", 500));
        // Only this plugin is installed here: any other key gives null, as the host's accessor
        // does for a plugin it does not have.
        spring.registerBean(PluginAccessor.class, () -> key -> PLUGIN_KEY.equals(key) ? () -> PLUGIN_KEY : null);
        for (Class<?> service : new Class<?>[] {XhtmlContent.class, EventPublisher.class, BandanaManager.class,
                TransactionTemplate.class, ThreadLocalDelegateExecutorFactory.class, FeatureDiscoveryService.class,
                ContextPathHolder.class, AnalyticsService.class, ConfluenceDataEventServiceImpl.class,
                ServletActionContextCompatManager.class, PluginLicenseEventRegistry.class}) {
            spring.registerBean(service);
        }
        for (String module : new String[] {"component", "xhtml-macro", "listener", "extractor2"}) {
            for (Element element : elements(module)) {
                spring.registerBean(element.getAttribute("key"), Class.forName(element.getAttribute("class")));
            }
        }
        spring.refresh();
        for (Element listener : elements("listener")) {
            bean(EventPublisher.class).register(spring.getBean(listener.getAttribute("key")));
        }
    }

    public <T> T bean(Class<T> type) {
        return spring.getBean(type);
    }

    /** The macro the descriptor declares under that name. */
    public Macro macro(String name) {
        for (Element macro : elements("xhtml-macro")) {
            if (macro.getAttribute("name").equals(name)) {
                return spring.getBean(macro.getAttribute("key"), Macro.class);
            }
        }
        return null;
    }

    /** What the host does when a user saves a new page: stores it and tells the listeners. */
    public <T extends ContentEntityObject> T save(T content) {
        bean(PageManager.class).saveContentEntity(content);
        bean(EventPublisher.class).publish(new PageCreateEvent(content));
        return content;
    }

    /** Renders a content as the host shows it, on a thread of its own as a request has. */
    public String view(ContentEntityObject content, String outputType) throws Exception {
        ExecutorService requestThread = Executors.newSingleThreadExecutor();
        try {
            Callable<String> render = () -> {
                PageContext pageContext = content.toPageContext();
                pageContext.setOutputType(outputType);
                ConversionContext context = new DefaultConversionContext(pageContext);
                return render(XhtmlContent.parse(content.getBodyAsString()).getDocumentElement(), context);
            };
            return requestThread.submit(render).get();
        } finally {
            requestThread.shutdown();
        }
    }

    /** Renders a storage node: each macro through its execute, its body rendered first. */
    private String render(Node parent, ConversionContext context) throws Exception {
        StringBuilder out = new StringBuilder();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "structured-macro".equals(node.getLocalName())) {
                out.append(execute((Element) node, context));
            } else if (node instanceof Element) {
                Element element = (Element) node;
                out.append('<').append(element.getTagName());
                NamedNodeMap attributes = element.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    out.append(' ').append(attributes.item(i).getNodeName()).append("=\"")
                            .append(HtmlEscaper.escapeAll(attributes.item(i).getNodeValue(), false)).append('"');
                }
                // Storage elements are copied as they stand, with tag name, attributes and a
                // closing tag, whereas the host converts storage elements such as ac:link and
                // ac:image into HTML.
                out.append('>').append(render(element, context)).append("</").append(element.getTagName()).append('>');
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                out.append(HtmlEscaper.escapeAll(node.getNodeValue(), false));
            }
        }
        return out.toString();
    }

    private String execute(Element element, ConversionContext context) throws Exception {
        MacroDefinition definition = new MacroDefinition(element);
        Macro macro = macro(definition.getName());
        if (macro == null) {
            // A macro the descriptor does not declare renders as nothing, whereas the host shows
            // an unknown-macro message in its place.
            return "";
        }
        String body = "";
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ("plain-text-body".equals(child.getLocalName())) {
                body = child.getTextContent();
            } else if ("rich-text-body".equals(child.getLocalName())) {
                body = render(child, context);
            }
        }
        String output = macro.execute(new HashMap<>(definition.getParameters()), body, context);
        if (printMacros) {
            System.out.println("Macro " + definition.getName() + " " + definition.getParameters() + ":\n" + output);
        }
        return output;
    }

    /**
     * Runs an admin page's action as the host does for a request by an administrator: the action
     * is created with its services, given the parameters, and its result's view rendered.
     */
    public String runAction(String url, Map<String, String> params) throws Exception {
        URI uri = URI.create(url);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri.getPath());
        params.forEach(request::addParameter);
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                // Query values are taken as written, with none of the URL decoding a servlet
                // container applies to request parameters.
                request.addParameter(pair.split("=")[0], pair.split("=", 2)[1]);
            }
        }
        String path = uri.getPath();
        String namespace = path.substring(0, path.lastIndexOf('/'));
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".action", "");
        for (Element action : elements("action")) {
            if (action.getAttribute("name").equals(name)
                    && ((Element) action.getParentNode()).getAttribute("namespace").equals(namespace)) {
                Object instance = spring.getAutowireCapableBeanFactory().createBean(Class.forName(action.getAttribute("class")));
                BeanWrapper properties = new BeanWrapperImpl(instance);
                request.getParameterMap().forEach((key, values) -> {
                    if (properties.isWritableProperty(key)) {
                        properties.setPropertyValue(key, values[0]);
                    }
                });
                ServletActionContextCompatManager.setRequest(request);
                // Each action runs as the fixed user Administrator, with none of the permission
                // and secure-administrator checks the host makes before an admin action.
                AuthenticatedUserThreadLocal.set(() -> "Administrator");
                String method = action.getAttribute("method").isEmpty() ? "execute" : action.getAttribute("method");
                String result = (String) instance.getClass().getMethod(method).invoke(instance);
                NodeList results = action.getElementsByTagName("result");
                for (int i = 0; i < results.getLength(); i++) {
                    Element view = (Element) results.item(i);
                    if (view.getAttribute("name").equals(result)) {
                        if ("redirect".equals(view.getAttribute("type"))) {
                            // A redirect result is followed at once inside this call, with no
                            // parameters carried over, whereas the host sends the browser a
                            // redirect to fetch.
                            return runAction(view.getTextContent().trim(), Collections.emptyMap());
                        }
                        Map<String, Object> context = MacroUtils.defaultVelocityContext();
                        context.put("action", instance);
                        return VelocityUtils.getRenderedTemplate(view.getTextContent().trim(), context);
                    }
                }
                throw new IllegalStateException(url + " gave " + result + ", which has no view");
            }
        }
        throw new IllegalArgumentException("No action at " + url);
    }

    /** Stops the plugin: its beans are destroyed, then the work they queued is let finish. */
    @Override
    public void close() throws Exception {
        ThreadLocalDelegateExecutorFactory executors = bean(ThreadLocalDelegateExecutorFactory.class);
        spring.close();
        executors.awaitTermination(5, TimeUnit.SECONDS);
    }

    private List<Element> elements(String tag) {
        NodeList nodes = descriptor.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /**
     * Starts the host, then for each storage-format page file does what the host does when a
     * user saves and views a page, printing what the plugin gives back.
     */
    public static void main(String[] pageFiles) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        try (PluginHost host = new PluginHost()) {
            for (String file : pageFiles) {
                Path path = Paths.get(file);
                String title = path.getFileName().toString().replaceFirst("\\.[^.]*$", "");
                Page page = host.save(new Page("DEMO", title, new String(Files.readAllBytes(path), StandardCharsets.UTF_8)));
                Extractor2 extractor = host.bean(Extractor2.class);
                System.out.println("== Page " + page.getTitle() + " (id " + page.getId() + ")");
                System.out.println("Index text: " + extractor.extractText(page));
                System.out.println("Index fields: " + extractor.extractFields(page));
                host.printMacros = true;
                host.view(page, "display");
            }
        }
    }
}
