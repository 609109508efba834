package net.galbenia.web.opensocial.base;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.URIUtil;
import net.galbenia.web.opensocial.container.internal.SecureTokenService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Per-request context under which gadgets operate, carrying the request and
 * the secure token found for it
 */

public class GadgetContext {

    public final HttpServletRequest request;

    public final SecureToken token;

    private static final Log log = LogFactory.getLog(GadgetContext.class.getName());

    GadgetContext(HttpServletRequest req) {
        // Look for the 'st' token in the query, then the Referer, then the POST parameters
        String st = ServletUtil.queryParam(req, "st");
        // Only the query lookup treats an empty 'st' as missing. A Referer or POST value is used
        // as found.
        if (st == null || "".equals(st)) {
            String referer = req.getHeader("Referer");
            if (referer != null)
                st = URIUtil.queryParam(referer, "st");
            
            // The POST parameter is consulted only when the Referer gave no 'st' at all.
            if (st == null)
            {
                log.debug("Open Social secure token not found in Referer... " + //$NON-NLS-1$
                        "falling back to 'st' POST parameter."); //$NON-NLS-1$
                st = req.getParameter("st");
                
                if (st == null) {
                    log.debug("Open Social secure token still not found. Dasboard viewlet " +
                    		"may not work."); //$NON-NLS-1$
                } else {
                    log.debug("Open Social secure token found."); //$NON-NLS-1$
                }
            }
        }
        // The literal "undefined" is treated like no token, so token stays null and no lookup is
        // made.
        if (!"undefined".equals(st) && st != null)//$NON-NLS-1$
            this.token = SecureTokenService.tokenForString(st);
        else
            this.token = null;
        this.request = req;
    }
    
    /**
     * Builds a new context for every call; nothing is cached per request.
     */
    public static GadgetContext forRequest(HttpServletRequest req)  {
        return new GadgetContext(req);
    }

}
