/* Stand-in for the host web framework: how long a result stays fresh. */
package net.galbenia.ajax.internal.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class CacheWindow {
    static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    /** When the result was made, when it last changed (0 when unknown), in milliseconds. */
    final long date, lastModified;
    /** Seconds it stays fresh after date. */
    final long maxAge;

    public CacheWindow(long date, long lastModified, long maxAge) {
        this.date = date;
        this.lastModified = lastModified;
        this.maxAge = maxAge;
    }

    /** From the response's Date, Last-Modified, Cache-Control max-age or Expires; else freshFor seconds. */
    public static CacheWindow forResponse(HttpResponse response, int freshFor) {
        long date = dateHeader(response, "Date", System.currentTimeMillis());
        long maxAge = freshFor;
        Header cacheControl = response.getFirstHeader("Cache-Control");
        Matcher m = MAX_AGE.matcher(cacheControl == null ? "" : cacheControl.getValue());
        if (m.find()) {
            maxAge = Long.parseLong(m.group(1));
        } else if (response.containsHeader("Expires")) {
            maxAge = Math.max(0, (dateHeader(response, "Expires", date) - date) / 1000);
        }
        return new CacheWindow(date, dateHeader(response, "Last-Modified", 0), maxAge);
    }

    static long dateHeader(HttpResponse response, String name, long dflt) {
        Header h = response.getFirstHeader(name);
        try {
            return h == null ? dflt : DateUtils.parseDate(h.getValue()).getTime();
        } catch (DateParseException e) {
            return dflt;
        }
    }

    public boolean isFresh() {
        return System.currentTimeMillis() < date + maxAge * 1000;
    }
}
