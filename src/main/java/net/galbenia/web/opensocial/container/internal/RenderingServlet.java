/*
 * Servlet that renders a gadget on GET by running a new RenderOperation built from the request and
 * response.
 */
package net.galbenia.web.opensocial.container.internal;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.servlets.LoggingHttpServlet;

public class RenderingServlet extends LoggingHttpServlet {
	private static final long serialVersionUID=1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		new RenderOperation(req,resp).run();
	}

}
