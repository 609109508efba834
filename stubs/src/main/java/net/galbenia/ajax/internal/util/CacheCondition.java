/* Stand-in for the host web framework: the validators of a conditional request. */
package net.galbenia.ajax.internal.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpRequest;
import org.apache.http.impl.cookie.DateUtils;

public class CacheCondition {
    /** No condition: the full result is wanted. */
    public static final CacheCondition NONE = new CacheCondition(-1, null);

    /** If-Modified-Since in milliseconds, or -1. */
    final long ifModifiedSince;
    final String ifNoneMatch;

    CacheCondition(long ifModifiedSince, String ifNoneMatch) {
        this.ifModifiedSince = ifModifiedSince;
        this.ifNoneMatch = ifNoneMatch;
    }

    public static CacheCondition create(HttpServletRequest request) {
        return new CacheCondition(request.getDateHeader("If-Modified-Since"), request.getHeader("If-None-Match"));
    }

    /** True when a result last modified at lastModified (with that etag) is not newer than the condition. */
    public boolean matches(long lastModified, String etag) {
        if (ifNoneMatch != null) {
            return ifNoneMatch.equals(etag);
        }
        return ifModifiedSince >= 0 && lastModified > 0 && lastModified / 1000 <= ifModifiedSince / 1000;
    }

    /** Puts the condition onto an outgoing request. */
    public void applyTo(HttpRequest request) {
        if (ifModifiedSince >= 0) {
            request.setHeader("If-Modified-Since", DateUtils.formatDate(new java.util.Date(ifModifiedSince)));
        }
        if (ifNoneMatch != null) {
            request.setHeader("If-None-Match", ifNoneMatch);
        }
    }
}
