/* Stand-in for the host web framework: query parameters of a URI string. */
package net.galbenia.ajax.internal.util;

public class URIUtil {

    /** The decoded value of the first parameter called name in the uri's query, else null. */
    public static String queryParam(String uri, String name) {
        int q = uri.indexOf('?');
        if (q < 0) {
            return null;
        }
        int end = uri.indexOf('#', q);
        String query = uri.substring(q + 1, end < 0 ? uri.length() : end);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = ServletUtil.decode(eq < 0 ? pair : pair.substring(0, eq));
            if (key.equals(name)) {
                return eq < 0 ? "" : ServletUtil.decode(pair.substring(eq + 1));
            }
        }
        return null;
    }
}
