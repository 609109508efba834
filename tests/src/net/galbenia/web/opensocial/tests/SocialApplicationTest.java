/*
 * Checks the contributor bundle's sample gadget file as the program serves it. The OAuth and
 * FrontsideURL marker pairs are replaced with an OAuth block and a URL, and any other marker pair
 * is reduced to its content. A second test registers a SocialApplication in this test JVM and
 * checks that its path answers only while it is registered.
 */
package net.galbenia.web.opensocial.tests;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.galbenia.ajax.internal.util.CacheableOperation;
import net.galbenia.web.opensocial.discovery.GadgetEntry;
import net.galbenia.web.opensocial.discovery.SocialApplication;

import org.junit.Test;

/** Applications contributed to the gadgets point: their gadget file, with the server's OAuth and URL. */
public class SocialApplicationTest {
    static final File SAMPLE = new File("data/contributor/gadgets/sample.xml");

    @Test
    public void servesTheContributedGadgetFilled() throws Exception {
        Program.Response r = Program.get(Program.CCM + "/web/test.contributor/apps/sample.xml");
        assertEquals(200, r.status);
        assertEquals("text/xml", r.header("Content-Type").replaceFirst(";.*", ""));
        // The expected OAuth block and front-side URL use localhost:9080, not the port in CCM.
        String oauth = "<OAuth><Service>\n<Access url=\"http://localhost:9080/ccm/oauth-access-token\" method=\"GET\"/>\n"
                + "<Request url=\"http://localhost:9080/ccm/oauth-request-token\" method=\"GET\"/>\n"
                + "<Authorization url=\"http://localhost:9080/ccm/oauth-authorize\"/>\n</Service></OAuth>";
        // The expected body is the file on disk with each marker pair replaced, so the rest of the
        // file must come back unchanged.
        assertEquals(new String(Files.readAllBytes(SAMPLE.toPath()), StandardCharsets.UTF_8)
                .replace("{{OAuth}}{{/OAuth}}", oauth)
                .replace("{{FrontsideURL}}{{/FrontsideURL}}", "http://localhost:9080/ccm")
                .replace("{{Other}}kept{{/Other}}", "kept"), r.body);

        // Sending the Last-Modified value back as If-Modified-Since gives 304 with an empty body.
        r = Program.get(Program.CCM + "/web/test.contributor/apps/sample.xml", "If-Modified-Since", r.header("Last-Modified"));
        assertEquals(304, r.status);
        assertEquals("", r.body);
        // The contribution also answers at a path directly under /ccm, outside /web.
        assertEquals(200, Program.get(Program.CCM + "/apps/absolute.xml").status);
    }

    @Test
    public void unregisteredApplicationIsGone() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            // The socket is only used to find a free port. It is closed before the URL below is
            // built from that port.
            System.setProperty("net.galbenia.ajax.port", String.valueOf(s.getLocalPort()));
        }
        String url = "http://localhost:" + System.getProperty("net.galbenia.ajax.port") + "/ccm/apps/own.xml";
        SocialApplication app = new SocialApplication("/apps/own.xml", new GadgetEntry(CacheableOperation.fetchResource(SAMPLE.toURI().toURL())));
        SocialApplication.register(app);
        assertEquals(200, Program.get(url).status);
        // Once the application is unregistered, the same URL answers 404.
        SocialApplication.unregister(app);
        assertEquals(404, Program.get(url).status);
    }
}
