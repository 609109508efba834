/*
 * Serves gadget specs on the local server, renders them through gadgetRender and checks the HTML
 * page that comes back. The checks cover the DOCTYPE, a base href pointing to the spec, a script
 * tag for the required features, messages chosen by Accept-Language, user pref defaults with their
 * messages filled in, and the Content for the requested view. Each render call serves the spec
 * before requesting it, and always sends st=undefined.
 */
package net.galbenia.web.opensocial.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GET /web/services/gadgetRender?url=&view=&st=: the page of a gadget spec. */
public class RenderTest {
    /**
     * The default Locale is inline, and the French one is loaded from messages/fr.xml relative to
     * the spec. The color default is itself a message. The Content listed for home and canvas
     * serves both views, and the Content without a view serves every other request.
     */
    static final String SPEC = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<Module specificationVersion='2.0'><ModulePrefs title='__MSG_title__'>"
            + "<Require feature='dynamic-height'/>"
            + "<Locale><msg name='title'>Title</msg><msg name='hello'>Hello</msg><msg name='color'>red</msg></Locale>"
            + "<Locale lang='fr' messages='messages/fr.xml'/></ModulePrefs>"
            + "<UserPref name='color' default_value='__MSG_color__'/>"
            + "<UserPref name='size' datatype='enum' default_value='s'><EnumValue value='s'/><EnumValue value='l'/></UserPref>"
            + "<Content type='html' view='home, canvas'>home content</Content>"
            + "<Content type='html'><![CDATA[default __MSG_hello__ id=__MODULE_ID__]]></Content></Module>";

    static {
        // Registered once, when the class loads, at the path the fr Locale's messages attribute
        // resolves to against /spec/render.xml.
        Program.serve("/spec/messages/fr.xml", 200, "text/xml",
                "<messagebundle><msg name='hello'>Bonjour</msg><msg name='color'>rouge</msg></messagebundle>");
    }

    static Program.Response render(String spec, String path, String query, String... headers) {
        String url = Program.serve(path, 200, "text/xml", spec);
        // The spec URL is encoded so its colon and slashes stay inside the url parameter. query
        // must start with & when it is not empty.
        return Program.get(Program.CCM + "/web/services/gadgetRender?url=" + Program.encode(url) + "&st=undefined" + query, headers);
    }

    @Test
    public void rendersTheViewWithFeaturesMessagesAndDefaults() {
        Program.Response r = render(SPEC, "/spec/render.xml", "&view=home", "Accept-Language", "fr");
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body.startsWith("<!DOCTYPE html>"));
        assertTrue(r.body.contains("<base href=\"" + Program.LOCAL + "/spec/render.xml\">"));
        assertTrue(r.body.matches("(?s).*src=\"" + Program.CCM + "/web/services/gadgetJavascript/[^\"]*dynamic-height.*"));
        assertTrue(r.body.contains("\"hello\":\"Bonjour\""));
        // The French color message replaces the __MSG_color__ default of the color pref, which the
        // page writes as a JSON pair with spaces around the colon.
        assertTrue(r.body.matches("(?s).*\"color\" : \"rouge\".*"));
        assertTrue(r.body.contains("home content"));
        // When home matches, the Content without a view is not used, so "default" must not appear.
        assertFalse(r.body.contains("default"));

        r = render(SPEC, "/spec/render.xml", "", "Accept-Language", "en");
        // With no view requested, the Content without a view is rendered. Under en, __MSG_hello__
        // takes the default Locale's Hello, and __MODULE_ID__ becomes 0.
        assertTrue(r.body.contains("default Hello id=0"));
        assertFalse(r.body.contains("home content"));
    }

    @Test
    public void viewAttributeIsCommaSeparated() {
        assertTrue(render(SPEC, "/spec/views.xml", "&view=canvas").body.contains("home content"));
    }

    @Test
    public void messagesFallBackFromLanguageAndCountryToLanguageToDefault() {
        String spec = "<Module specificationVersion='2'><ModulePrefs>"
                + "<Locale><msg name='a'>default a</msg><msg name='b'>default b</msg><msg name='c'>default c</msg></Locale>"
                + "<Locale lang='fr'><msg name='b'>fr b</msg><msg name='c'>fr c</msg></Locale>"
                + "<Locale lang='fr' country='CA'><msg name='c'>fr_CA c</msg></Locale></ModulePrefs>"
                + "<Content type='html'>__MSG_a__/__MSG_b__/__MSG_c__</Content></Module>";
        // For fr-CA, a exists only in the default Locale, b is found in fr, and c is found in
        // fr_CA, which gives default a/fr b/fr_CA c.
        assertTrue(render(spec, "/spec/fallback.xml", "", "Accept-Language", "fr-CA").body.contains("default a/fr b/fr_CA c"));
    }

    @Test
    public void specWithoutDoctypeIsRenderedInQuirksMode() {
        String spec = "<Module><ModulePrefs/><Content type='html'>quirks</Content></Module>";
        Program.Response r = render(spec, "/spec/quirks.xml", "");
        assertTrue(r.body.contains("quirks"));
        // Unlike the specs that declare specificationVersion, this one renders as a page without a
        // DOCTYPE.
        assertFalse(r.body.contains("<!DOCTYPE"));
    }

    @Test
    public void refusesUnknownFeaturesUrlContentAndSpecsOffTheWhitelist() {
        Program.Response r = render("<Module><ModulePrefs><Require feature='no-such'/></ModulePrefs><Content type='html'/></Module>",
                "/spec/unknown.xml", "");
        assertEquals(500, r.status);
        assertTrue(r.body.contains("no-such"));
        // Content of type url is refused with 500.
        assertEquals(500, render("<Module><ModulePrefs/><Content type='url' href='http://x/'/></Module>", "/spec/url.xml", "").status);
        // The /other/ path is not on the gadget whitelist, and the error body says so.
        r = render(SPEC, "/other/spec.xml", "");
        assertEquals(500, r.status);
        assertTrue(r.body.contains("whitelist"));
    }
}
