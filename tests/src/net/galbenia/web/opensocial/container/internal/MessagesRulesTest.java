/*
 * Builds Messages from a Locale element that holds one inline message and points its messages
 * attribute at a free port where nothing listens. A lookup of the remote name then throws. Next,
 * an HttpServer is started on that same port, and the same Messages object must fetch the bundle.
 * The inline message must still be there afterwards.
 */
package net.galbenia.web.opensocial.container.internal;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import net.galbenia.ajax.internal.util.XmlSupport;

import org.junit.Test;
import org.xml.sax.InputSource;

/** The rules a gadget's messages rest on: a message bundle that could not be fetched is fetched again. */
public class MessagesRulesTest {

    @Test
    public void aBundleThatFailedIsFetchedAgain() throws Exception {
        // Binding port 0 picks a free port. Closing the socket at once leaves that port unserved
        // for the first lookup and free for the server to bind later.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Messages messages = new Messages(XmlSupport.parse(new InputSource(new StringReader(
                "<Locale messages='http://localhost:" + port + "/fr.xml'><msg name='a'>inline</msg></Locale>"))).getDocumentElement());
        // b is not inline, so answering needs the remote bundle. With no listener the lookup must
        // throw a RuntimeException. If it returns, the test fails.
        try {
            messages.get("b");
            throw new AssertionError("a bundle nobody serves was read");
        } catch (RuntimeException expected) {
        }
        // The handler sends the same bundle for any path, with a fixed body length so the client
        // reads it to the end.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<messagebundle><msg name='b'>fetched</msg></messagebundle>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // This succeeds only if the earlier failure was not kept as the bundle's result.
            assertEquals("fetched", messages.get("b"));
            // a still comes from the inline msg after the fetched bundle, which has no a, is
            // loaded.
            assertEquals("inline", messages.get("a"));
        } finally {
            // stop(0) closes the server without waiting for exchanges to finish.
            server.stop(0);
        }
    }
}
