/* Stand-in for the host web framework: text helpers. */
package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class Util {

    public static void join(Appendable out, String separator, Iterable<String> items) throws IOException {
        String sep = "";
        for (String item : items) {
            out.append(sep).append(item);
            sep = separator;
        }
    }

    public static void join(StringBuilder out, String separator, Iterable<String> items) {
        try {
            join((Appendable) out, separator, items);
        } catch (IOException e) {
            throw new OperationException(e); // a StringBuilder does not throw
        }
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public static StringBuffer stringBuffer(InputStream in) throws IOException {
        StringBuffer result = new StringBuffer();
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) > 0;) {
                result.append(buffer, 0, n);
            }
        }
        return result;
    }
}
