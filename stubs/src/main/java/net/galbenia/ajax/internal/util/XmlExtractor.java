/*
 * Stand-in for the host web framework: typed results of an XPath expression.
 * STRING results (an empty string counts as none) go through convert; a NODE result goes through
 * convertNode (none stays null); a NODESET gives a list of convertNode per node, never null.
 */
package net.galbenia.ajax.internal.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlExtractor<T> {
    final XPathExpression expression;
    final QName returnType;

    public XmlExtractor(String xPathExpression, QName returnType, NamespaceContext... namespaces) {
        this(createExpression(xPathExpression, namespaces), returnType);
    }

    public XmlExtractor(XPathExpression expression, QName returnType) {
        this.expression = expression;
        this.returnType = returnType;
    }

    public static XPathExpression createExpression(String xPathExpression, final NamespaceContext... namespaces) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        if (namespaces.length > 0) {
            xpath.setNamespaceContext(new NamespaceContext() {
                public String getNamespaceURI(String prefix) {
                    for (NamespaceContext ns : namespaces) {
                        String uri = ns.getNamespaceURI(prefix);
                        if (!XMLConstants.NULL_NS_URI.equals(uri)) {
                            return uri;
                        }
                    }
                    return XMLConstants.NULL_NS_URI;
                }

                public String getPrefix(String uri) {
                    return namespaces[0].getPrefix(uri);
                }

                public Iterator<String> getPrefixes(String uri) {
                    return namespaces[0].getPrefixes(uri);
                }
            });
        }
        try {
            return xpath.compile(xPathExpression);
        } catch (XPathExpressionException e) {
            throw new OperationException(e);
        }
    }

    public T extract(Node node) {
        return extract(node, null);
    }

    @SuppressWarnings("unchecked")
    public T extract(Node node, T dflt) {
        Object value;
        try {
            synchronized (expression) {
                value = expression.evaluate(node, returnType);
            }
        } catch (XPathExpressionException e) {
            throw new OperationException(e);
        }
        if (returnType == XPathConstants.NODESET) {
            NodeList nodes = (NodeList) value;
            List<Object> result = new ArrayList<Object>();
            for (int i = 0; i < nodes.getLength(); i++) {
                result.add(convertNode(nodes.item(i)));
            }
            value = result;
        } else if (returnType == XPathConstants.NODE) {
            value = value == null ? null : convertNode((Node) value);
        } else {
            value = "".equals(value) ? null : convert(value);
        }
        return value == null ? dflt : (T) value;
    }

    protected Object convert(Object value) {
        return value;
    }

    protected Object convertNode(Node node) {
        return node;
    }

    public static XmlExtractor<String> stringExtractor(String xpath, NamespaceContext... namespaces) {
        return new XmlExtractor<String>(xpath, XPathConstants.STRING, namespaces);
    }

    public static XmlExtractor<Integer> integerExtractor(String xpath, NamespaceContext... namespaces) {
        return new XmlExtractor<Integer>(xpath, XPathConstants.STRING, namespaces) {
            @Override protected Object convert(Object value) {
                return Integer.valueOf(((String) value).trim());
            }
        };
    }

    public static XmlExtractor<Boolean> booleanExtractor(String xpath, NamespaceContext... namespaces) {
        return new XmlExtractor<Boolean>(xpath, XPathConstants.STRING, namespaces) {
            @Override protected Object convert(Object value) {
                return Boolean.valueOf(((String) value).trim());
            }
        };
    }

    public static XmlExtractor<URI> uriExtractor(String xpath, NamespaceContext... namespaces) {
        return new UriExtractor<URI>(xpath, XPathConstants.NODE, namespaces);
    }

    public static XmlExtractor<List<URI>> multiUriExtractor(String xpath, NamespaceContext... namespaces) {
        return new UriExtractor<List<URI>>(xpath, XPathConstants.NODESET, namespaces);
    }

    public static XmlExtractor<List<String>> multiStringExtractor(String xpath, NamespaceContext... namespaces) {
        return new XmlExtractor<List<String>>(xpath, XPathConstants.NODESET, namespaces) {
            @Override protected Object convertNode(Node node) {
                return node.getTextContent().trim();
            }
        };
    }

    public static XmlExtractor<List<Element>> multiNodeExtractor(String xpath, NamespaceContext... namespaces) {
        return new XmlExtractor<List<Element>>(xpath, XPathConstants.NODESET, namespaces);
    }

    /** A node's text as a URI, resolved against the node's base (an attribute's owner element's). */
    static class UriExtractor<T> extends XmlExtractor<T> {
        UriExtractor(String xpath, QName returnType, NamespaceContext... namespaces) {
            super(xpath, returnType, namespaces);
        }

        @Override protected Object convertNode(Node node) {
            URI value = URI.create(node.getTextContent().trim());
            Node owner = node instanceof Attr ? ((Attr) node).getOwnerElement() : node;
            String base = owner.getBaseURI();
            return base == null ? value : URI.create(base).resolve(value);
        }
    }
}
