package net.galbenia.web.opensocial.tests;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The program starts with the plug-in active: the Activator's three servlets answer. */
public class StartTest {

    @Test
    public void activatorRoutesAnswer() {
        for (String route : new String[] {"gadgetJavascript/core", "gadgetRender", "gadgetProxy"}) {
            // Any status but 404 shows the route exists. Calls without parameters may fail in
            // other ways.
            assertNotEquals(route, 404, Program.get(Program.CCM + "/web/services/" + route).status);
        }
    }
}
