/*
 * Stand-in for the host team server: on start it creates each service declared to the point
 * net.galbenia.web.opensocial.stubs.services, activates it, and serves it at rest/<name>, its
 * simple name less "Service" with the first letter lowered; GET and POST go to perform_GET and
 * perform_POST. A service whose REST interface lacks @AllowAnonymousAccess needs a signed-in user.
 * Its users are those of ServletService's login service. It holds no OAuth token: its
 * authenticating client answers each call as a consumer without a token, with the approval URL.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.AllowAnonymousAccess;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.oauth.shared.IInternalAuthenticatingClientService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletService;
import net.galbenia.ajax.internal.util.TraceSupport;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class TeamServer implements BundleActivator {
    static final TraceSupport LOG = TraceSupport.create("net.galbenia.web.opensocial.stubs/TeamServer");
    static final String OAUTH_URL_HEADER = "X-jazz-web-oauth-url";
    static final Map<Class<?>, Object> SERVICES = new HashMap<Class<?>, Object>();

    static {
        SERVICES.put(IContributorService.class, (IContributorService) userId -> {
            if (ServletService.isUser(userId)) {
                return new IContributorHandle() { };
            }
            throw new TeamRepositoryException("No contributor " + userId);
        });
        // Ignores the contributor and runs the work as the caller, where the host runs it as that
        // contributor.
        SERVICES.put(IImpersonationService.class, (IImpersonationService) (contributor, runnable) -> {
            try {
                runnable.run();
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        });
        // Sends nothing and never calls the processor, where the host sends the signed request; it
        // only sets the approval URL header.
        SERVICES.put(IInternalAuthenticatingClientService.class, (IInternalAuthenticatingClientService) (request, processor, moduleId) ->
            TeamServiceContext.getCurrent().getHttpServletResponse().setHeader(OAUTH_URL_HEADER, request.getURI().resolve("/oauth-authorize").toString()));
    }

    public void start(BundleContext context) throws Exception {
        for (IConfigurationElement ce : Platform.getExtensionRegistry().getConfigurationElementsFor("net.galbenia.web.opensocial.stubs.services")) {
            TeamRawService service = (TeamRawService) ce.createExecutableExtension("implementation");
            Class<?> rest = Platform.getBundle(ce.getNamespaceIdentifier()).loadClass(ce.getAttribute("interface"));
            service.activate();
            String name = service.getClass().getSimpleName().replaceFirst("Service$", "");
            ServletService.registerServlet("/rest/" + Character.toLowerCase(name.charAt(0)) + name.substring(1),
                    new RestServlet(service, rest.isAnnotationPresent(AllowAnonymousAccess.class)));
        }
    }

    public void stop(BundleContext context) {
        LOG.trace("stopped");
    }

    static class RestServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;
        final TeamRawService service;
        final boolean anonymous;

        RestServlet(TeamRawService service, boolean anonymous) {
            this.service = service;
            this.anonymous = anonymous;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            if (!anonymous && !req.authenticate(resp)) {
                return; // the login service asked for a user
            }
            Method perform;
            try {
                perform = service.getClass().getMethod("perform_" + req.getMethod(), String.class, HttpServletRequest.class, HttpServletResponse.class);
            } catch (NoSuchMethodException e) {
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
            TeamServiceContext.setCurrent(new TeamServiceContext(resp));
            try {
                perform.invoke(service, req.getRequestURI(), req, resp);
            } catch (InvocationTargetException e) {
                throw new ServletException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new ServletException(e);
            } finally {
                TeamServiceContext.setCurrent(null);
            }
        }
    }
}
