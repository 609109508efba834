/*
 * Posts form-encoded makeRequest calls to the program and compares the JSON it returns, keyed by
 * the target URL, with what the local server received: the posted data, the headers and the
 * caller's cookie. The authz value, the token and the target's path decide whether the answer
 * carries the target's response, an OAuth approval URL or an OAuth error text.
 */
package net.galbenia.web.opensocial.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** /rest/makeRequest, as gadgets.io.makeRequest sends it: the target's answer as JSON. */
public class MakeRequestTest {

    /**
     * Form fields are appended right after url=, so each one must begin with &. Any headers passed
     * replace the default Content-Type pair entirely, so callers that pass headers must repeat
     * that pair.
     */
    static String makeRequest(String target, String form, String... headers) {
        Program.Response r = Program.request(Program.CCM + "/rest/makeRequest", "url=" + Program.encode(target) + form,
                headers.length > 0 ? headers : new String[] {"Content-Type", "application/x-www-form-urlencoded"});
        assertEquals(r.body, 200, r.status);
        // The JSON object keyed by the target follows a fixed prefix that stops the body from
        // being run as a script.
        assertTrue(r.body.startsWith("throw 1; < don't be evil' >{\"" + target + "\":{"));
        return r.body;
    }

    @Test
    public void answersWithTheTargetsResponseOrWhyNot() {
        String st = "&st=" + Program.encode(Program.token());
        String target = Program.serve("/allowed/made", 200, "text/plain", "made body");
        String json = makeRequest(target, st + "&authz=none&httpMethod=GET");
        assertTrue(json.contains("\"body\":\"made body\"") && json.contains("\"rc\":200"));

        makeRequest(target, st + "&httpMethod=POST&postData=" + Program.encode("a=1") + "&headers=" + Program.encode("X-A=one"));
        assertEquals("a=1", Program.receivedBodies.get("/allowed/made"));
        assertEquals("one", Program.receivedHeaders.get("/allowed/made").getFirst("X-A"));
        assertEquals("application/x-www-form-urlencoded", Program.receivedHeaders.get("/allowed/made").getFirst("Content-Type"));

        // With authz=sso the caller's Cookie header is passed on to the target.
        makeRequest(target, st + "&authz=sso", "Content-Type", "application/x-www-form-urlencoded", "Cookie", "session=abc");
        assertEquals("session=abc", Program.receivedHeaders.get("/allowed/made").getFirst("Cookie"));

        String friend = Program.serve("/friend/made", 200, "text/plain", "friend");
        assertTrue(makeRequest(friend, st + "&authz=oauth").contains("\"oauthApprovalUrl\":\"" + Program.LOCAL + "/oauth-authorize\""));
        assertTrue(makeRequest(target, st + "&authz=oauth").contains("\"oauthErrorText\":\"No friend info"));
        // A path off the whitelist, and a request with no token at all, still get status 200, with
        // the reason given in oauthErrorText.
        assertTrue(makeRequest(Program.LOCAL + "/other/made", st).contains("\"oauthErrorText\":\"Not allowed"));
        assertTrue(makeRequest(target, "").contains("\"oauthErrorText\""));
    }
}
