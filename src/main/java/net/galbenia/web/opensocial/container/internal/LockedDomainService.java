package net.galbenia.web.opensocial.container.internal;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.web.opensocial.base.SecureToken;

/**
 * Class LockedDomainService supports the concept of Locked Domain, which is
 * intended to avoid the exposure to js injection.
 * <p>
 * Lock Domain mode determines first if LockedDomain is supported, via the System property
 * net.galbenia.web.opensocial.lockedDomain.  If present, the values 'on' or 'off' activate or deactivate the locked domains support, respectfully.
 * <p>  If not present or set to any other value, LockDomain support is not triggered.  Everything should function as if the LockDomain support is turned on, except that the 'domain' parameter
 * is not sent as part of the shindig 'refresh' routines.
 * <p>
 * If turned on, a renderDomain should be provided as part of the configuration.
 */
public class LockedDomainService {
	// define a trace source for lockedDomain the name of the service is used in the bundle.properties 
	static final TraceSupport LOG = TraceSupport.create("net.galbenia.web.opensocial/LockedDomainService");

	/*
	 * MODE determines if lockedDomain is supported.  It is set on first use, and is used to decide to send the 'domain' via shindig render json 
	 */
	enum MODE {UNSET, OFF, ON, IGNORE};
	/**
	 * Starts UNSET and is fixed by the first checkMode call, so later changes to the system
	 * property are not seen.
	 */
	static MODE mode = MODE.UNSET;

	// initialized on first use by reading the system property net.galbenia.web.opensocial.renderDomain
	static String renderDomain;
	
	/**
	 * domainFor creates the locked domain alias if necessary
	 * @param request
	 * @param token 
	 * @return string host rather be a domain, such as 1049832749.requesturl.holding.gadget
	 */
	public static String domainFor(HttpServletRequest request, SecureToken token) {
		// checkMode runs first so mode is never UNSET in the switch; an UNSET value would also
		// fall through to null.
		checkMode();
		switch (mode) {
			case ON: {
				return getAlias(request, token);				
			}
			case OFF: 
			case IGNORE: {
				break;
			}
		}
		// OFF and IGNORE both give null, so callers get no domain to send.
		return null;
	}
	
	/*
	 * checkMode sets state variable mode based on system parameter "net.galbenia.web.opensocial.lockedDomain", 
	 *          which can be the value on, off, or anything, the later two indicate that lockedDomain support is
	 *          inactive
	 */
	static void checkMode() {
		if (mode != MODE.UNSET) {
			return;
		}
		String value = System.getProperty("net.galbenia.web.opensocial.lockedDomain");
		// The match ignores case and surrounding spaces, so " On " means ON; an absent property is
		// treated like "ignore".
		if (value == null || value.toLowerCase().trim().equals("ignore")) {
			mode = MODE.IGNORE;
		} else if (value.toLowerCase().trim().equals("on")) {
			mode = MODE.ON;
		} else if (value.toLowerCase().trim().equals("off")) {
			mode = MODE.OFF;
			
		} else {
			mode = MODE.IGNORE;						
		}
	}

	/**
	 * isOnDomain
	 * @return boolean is true if the request arrived on the host of the given locked domain
	 */
	static boolean isOnDomain(HttpServletRequest request, String domain) {
		// The domain must parse as a URI; if it has no host part, getHost is null and the result
		// is false.
		return request.getServerName().equals(URI.create(domain).getHost());
	}

	/**
	 * isSupported
	 * @return boolean is true in LockedDomain is supported
	 */
	public static boolean isSupported() {
		checkMode();
		// Only OFF reports unsupported; IGNORE counts as supported.
		if (mode == MODE.ON || mode == MODE.IGNORE) {
			return true;
		}
		return false;
	}

	/**
	 * getAlias
	 * @param request HttpServletRequest
	 * @param token SecureToken
	 * @return  String scheme://<li>moduleID hash</li>.<li>render domain</li>:port
	 */
	static String getAlias(HttpServletRequest request, SecureToken token) {
		// Read once and kept; after the fallback below, it holds the host of the first request and
		// is reused for every later request.
		if (renderDomain == null) {
			renderDomain = System.getProperty("net.galbenia.web.opensocial.renderDomain");
		}
		if (renderDomain == null) {
			LOG.warn("Locked Domain is turned on, but a second domain was not provided for the Rendering Gadgets.  Using the server's primary domain, this is a security hole.");
			renderDomain = URI.create(request.getRequestURL().toString()).getHost();
		}
		String result = null;
		/*
		 * The domain prefix has to be a valid host name, so we sadly have to
		 * drop the JIT ID here
		 */
		 String requestUrl = request.getRequestURL().toString();	// scheme://server:port/context
		 
		 // The prefix is only digits, so it is a valid host label; a moduleId hash of -42 gives
		 // "42".
		 String domainPrefix = ""+Math.abs(token.getModuleId().hashCode());
		try {
			URL url = new URL(requestUrl);
			String protocol = url.getProtocol();
			String host = renderDomain;
			// getPort is -1 when the request URL has no explicit port, and the rebuilt URL then
			// has no port.
			int port = url.getPort();
			url = new URL(protocol, domainPrefix + "." + host, port, "");
			result = url.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Null when the request URL cannot be parsed.
		return result;
	}	
}
