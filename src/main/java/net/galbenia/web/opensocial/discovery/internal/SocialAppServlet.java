/*
 * Serves the gadget spec XML of one SocialApplication. Each request checks the first gadget's
 * cached content against the request's cache conditions. It stops early on a not-modified answer.
 * Otherwise it fills the spec's OAuth and FrontsideURL template parameters and writes the XML.
 * Those two values are computed once and kept in static fields shared by every instance of this
 * servlet.
 */
package net.galbenia.web.opensocial.discovery.internal;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.CacheCondition;
import net.galbenia.ajax.internal.util.CacheableResult;
import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.service.internal.util.RootServices;
import net.galbenia.ajax.servlets.LoggingHttpServlet;
import net.galbenia.web.opensocial.discovery.GadgetEntry;
import net.galbenia.web.opensocial.discovery.SocialApplication;

/**
 * Servlet that serves a simple gadget spec for a specified application.
 */
public class SocialAppServlet extends LoggingHttpServlet {

    private static final long serialVersionUID = 1L;

    SocialApplication app;
    StringBuffer result;

    public SocialAppServlet(
                            SocialApplication app)
    {
        this.app = app;
    }

    static String oauthElement;
    static String serverURL;


    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // Only the first gadget is served, and an application with no gadgets fails here.
        GadgetEntry ge = app.getGadgets().get(0);

        CacheCondition c = CacheCondition.create(request);
        CacheableResult<StringBuffer> r = ge.getData().getResult(c);

        // Cache headers are applied before the not-modified check, so a 304-style answer still
        // carries them.
        r.applyTo(response);
        if (r.notModified()) {
            return;
        }
        MasterTemplate m = new MasterTemplate(r.getResult());

        ParameterizedTemplate t = m.newInstance();

            // Each parameter's builder is appended to in place, and parameters other than the two
            // known keys stay as the template gave them.
            for (String key : t.getParameters()) {
            StringBuilder val = t.getParameter(key);

            if ("OAuth".equals(key)) {
                val.append(oauthElement(request));
            }
            else if ("FrontsideURL".equals(key)) {
                val.append(serverBase(request));
            }
        }

        response.setContentType("text/xml");
        Writer w = ServletUtil.negotiateWriter(request, response);
        w.append(t.getResult());
        w.close();
    }

    static String oauthElement(HttpServletRequest request) {

        // Built from the first request that reaches here and then reused for all later requests,
        // whatever their origin.
        if (oauthElement == null) {

            RootServicesUtil rs = RootServices.remote(request);
            // The positional indices place the access-token, request-token and authorization URLs
            // in that order, matching the format arguments.
            String t = "<OAuth><Service>\n<Access url=\"%1$s\" method=\"GET\"/>\n<Request url=\"%2$s\" method=\"GET\"/>\n<Authorization url=\"%3$s\"/>\n</Service></OAuth>";
            oauthElement = String.format(t,  rs.getOauthAccessTokenUrl(), rs.getOauthRequestTokenUrl(), rs.getOauthUserAuthorizationUrl());
        }

        return oauthElement;
    }

    static String serverBase(HttpServletRequest request) {
        // The request parameter is not used, and the value is fixed from the bootstrap properties
        // on the first call.
        if (serverURL == null) {
            serverURL = BootstrapProperties.getFrontsideUrl();
        }
        return serverURL;
    }
}
