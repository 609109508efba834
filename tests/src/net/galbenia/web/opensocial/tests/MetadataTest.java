/*
 * Serves gadget specs from the local server, asks /rest/metadata about three of them in a single
 * request as alice, and parses the answer with Jackson. Each entry of the gadgets array matches
 * the requested gadget at the same position. A spec that cannot be fetched yields an empty object,
 * so the entries after it keep their positions.
 */
package net.galbenia.web.opensocial.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/** POST /rest/metadata by a signed-in user: what each gadget is, with a token to render it by. */
public class MetadataTest {
    /**
     * The title and one enum display value are message keys that resolve from the default Locale,
     * and the thumbnail is a path relative to the spec.
     */
    static final String SPEC = "<Module><ModulePrefs title='__MSG_title__' description='About' thumbnail='t.png' scrolling='false'>"
            + "<Locale><msg name='title'>Gadget title</msg><msg name='small'>Small</msg></Locale></ModulePrefs>"
            + "<UserPref name='size' display_name='Size' datatype='enum' default_value='s' required='true'>"
            + "<EnumValue value='s' display_value='__MSG_small__'/><EnumValue value='l'/></UserPref>"
            + "<Content type='html' view='home' preferred_height='200' preferred_width='300'/></Module>";

    @Test
    @SuppressWarnings("unchecked")
    public void describesEachGadgetInOrder() throws Exception {
        String first = Program.serve("/spec/meta.xml", 200, "text/xml", SPEC);
        String second = Program.serve("/friend/meta.xml", 200, "text/xml", "<Module><ModulePrefs title='Second'/></Module>");
        Program.Response r = Program.metadata(first, "m1", Program.LOCAL + "/spec/missing.xml", "m2", second, "m3");
        assertEquals(r.body, 200, r.status);
        List<Map<String, Object>> gadgets = (List<Map<String, Object>>) new ObjectMapper().readValue(r.body, Map.class).get("gadgets");
        Map<String, Object> gadget = gadgets.get(0);
        assertEquals("Gadget title", gadget.get("title"));
        assertEquals("About", gadget.get("description"));
        // The relative t.png resolves against the spec's folder, /spec/.
        assertEquals(Program.LOCAL + "/spec/t.png", gadget.get("thumbnail"));
        assertEquals(false, gadget.get("scrolling"));
        assertNull(gadget.get("domain"));
        // The token begins with colon-separated fields: the user, null, the module id and null.
        // For the second spec, served under the friend path, the fourth field is friend1.
        assertTrue(((String) gadget.get("st")).startsWith("alice:null:m1:null:"));
        assertEquals(Map.of("home", Map.of("preferredHeight", 200, "preferredWidth", 300)), gadget.get("views"));
        // An EnumValue without display_value takes its value as its display value, so l is shown
        // as l.
        assertEquals(List.of(Map.of("name", "size", "displayName", "Size", "datatype", "enum", "defaultValue", "s", "required", true,
                "enumValues", List.of(Map.of("value", "s", "displayValue", "Small"), Map.of("value", "l", "displayValue", "l")))),
                gadget.get("userPrefs"));
        assertEquals(Map.of(), gadgets.get(1));
        assertEquals("Second", gadgets.get(2).get("title"));
        assertTrue(((String) gadgets.get(2).get("st")).startsWith("alice:null:m3:friend1:"));

        // Without Basic credentials the same endpoint answers 401.
        assertEquals(401, Program.request(Program.CCM + "/rest/metadata", "{\"gadgets\":[]}").status);
    }
}
