/*
 * Serves the combined gadget-side JavaScript for a colon-separated list of feature names in the
 * request path, with dependencies ahead of the features that need them. After the scripts comes a
 * single gadgets.config.init call built from each feature's config text. Output is compressed with
 * ShrinkSafe unless debug=true is passed; in that case it is written straight to the response.
 */
package net.galbenia.web.opensocial.container.internal;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.Util;
import net.galbenia.ajax.servlets.LoggingHttpServlet;

import org.dojotoolkit.shrinksafe.Compressor;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;

public class FeatureJavascriptServlet extends LoggingHttpServlet {

    private static final long serialVersionUID = 1L;

    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        // Path info such as /core:rpc becomes [core, rpc] once the leading slash is dropped;
        // substring requires a non-null path.
        String info = request.getPathInfo();
        boolean debug = "true".equals(request.getParameter("debug")); //$NON-NLS-1$ //$NON-NLS-2$
        boolean compress = !debug;

        info = info.substring(1);
        String[] features = info.split(":"); //$NON-NLS-1$

        response.setContentType("text/javascript"); //$NON-NLS-1$
        Writer writer = ServletUtil.negotiateWriter(request, response);
        Appendable output = writer;
        // Compression needs the whole script, so output is buffered; in debug mode appends go
        // directly to the response writer.
        if (compress)
            output = new StringBuilder();
        List<String> list = new ArrayList<String>();
        for (Feature feature : Feature.featuresWithDependencies(features)) {
            for (JavaScript script : feature.getGadgetScripts()) {
                output.append(script.getSource());
                output.append("\n\n"); //$NON-NLS-1$
            }
            // Config fragments are collected rather than written per feature, so all of them land
            // in one init call in dependency order. Each %contextPath% is replaced with the
            // application's context path.
            if (feature.getConfig() != null)
                list.add(feature
                        .getConfig().replace("%contextPath%", request.getContextPath())); //$NON-NLS-1$

        }
        output.append("\ngadgets.config.init({\n");//$NON-NLS-1$
        // Fragments are joined with commas inside braces, so each must be a member of the object
        // literal, for example name: {...}.
        Util.join(output, ",\n", list); //$NON-NLS-1$
        output.append("\n});\n");//$NON-NLS-1$
        if (compress) {
            try {
                Context ctx = Context.enter();
                // Sets up a Rhino context in interpreted mode (-1) for ShrinkSafe to parse the
                // script. Context.exit in finally balances this enter on every path.
                ctx.setOptimizationLevel(-1);
                String compressedScript = Compressor.compressScript(output
                        .toString(), 0, 1, null);
                writer.append(compressedScript);
            } catch (EvaluatorException ex) {
                // When the script fails to parse, the uncompressed buffer is sent instead, so the
                // client still gets the full script.
                ex.printStackTrace();
                writer.append(output.toString());
            } finally {
                Context.exit();
            }

        }
        // Closes the negotiated writer in both modes, which ends the response.
        writer.close();
    }

}
