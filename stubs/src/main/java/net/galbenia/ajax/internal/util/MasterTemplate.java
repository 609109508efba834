/*
 * Stand-in for the host web framework: a text template with named parameters, written
 * {{name}}content{{/name}}. A parameter keeps its content unless an instance fills it.
 */
package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MasterTemplate {
    static final Pattern PARAMETER = Pattern.compile("\\{\\{(\\w+)\\}\\}(.*?)\\{\\{/\\1\\}\\}", Pattern.DOTALL);

    /** Literal text and parameters in turn: text, name, content, text, name, content, ..., text. */
    final List<String> parts = new ArrayList<String>();

    public MasterTemplate(CharSequence text) {
        Matcher m = PARAMETER.matcher(text);
        int end = 0;
        while (m.find()) {
            parts.add(text.subSequence(end, m.start()).toString());
            parts.add(m.group(1));
            parts.add(m.group(2));
            end = m.end();
        }
        parts.add(text.subSequence(end, text.length()).toString());
    }

    public MasterTemplate(InputStream in) {
        this(read(in));
    }

    static StringBuffer read(InputStream in) {
        try {
            return Util.stringBuffer(in);
        } catch (IOException e) {
            throw new OperationException(e);
        }
    }

    public ParameterizedTemplate newInstance() {
        return new ParameterizedTemplate(this);
    }
}
