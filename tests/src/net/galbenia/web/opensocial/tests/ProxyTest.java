/*
 * Sends requests through the program's gadget proxy, with the token in the st parameter of the
 * Referer, and checks both what comes back and what the local server received. Allowed and friend
 * paths pass. Other paths, a Referer without a token, and a token with one character changed are
 * refused with 403.
 */
package net.galbenia.web.opensocial.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** /web/services/gadgetProxy?url=: a gadget's request to a target, allowed by its token's context. */
public class ProxyTest {

    static Program.Response proxy(String target, String body, String referer) {
        return Program.request(Program.CCM + "/web/services/gadgetProxy?url=" + target, body, "Referer", referer);
    }

    @Test
    public void passesAllowedRequestsOnAndRefusesOthers() {
        String st = "http://x/render?st=" + Program.encode(Program.token());
        String target = Program.serve("/allowed/proxied", 200, "text/plain", "target body", "X-Custom", "mine", "Set-Cookie", "a=b");
        Program.Response r = proxy(target, null, st);
        assertEquals(200, r.status);
        assertEquals("target body", r.body);
        assertEquals("mine", r.header("X-Custom"));
        // The target's Set-Cookie header is dropped, while other headers such as X-Custom are
        // passed on.
        assertNull(r.header("Set-Cookie"));
        assertEquals(200, proxy(target, "posted", st).status);
        assertEquals("posted", Program.receivedBodies.get("/allowed/proxied"));

        assertEquals(200, proxy(Program.serve("/friend/proxied", 200, "text/plain", "friend"), null, st).status);
        assertEquals(403, proxy(Program.serve("/other/proxied", 200, "text/plain", "other"), null, st).status);
        assertEquals(403, proxy(target, null, "http://x/render").status);
        assertEquals(403, proxy(target, null, st.replace("alice", "alicf")).status);
        // A token given as the st query parameter instead of in the Referer, with the value x,
        // gets 500 rather than 403.
        assertEquals(500, Program.get(Program.CCM + "/web/services/gadgetProxy?url=" + target + "&st=x").status);

        r = proxy(Program.serve("/allowed/missing", 404, "text/plain", "not here"), null, st);
        assertEquals(404, r.status);
        // The target's error status is passed on, but its body is not.
        assertEquals("", r.body);
    }
}
