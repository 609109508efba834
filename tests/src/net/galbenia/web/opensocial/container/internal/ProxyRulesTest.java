/*
 * Checks the rules a proxied request rests on: token strings, where GadgetContext finds a
 * request's token, HttpClient.allow, LockedDomainService modes and hosts, and why RenderOperation
 * refuses. Every request is a dynamic proxy built by request. Shared static state persists between
 * tests in one JVM: system properties, LockedDomainService.mode and renderDomain,
 * AjaxFramework.DEV_MODE, and serverName. Tests change these mid-test, and reset puts the
 * locked-domain mode, DEV_MODE and serverName back after each test.
 */
package net.galbenia.web.opensocial.container.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.internal.AjaxFramework;
import net.galbenia.web.opensocial.base.GadgetContext;
import net.galbenia.web.opensocial.base.SecureToken;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Test;

/** The rules a proxied request rests on: tokens, where a request's token is found, what is allowed, where a gadget renders. */
public class ProxyRulesTest {
    static final SecureToken TOKEN = new SecureToken("alice", "null", "7", "null");
    /**
     * ST is TOKEN's string form. ENCODED is ST URL-encoded for use inside a raw query string.
     */
    static final String ST = SecureTokenService.stringForToken(TOKEN), ENCODED = encode(ST);
    /** The host of TOKEN's locked domain; serverName is the host the requests below are received on. */
    static final String LOCKED_HOST = Math.abs("7".hashCode()) + ".render.example";
    /**
     * The proxy reads this on each getServerName call, so changing it mid-test moves later
     * requests to another host.
     */
    static String serverName = "server";

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A request to https://server:9443/ccm/web/x, received on serverName, with a raw query, a Referer and a
     *  POST parameter st; its parameter url is a spec off the whitelist. */
    static HttpServletRequest request(final String query, final String referer, final String postSt) {
        // Any method not listed, and any other header or parameter name, answers null.
        return (HttpServletRequest) Proxy.newProxyInstance(ProxyRulesTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getQueryString": return query;
                    case "getHeader": return "Referer".equals(args[0]) ? referer : null;
                    case "getParameter": return "st".equals(args[0]) ? postSt : "url".equals(args[0]) ? "http://off.whitelist/" : null;
                    case "getServerName": return serverName;
                    case "getRequestURL": return new StringBuffer("https://server:9443/ccm/web/x");
                    default: return null;
                    }
                });
    }

    /**
     * Besides setting both properties, sets LockedDomainService.mode back to UNSET and
     * renderDomain to null, so the checks that follow do not run with values left from before.
     */
    static void lockedDomain(String mode) {
        System.setProperty("net.galbenia.web.opensocial.lockedDomain", mode);
        System.setProperty("net.galbenia.web.opensocial.renderDomain", "render.example");
        LockedDomainService.mode = LockedDomainService.MODE.UNSET;
        LockedDomainService.renderDomain = null;
    }

    @After
    public void reset() {
        // After each test the mode is "ignore", DEV_MODE is off and requests arrive on "server"
        // again.
        lockedDomain("ignore");
        AjaxFramework.DEV_MODE = false;
        serverName = "server";
    }

    @Test
    public void tokenRoundTripsAndATamperedOneIsRefused() {
        // A token survives the round trip to a string and back. Changing one letter of the user
        // name inside the string makes tokenForString return null. Empty third and fourth fields
        // also survive the round trip.
        assertEquals(TOKEN, SecureTokenService.tokenForString(ST));
        assertNull(SecureTokenService.tokenForString(ST.replace("alice", "alicf")));
        SecureToken empty = new SecureToken("alice", "null", "", "");
        assertEquals(empty, SecureTokenService.tokenForString(SecureTokenService.stringForToken(empty)));
    }

    @Test
    public void contextTakesTheTokenFromQueryThenRefererThenPost() {
        String other = SecureTokenService.stringForToken(new SecureToken("bob", "null", "8", "null"));
        // The query's st wins over both the Referer's st (bob's token) and the POST's.
        assertEquals(TOKEN, GadgetContext.forRequest(request("st=" + ENCODED, "http://g/?st=" + encode(other), other)).token);
        // An empty st in the query falls through to the st in the Referer's query.
        assertEquals(TOKEN, GadgetContext.forRequest(request("st=", "http://g/?st=" + ENCODED, other)).token);
        // With no query and a Referer without st, the POST parameter is used.
        assertEquals(TOKEN, GadgetContext.forRequest(request(null, "http://g/", ST)).token);
        // st=undefined in the query gives no token at all, even though the POST holds ST: the
        // search does not go on past it.
        assertNull(GadgetContext.forRequest(request("st=undefined", null, ST)).token);
        assertNull(GadgetContext.forRequest(request(null, null, null)).token);
    }

    @Test
    public void allowsWhitelistedFriendsAndDevModeOnlyAndOnTheLockedDomain() {
        // Allowed targets come from the whitelist prefix and from the friend f1's URL.
        System.setProperty("net.galbenia.ajax.whitelist", "http://white/");
        System.setProperty("net.galbenia.ajax.friends", "f1=http://friend/");
        GadgetContext context = GadgetContext.forRequest(request("st=" + ENCODED, null, null));
        assertTrue(HttpClient.allow(new HttpGet("http://white/a"), context));
        assertTrue(HttpClient.allow(new HttpGet("http://friend/a"), context));
        assertFalse(HttpClient.allow(new HttpGet("http://other/a"), context));
        // With no token the same whitelisted URL is refused.
        assertFalse(HttpClient.allow(new HttpGet("http://white/a"), GadgetContext.forRequest(request(null, null, null))));
        lockedDomain("on");
        // With the locked domain on, a request received on "server" is refused even for a
        // whitelisted URL.
        assertFalse(HttpClient.allow(new HttpGet("http://white/a"), context));
        serverName = LOCKED_HOST;
        // Received on TOKEN's locked host, the whitelisted URL is allowed again, but the whitelist
        // still applies.
        assertTrue(HttpClient.allow(new HttpGet("http://white/a"), context));
        assertFalse(HttpClient.allow(new HttpGet("http://other/a"), context));
        lockedDomain("off");
        AjaxFramework.DEV_MODE = true;
        // With the locked domain off and DEV_MODE on, even an unlisted URL is allowed.
        assertTrue(HttpClient.allow(new HttpGet("http://other/a"), context));
    }

    @Test
    public void lockedDomainModesAndAlias() {
        // In the "ignore" mode that reset leaves, isSupported is true but domainFor gives null.
        assertTrue(LockedDomainService.isSupported());
        assertNull(LockedDomainService.domainFor(request(null, null, null), TOKEN));
        lockedDomain("off");
        assertFalse(LockedDomainService.isSupported());
        // Any mode other than "off", even an unknown word, counts as supported.
        lockedDomain("anything");
        assertTrue(LockedDomainService.isSupported());
        lockedDomain("on");
        assertEquals("https://" + LOCKED_HOST + ":9443",
                LockedDomainService.domainFor(request(null, null, null), TOKEN));
    }

    /**
     * Returns null when RenderOperation accepts a request whose POST st is the given string.
     * Otherwise it returns the message of the IOException thrown.
     */
    static String renderRefusal(String st) {
        try {
            new RenderOperation(request(null, null, st), null);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test
    public void rendersOnlyOnTheTokensLockedDomain() {
        lockedDomain("on");
        // On the locked domain setting, a request received on "server" with a good token is
        // refused for the locked domain.
        assertTrue(renderRefusal(ST).contains("locked domain"));
        // With st=undefined there is no token, and the refusal is about the whitelist, since the
        // url parameter is off the whitelist.
        assertTrue(renderRefusal("undefined").contains("whitelist"));
        serverName = LOCKED_HOST;
        // On the token's locked host the locked-domain check passes, so the refusal is now about
        // the whitelist instead.
        assertTrue(renderRefusal(ST).contains("whitelist"));
    }
}
