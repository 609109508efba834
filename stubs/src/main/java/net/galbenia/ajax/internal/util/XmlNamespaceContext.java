/* Stand-in for the host web framework: prefix bindings for XPath expressions. */
package net.galbenia.ajax.internal.util;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class XmlNamespaceContext implements NamespaceContext {
    final String prefix, uri;

    public XmlNamespaceContext(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getNamespaceURI(String p) {
        return prefix.equals(p) ? uri : XMLConstants.NULL_NS_URI;
    }

    public String getPrefix(String u) {
        return uri.equals(u) ? prefix : null;
    }

    public Iterator<String> getPrefixes(String u) {
        return uri.equals(u) ? Collections.singleton(prefix).iterator() : Collections.<String>emptyIterator();
    }
}
