/*
 * Stand-in for the host web framework's servlet registry: a Jetty server with one context at /ccm,
 * started on first use. Its settings (system properties): net.galbenia.ajax.port, and
 * net.galbenia.ajax.users ("name:password,...") for the login service that signs users in by BASIC.
 */
package net.galbenia.ajax.internal.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Servlet;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.util.security.Credential;

public class ServletService {
    static ServletContextHandler context;
    static final UserStore users = new UserStore();

    /** Serves the servlet at path and below it. */
    public static synchronized void registerServlet(String path, Servlet servlet) {
        ServletMapping mapping = new ServletMapping();
        mapping.setServletName(path);
        mapping.setPathSpecs(new String[] {path, path + "/*"});
        ServletHandler handler = context().getServletHandler();
        handler.addServlet(new ServletHolder(path, servlet));
        handler.addServletMapping(mapping);
    }

    public static synchronized void unregisterServlet(String path) {
        ServletHandler handler = context().getServletHandler();
        List<ServletMapping> mappings = new ArrayList<ServletMapping>();
        for (ServletMapping m : handler.getServletMappings()) {
            if (!m.getServletName().equals(path)) {
                mappings.add(m);
            }
        }
        List<ServletHolder> holders = new ArrayList<ServletHolder>();
        for (ServletHolder h : handler.getServlets()) {
            if (!h.getName().equals(path)) {
                holders.add(h);
            }
        }
        handler.setServletMappings(mappings.toArray(new ServletMapping[0]));
        handler.setServlets(holders.toArray(new ServletHolder[0]));
    }

    /** True when name is one of the users the login service signs in. */
    public static synchronized boolean isUser(String name) {
        context();
        return users.getUserIdentity(name) != null;
    }

    static ServletContextHandler context() {
        if (context == null) {
            for (String user : System.getProperty("net.galbenia.ajax.users", "").split(",")) {
                int colon = user.indexOf(':');
                if (colon > 0) {
                    users.addUser(user.substring(0, colon), Credential.getCredential(user.substring(colon + 1)), new String[] {"user"});
                }
            }
            HashLoginService login = new HashLoginService("ccm");
            login.setUserStore(users);
            ConstraintSecurityHandler security = new ConstraintSecurityHandler();
            security.setLoginService(login);
            security.setAuthenticator(new BasicAuthenticator());

            Server server = new Server(Integer.getInteger("net.galbenia.ajax.port", 9080));
            context = new ServletContextHandler(server, "/ccm");
            context.setSecurityHandler(security);
            try {
                server.start();
            } catch (Exception e) {
                throw new OperationException(e);
            }
        }
        return context;
    }
}
