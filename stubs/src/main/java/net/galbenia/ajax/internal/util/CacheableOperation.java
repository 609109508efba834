/* Stand-in for the host web framework: an operation whose result is kept while it is fresh. */
package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public abstract class CacheableOperation<T> {
    /** Results per equal operation. */
    static final Map<CacheableOperation<?>, CacheableResult<?>> RESULTS = new HashMap<CacheableOperation<?>, CacheableResult<?>>();

    public abstract CacheableResult<T> getResult(CacheCondition condition) throws IOException;

    /** The result, reused from an equal operation while its window is fresh. */
    @SuppressWarnings("unchecked")
    public T execute() {
        CacheableResult<T> result;
        synchronized (RESULTS) {
            result = (CacheableResult<T>) RESULTS.get(this);
        }
        if (result == null || !result.getCacheability().isFresh()) {
            try {
                result = getResult(CacheCondition.NONE);
            } catch (IOException e) {
                throw wrap(e);
            }
            synchronized (RESULTS) {
                RESULTS.put(this, result);
            }
        }
        return result.getResult();
    }

    public OperationException wrap(Exception e) {
        return new OperationException(e);
    }

    /** Reads a URL with its last-modified time; a matching condition gets a not-modified result. */
    public static CacheableOperation<StringBuffer> fetchResource(final URL url) {
        return new CacheableOperation<StringBuffer>() {
            @Override
            public CacheableResult<StringBuffer> getResult(CacheCondition condition) throws IOException {
                URLConnection connection = url.openConnection();
                CacheWindow window = new CacheWindow(System.currentTimeMillis(), connection.getLastModified(), 0);
                InputStream in = connection.getInputStream();
                if (condition.matches(window.lastModified, null)) {
                    in.close();
                    return new CacheableResult<StringBuffer>(window, null, true);
                }
                return new CacheableResult<StringBuffer>(window, Util.stringBuffer(in));
            }
        };
    }
}
