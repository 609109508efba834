/*
 * Keeps a process-wide registry of OpenSocial features, each with dependency names, gadget-side
 * scripts, container-side script URLs and optional config text. The static initializer fills the
 * registry by parsing every feature.xml in the bundle, then attaches config from FeatureConf.xml.
 * Every constructor call registers the new feature under its id. featuresWithDependencies expands
 * requested names into a list with dependencies ahead of the features that need them.
 */
package net.galbenia.web.opensocial.container.internal;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.galbenia.ajax.internal.util.XmlExtractor;
import net.galbenia.ajax.internal.util.XmlSupport;
import net.galbenia.web.opensocial.internal.OpenSocial;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Feature {

    /**
     * Dependency names under the feature element, excluding 'taming', so that feature is never
     * pulled in through dependencies.
     */
    static final XmlExtractor<List<String>> DEPENDENCIES = XmlExtractor.multiStringExtractor("feature/dependency[text() != 'taming']"); //$NON-NLS-1$

    /**
     * Registry keyed by feature id and filled by the constructor, so a later feature with the same
     * id replaces an earlier one.
     */
    public static final Map<String, Feature> FEATURES = new HashMap<String, Feature>();

    static final XmlExtractor<String> NAME = XmlExtractor
            .stringExtractor("/feature/name"); //$NON-NLS-1$

    /**
     * Gadget scripts come from gadget or all sections, skipping caja scripts and any src starting
     * with res:. The container scripts below keep res: sources.
     */
    static final XmlExtractor<List<URI>> GADGET_SCRIPTS = XmlExtractor.multiUriExtractor(
            "/feature/*[name()='gadget' or name()='all']/script[not(@caja)]/@src[not(starts-with(.,'res:'))]"); //$NON-NLS-1$

    static final XmlExtractor<List<URI>> CONTAINER_SCRIPTS = XmlExtractor.multiUriExtractor(
            "/feature/*[name()='container' or name()='all']/script[not(@caja)]/@src"); //$NON-NLS-1$
    static {
        URL url;
        // Bundled features load first, then custom ones, so a custom feature reusing a bundled id
        // overwrites it in FEATURES. Exceptions thrown by create in these loops are not caught, so
        // they abort class initialization.
        Enumeration<URL> urls = OpenSocial.bundle().findEntries(
                "features", "feature.xml", true); //$NON-NLS-1$ //$NON-NLS-2$
        while (urls.hasMoreElements()) {
            url = urls.nextElement();
            Feature.create(url);
        }

        urls = OpenSocial.bundle().findEntries("custom", "feature.xml", true); //$NON-NLS-1$ //$NON-NLS-2$
        // findEntries returns null when nothing matches, and this check lets the custom directory
        // be absent.
        while (urls != null && urls.hasMoreElements()) {
            url = urls.nextElement();
            Feature.create(url);
        }

        // Config is applied after both loops because each entry looks up an already registered
        // feature by its name attribute. Any failure is logged and skips the remaining entries.
        // That includes a name with no registered feature, where get returns null and setConfig
        // throws.
        try {
            Document config = XmlSupport.parse(
                    Feature.class.getResourceAsStream("FeatureConf.xml"), //$NON-NLS-1$
                    new String[] {});
            List<Element> entries = XmlExtractor.multiNodeExtractor(
                    "config/feature" //$NON-NLS-1$
            ).extract(config);
            for (Element f : entries) {
                FEATURES.get(f.getAttribute("name")) //$NON-NLS-1$
                        .setConfig(f.getTextContent());
            }
        } catch (Exception e) {
            OpenSocial.log(e);
        }

    }

    /**
     * Registers a feature built in code rather than from XML. Each URL becomes a JavaScript
     * script, and the feature gets no container scripts. The constructor registers it, so nothing
     * is returned.
     */
    public static void create(String id, List<String> dependencies,
            List<URL> gadgetURLs) {
        List<JavaScript> gadgetScripts = new ArrayList<JavaScript>();
        for (URL url : gadgetURLs)
            gadgetScripts.add(new JavaScript(url));
        new Feature(id, dependencies, gadgetScripts, Collections.EMPTY_LIST);
    }

    /**
     * Parses a feature.xml and registers the feature it describes.
     */
    static Feature create(URL url) {
        // Any I/O, parse or URI-to-URL failure is rethrown unchecked, wrapping the original
        // exception.
        try {
            Document document = XmlSupport.parse(url.openStream(),
                    new String[] { url.toExternalForm() });
            List<URL> containerURLs = new ArrayList<URL>();
            for (URI uri : CONTAINER_SCRIPTS.extract(document)) {
                containerURLs.add(uri.toURL());
            }

            List<JavaScript> gadgetScripts = new ArrayList<JavaScript>();
            for (URI uri : GADGET_SCRIPTS.extract(document)) {
                gadgetScripts.add(new JavaScript(uri.toURL()));
            }
            // An empty list is passed as the fallback for the dependencies.
            return new Feature(NAME.extract(document),
                    DEPENDENCIES.extract(document, Collections.EMPTY_LIST),
                    gadgetScripts, containerURLs);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    String config;

    final List<JavaScript> gadgetScripts;

    final List<URL> containerScripts;

    final List<String> dependencies;

    public final String id;

    Feature(String id, List<String> dependencies,
            List<JavaScript> gadgetScripts, List<URL> containerScripts) {
        super();
        this.id = id;
        this.dependencies = dependencies;
        this.gadgetScripts = gadgetScripts;
        this.containerScripts = containerScripts;
        // Construction and registration happen in one step, and any earlier entry with the same id
        // is replaced.
        FEATURES.put(id, this);
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    String getConfig() {
        return config;
    }

    public List<URL> getContainerScripts() {
        return containerScripts;
    }

    List<JavaScript> getGadgetScripts() {
        return gadgetScripts;
    }

    void setConfig(String config) {
        this.config = config;
    }

    public static Feature named(String name) {
        return FEATURES.get(name);
    }

    /**
     * Expands names depth-first with a stack. Each popped name is removed and re-put in the
     * LinkedHashMap, which moves it to the end, so a dependency lands after every feature that
     * pulled it in. Reversing then puts dependencies first. Example: a needs b and c, b needs c.
     * The pops run a, c, b, c; the final re-put of c gives a, b, c, which reverses to c, b, a.
     */
    public static Collection<Feature> featuresWithDependencies(
            String... features) {

        Map<String, Feature> result = new LinkedHashMap<String, Feature>();

        Stack<String> stack = new Stack<String>();
        for (String feature : features)
            stack.push(feature);
        while (!stack.isEmpty()) {
            String key = stack.pop();

            Feature f = result.remove(key);
            if (f == null)
                f = Feature.named(key);
            result.put(key, f);
            stack.addAll(f.getDependencies());
        }
        List<Feature> list = new ArrayList<Feature>(result.values());
        Collections.reverse(list);
        return list;
    }
}
