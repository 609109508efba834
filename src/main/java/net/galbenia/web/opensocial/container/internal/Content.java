/*
 * Wraps one Content element of a gadget spec and reads its attributes through shared XPath
 * extractors on each call, so nothing is parsed up front. The body comes from one of two places.
 * One is the element's own text, which is cached in htmlContent. The other is the href target,
 * which is fetched for a locale.
 */
package net.galbenia.web.opensocial.container.internal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.xpath.XPathConstants;

import net.galbenia.ajax.internal.util.XmlExtractor;
import net.galbenia.ajax.internal.util.XmlNamespaceContext;
import net.galbenia.web.opensocial.internal.OpenSocial;

import org.w3c.dom.Node;

public class Content {

    /**
     * Fallback list given to the VIEWS extractor by getViews.
     */
    static final List<String> DEFAULT_VIEW = Collections.singletonList("default"); //$NON-NLS-1$

    static final XmlExtractor<Integer> HEIGHT = XmlExtractor.integerExtractor("@preferred_height"); //$NON-NLS-1$

    static final XmlExtractor<URI> HREF = XmlExtractor.uriExtractor("@href"); //$NON-NLS-1$

    static final XmlExtractor<List<String>> VIEWS = new CSVStringExtractor(
            "@view"); //$NON-NLS-1$

    static final XmlExtractor<Integer> WIDTH = XmlExtractor.integerExtractor("@preferred_width"); //$NON-NLS-1$

    static final XmlExtractor<String> TYPE = XmlExtractor.stringExtractor("@type"); //$NON-NLS-1$

    /**
     * Reads an attribute as an XPath string, splits it on commas and trims each part, so
     * view="home, canvas" yields [home, canvas].
     */
    static class CSVStringExtractor extends XmlExtractor<List<String>> {
        /**
         * @param xPathExpression
         *            XPath expression
         * @param namespaces
         *            Namespace bindings to apply when evaluating the XPath
         *            expression
         */
        protected CSVStringExtractor(String xPathExpression,
                XmlNamespaceContext... namespaces) {
            super(xPathExpression, XPathConstants.STRING, namespaces);
        }

        @Override
        protected Object convert(Object value) {
            // Guards the cast below; a null value passes through as null rather than as a list.
            if (value == null)
                return null;
            String csvstring = (String) value;
            List<String> result = new ArrayList<String>();
            for (String v : csvstring.split(",")) { //$NON-NLS-1$
                result.add(v.trim());
            }
            return result;
        }
    }

    public static final String TYPE_URL = "url"; //$NON-NLS-1$

    final Node node;

    /**
     * The raw html from the gadget spec
     */
    String htmlContent;

    Content(Node node) {
        this.node = node;
    }

    /**
     * Relative references in the content resolve against this base. With no href it is the gadget
     * URL itself; otherwise href is resolved against the gadget URL, so a relative href such as
     * content.html lands in the spec's directory.
     */
    URI calculateBaseURL(Gadget gadget) {
        URI href = getHref();
        if (href == null)
            return gadget.getURL();
        return gadget.getURL().resolve(href);
    }

    /**
     * Passes 0 as the extractor's fallback for the preferred height; getWidth does the same for
     * width.
     */
    int getHeight() {
        return HEIGHT.extract(node, 0);
    }

    /**
     * Inline content is read once from the node text and kept in htmlContent. With an href, the
     * body is fetched for the given locale on every call and is not stored.
     */
    String getRawHTML(Locale locale) {
        if (htmlContent == null)
        {
            URI href = getHref();
            if (href != null)
                return OpenSocial.fetch(href, locale);
            htmlContent = node.getTextContent();
        }
        return htmlContent;
        
    }

    URI getHref() {
        return HREF.extract(node);
    }

    List<String> getViews() {
        return VIEWS.extract(node, DEFAULT_VIEW);
    }

    String getType() {
        return TYPE.extract(node);
    }

    int getWidth() {
        return WIDTH.extract(node, 0);
    }

    /**
     * A view matches when the list contains it exactly, since contains compares strings
     * case-sensitively, or when getViews returns null.
     */
    boolean matchesView(String view) {
        List<String> views = getViews();
        if (views == null || views.contains(view))
            return true;
        return false;
    }

}
