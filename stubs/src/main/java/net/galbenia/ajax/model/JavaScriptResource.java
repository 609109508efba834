/* Stand-in for the host web framework: a script read from a URL, read again when it changes. */
package net.galbenia.ajax.model;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import net.galbenia.ajax.internal.util.OperationException;
import net.galbenia.ajax.internal.util.Util;

public class JavaScriptResource extends Resource {
    public static final String TYPE = "text/javascript"; //$NON-NLS-1$

    final URL url;
    volatile String text;
    volatile long lastModified = -1;

    public JavaScriptResource(URL url, String id) {
        super(TYPE, id);
        this.url = url;
    }

    @Override
    public void getState(RenderContext context, State state) {
        state.modified(lastModified);
    }

    @Override
    public boolean internalRefresh(RenderContext context) {
        try {
            URLConnection connection = url.openConnection();
            long modified = connection.getLastModified();
            if (text != null && modified == lastModified) {
                return false;
            }
            text = Util.stringBuffer(connection.getInputStream()).toString();
            lastModified = modified;
            return true;
        } catch (IOException e) {
            throw new OperationException(e);
        }
    }

    @Override
    public void write(Appendable out, RenderContext context) throws IOException {
        out.append(text).append('\n');
    }
}
