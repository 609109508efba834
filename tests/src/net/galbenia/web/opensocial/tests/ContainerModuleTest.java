/*
 * Fetches the web bundle's module script for a container feature and checks, by the positions of
 * its dojo.provide statements, that each module it depends on is provided before the feature
 * itself and that the feature's own scripts follow its provide.
 */
package net.galbenia.web.opensocial.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The web bundle of container modules: a feature's container scripts, after the modules it depends on. */
public class ContainerModuleTest {

    static String module(String feature) {
        Program.Response r = Program.get(Program.CCM + "/web/_module/opensocial.internal.container." + feature);
        assertEquals(r.body, 200, r.status);
        return r.body;
    }

    static int provide(String js, String feature) {
        String provide = "dojo.provide(\"opensocial.internal.container." + feature + "\");";
        // Equal first and last index means the provide appears exactly once, or not at all (both
        // -1); callers then check that the index is not negative.
        assertEquals(provide, js.indexOf(provide), js.lastIndexOf(provide));
        return js.indexOf(provide);
    }

    @Test
    public void writesTheFeaturesContainerScriptsAfterItsDependencies() {
        String rpc = module("rpc");
        int own = provide(rpc, "rpc");
        assertTrue(0 <= provide(rpc, "core.json") && provide(rpc, "core.json") < own);
        assertTrue(rpc.indexOf("gadgets.rpc = function()") > own);

        String contributed = module("test.feature");
        assertTrue(0 <= provide(contributed, "core") && provide(contributed, "core") < provide(contributed, "test.feature"));
    }
}
