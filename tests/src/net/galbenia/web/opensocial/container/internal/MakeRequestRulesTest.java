/*
 * Drives MakeRequestService through three rules. withHeaders gives setOutgoingHeaders a fresh POST
 * and a request proxy that answers every call with one string, which acts as the headers
 * parameter. jsonHeaders is checked on a prepared 302 response. moduleId is checked against a
 * token and a supplier of a friend id.
 */
package net.galbenia.web.opensocial.container.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.web.opensocial.base.SecureToken;

import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

/** The rules makeRequest rests on: the headers parameter, the headers answered, the OAuth module id. */
public class MakeRequestRulesTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so every test gets its own service.
     */
    final MakeRequestService service = new MakeRequestService();

    /**
     * Every method of the proxy returns the given string, so the test holds whichever request
     * accessor setOutgoingHeaders reads the parameter from. With null, every call gets null.
     */
    HttpRequest withHeaders(String headers) {
        HttpPost post = new HttpPost("http://target/");
        service.setOutgoingHeaders((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> headers), post);
        return post;
    }

    @Test
    public void headersParameterIsFormEncodedPairs() {
        // Pairs are split on '&' and '=', then URL-decoded: "a%20b" becomes "a b" and
        // "text%2Fplain" becomes "text/plain".
        HttpRequest post = withHeaders("X-A=a%20b&Content-Type=text%2Fplain");
        assertEquals("a b", post.getFirstHeader("X-A").getValue());
        // Exactly one Content-Type: a given one takes the place of the form default rather than
        // being added beside it.
        assertEquals(1, post.getHeaders("Content-Type").length);
        assertEquals("text/plain", post.getFirstHeader("Content-Type").getValue());
        assertEquals("application/x-www-form-urlencoded", withHeaders(null).getFirstHeader("Content-Type").getValue());
        // A pair with no '=' must fail with an IllegalArgumentException whose message mentions
        // "bad". Reaching the AssertionError fails the test.
        try {
            withHeaders("no-equals-sign");
            throw new AssertionError("a bad headers parameter was taken");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("bad"));
        }
    }

    @Test
    public void answersOnlySetCookieAndLocation() {
        // Both Set-Cookie values come back under the lowercase name, in the order added, as one
        // list. X-Other is not asked for and is dropped. Map.of equality compares contents only,
        // so the map type that jsonHeaders returns does not matter.
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 302, "Found");
        response.addHeader("Set-Cookie", "a=1");
        response.addHeader("Set-Cookie", "b=2");
        response.addHeader("Location", "http://elsewhere/");
        response.addHeader("X-Other", "dropped");
        assertEquals(Map.of("set-cookie", List.of("a=1", "b=2"), "location", List.of("http://elsewhere/")),
                MakeRequestService.jsonHeaders(response, "set-cookie", "location"));
    }

    @Test
    public void loopbackToTheTokensFriendHasNoModuleId() {
        // The token's last field is friend1. When the supplied friend id equals it, there is no
        // module id. For friend2, the module id is the token's third field, 7.
        SecureToken token = new SecureToken("alice", "null", "7", "friend1");
        assertNull(service.moduleId(token, () -> "friend1"));
        assertEquals("7", service.moduleId(token, () -> "friend2"));
    }
}
