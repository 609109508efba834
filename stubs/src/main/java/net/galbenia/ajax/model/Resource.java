/* Stand-in for the host web framework: a module of a web bundle, with the modules it depends on. */
package net.galbenia.ajax.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class Resource {

    /** The combined state of resources: the time the newest of them changed. */
    public static class State {
        long lastModified;

        public void modified(long time) {
            lastModified = Math.max(lastModified, time);
        }
    }

    final String type, id;
    final List<WebBundleDependency> dependencies = new ArrayList<WebBundleDependency>();

    protected Resource(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public void addDependency(WebBundleDependency dependency) {
        dependencies.add(dependency);
    }

    public abstract void getState(RenderContext context, State state);

    /** Reloads what changed; true when something did. */
    public abstract boolean internalRefresh(RenderContext context);

    public abstract void write(Appendable out, RenderContext context) throws IOException;
}
