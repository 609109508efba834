/* Stand-in for the host web framework: DOM parsing. */
package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlSupport {

    /** Parses the stream; the first system id, if any, is the document's base. */
    public static Document parse(InputStream in, String[] systemIds) throws SAXException, IOException {
        InputSource source = new InputSource(in);
        if (systemIds.length > 0) {
            source.setSystemId(systemIds[0]);
        }
        return parse(source);
    }

    public static Document parse(InputSource source) throws SAXException, IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
        } catch (ParserConfigurationException e) {
            throw new OperationException(e);
        }
    }
}
