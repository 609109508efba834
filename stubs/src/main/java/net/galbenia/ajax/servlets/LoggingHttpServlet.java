/* Stand-in for the host web framework: an HttpServlet that logs what its service throws. */
package net.galbenia.ajax.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.TraceSupport;

public class LoggingHttpServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    static final TraceSupport LOG = TraceSupport.create("net.galbenia.ajax/servlets");

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            super.service(request, response);
        } catch (ServletException | IOException | RuntimeException e) {
            LOG.error(e);
            throw e;
        }
    }
}
