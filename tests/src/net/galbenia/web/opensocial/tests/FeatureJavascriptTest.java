/*
 * Requests gadget scripts for colon-separated feature lists and checks their order through indexOf
 * positions: a dependency's script must come before its dependents' scripts, a shared one must
 * appear only once, and the gadgets.config.init call must come last. With debug=true the scripts
 * come back readable; without it they must be shorter and still compile as JavaScript under Rhino.
 */
package net.galbenia.web.opensocial.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.mozilla.javascript.Context;

/** GET /web/services/gadgetJavascript/<features>: the features' gadget scripts, then their config. */
public class FeatureJavascriptTest {

    static String script(String features) {
        Program.Response r = Program.get(Program.CCM + "/web/services/gadgetJavascript/" + features);
        assertEquals(r.body, 200, r.status);
        return r.body;
    }

    @Test
    public void servesFeaturesAfterTheirDependenciesThenTheirConfig() {
        String debug = script("core.io:dynamic-height?debug=true");
        int io = debug.indexOf("gadgets.io = function()");
        assertTrue(io > 0 && io < debug.indexOf("gadgets.window.adjustHeight = function"));
        assertTrue(debug.trim().endsWith("});"));
        int init = debug.lastIndexOf("gadgets.config.init({");
        // The proxy URL template is searched for from the last init call onward, so it has to be
        // part of the config, not of an earlier script.
        assertTrue(debug.indexOf("\"/ccm/web/services/gadgetProxy?url=%url%\"", init) > init);

        String compressed = script("core.io:dynamic-height");
        assertTrue(compressed.length() < debug.length());
        Context cx = Context.enter();
        try {
            // compileString only parses the text and never runs it, so no browser objects are
            // needed.
            cx.compileString(compressed, "compressed", 1, null); // throws when it is not JavaScript
        } finally {
            Context.exit();
        }
    }

    @Test
    public void servesAContributedFeatureAfterItsDependency() {
        String js = script("test.feature?debug=true");
        assertTrue(js.indexOf("gadgets.io = function()") < js.indexOf("contributed gadget script"));
    }

    @Test
    public void sharedDependencyComesFirstOnce() {
        // dynamic-height and rpc both need core.util, whose script must precede both, once
        String js = script("dynamic-height:rpc?debug=true");
        int util = js.indexOf("gadgets['util'] = function()");
        // Equal first and last index proves that the util script appears exactly once.
        assertTrue(util >= 0 && util == js.lastIndexOf("gadgets['util'] = function()"));
        assertTrue(util < js.indexOf("gadgets.window.adjustHeight = function"));
        assertTrue(util < js.indexOf("gadgets.rpc = function()"));
    }

    @Test
    public void leavesOutTamingDependencyAndResScripts() {
        // caja's res: scripts and core's res: sanitizer are left out; caja.js itself is served
        String js = script("caja?debug=true");
        assertFalse(js.contains("html-sanitizer"));
        assertTrue(js.contains("caja___"));
    }
}
