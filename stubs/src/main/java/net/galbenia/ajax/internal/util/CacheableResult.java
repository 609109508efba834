/* Stand-in for the host web framework: a result with its cache window, or "not modified". */
package net.galbenia.ajax.internal.util;

import javax.servlet.http.HttpServletResponse;

public class CacheableResult<T> {
    final CacheWindow window;
    final T result;
    final boolean notModified;

    public CacheableResult(CacheWindow window, T result) {
        this(window, result, false);
    }

    CacheableResult(CacheWindow window, T result, boolean notModified) {
        this.window = window;
        this.result = result;
        this.notModified = notModified;
    }

    public T getResult() {
        return result;
    }

    public CacheWindow getCacheability() {
        return window;
    }

    public boolean notModified() {
        return notModified;
    }

    /** Sets Last-Modified and, for a not-modified result, the status 304. */
    public void applyTo(HttpServletResponse response) {
        if (window.lastModified > 0) {
            response.setDateHeader("Last-Modified", window.lastModified);
        }
        if (notModified) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        }
    }
}
