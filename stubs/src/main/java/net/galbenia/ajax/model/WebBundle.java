/*
 * Stand-in for the host web framework: a bundle of modules whose ids start with its id. Registered
 * bundles are served at /web/_module/<module id>: the modules it depends on first, each once, then it.
 */
package net.galbenia.ajax.model;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletService;
import net.galbenia.ajax.internal.util.ServletUtil;

public abstract class WebBundle {
    static final List<WebBundle> BUNDLES = new CopyOnWriteArrayList<WebBundle>();

    final String id;

    protected WebBundle(String id) {
        this.id = id;
    }

    public abstract Resource createModule(String mid);

    public void register() {
        if (BUNDLES.isEmpty()) {
            ServletService.registerServlet("/web/_module", new ModuleServlet());
        }
        BUNDLES.add(this);
    }

    static class ModuleServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String mid = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
            StringBuilder out = new StringBuilder();
            Resource.State state = new Resource.State();
            if (!write(mid, out, new RenderContext(), state)) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, mid);
                return;
            }
            resp.setContentType(JavaScriptResource.TYPE);
            if (state.lastModified > 0) {
                resp.setDateHeader("Last-Modified", state.lastModified);
            }
            Writer writer = ServletUtil.negotiateWriter(req, resp);
            writer.append(out);
            writer.close();
        }

        /** Writes the module after its dependencies, unless written before; false when no bundle has it. */
        boolean write(String mid, StringBuilder out, RenderContext context, Resource.State state) throws IOException {
            if (!context.written.add(mid)) {
                return true;
            }
            for (WebBundle bundle : BUNDLES) {
                if (mid.startsWith(bundle.id + ".")) {
                    Resource module = bundle.createModule(mid);
                    module.internalRefresh(context);
                    for (WebBundleDependency dependency : module.dependencies) {
                        write(dependency.moduleId, out, context, state);
                    }
                    module.getState(context, state);
                    module.write(out, context);
                    return true;
                }
            }
            return false;
        }
    }
}
