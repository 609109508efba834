/* Stand-in for the host web framework: one filling of a MasterTemplate. */
package net.galbenia.ajax.internal.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterizedTemplate {
    final List<String> parts;
    final Map<String, StringBuilder> values = new LinkedHashMap<String, StringBuilder>();

    ParameterizedTemplate(MasterTemplate master) {
        parts = master.parts;
        for (int i = 1; i < parts.size(); i += 3) {
            values.put(parts.get(i), new StringBuilder());
        }
    }

    public Set<String> getParameters() {
        return values.keySet();
    }

    /** The value to fill in; left empty, the parameter keeps its template content. */
    public StringBuilder getParameter(String name) {
        return values.get(name);
    }

    public String getResult() {
        StringBuilder result = new StringBuilder(parts.get(0));
        for (int i = 1; i < parts.size(); i += 3) {
            StringBuilder value = values.get(parts.get(i));
            result.append(value.length() > 0 ? value : parts.get(i + 1)).append(parts.get(i + 2));
        }
        return result.toString();
    }
}
