/*
 * Sends outbound HTTP requests through one shared client and decides whether a request made for a
 * gadget context may go out. The static client is built once, with its cookie interceptors
 * removed. The context-aware send first asks allow and throws IllegalRequestException on refusal,
 * then falls through to the plain send, which HttpGetOperation also uses directly. allow checks,
 * in order, the token, the locked domain, the whitelist, the friends configuration and finally
 * development mode.
 */
package net.galbenia.web.opensocial.container.internal;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import java.io.IOException;

import net.galbenia.ajax.internal.AjaxFramework;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.service.internal.AjaxServices;
import net.galbenia.web.opensocial.base.GadgetContext;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;

@SuppressWarnings("restriction")
public class HttpClient {

	static public class IllegalRequestException extends Exception {
		static final long serialVersionUID = 1L;
	}
	
	static final TraceSupport LOG = TraceSupport.create("net.galbenia.web.opensocial/HttpClient");	
	static final JazzHttpClient client;
	
	static {
		JazzHttpClient c = new JazzHttpClient();
		// we don't use the same cookies as Jazz.
		c.removeRequestInterceptorByClass(RequestAddCookies.class);
		c.removeResponseInterceptorByClass(ResponseProcessCookies.class);
		client = c;
	}
	public static <T> T send(HttpUriRequest request, ResponseHandler<T> handler) throws HttpException, IOException {
		return client.execute(request, handler);
	}
	
	/**
	 * Sends the request only if it is allowed for the given gadget context.
	 * @param context
	 * @return the handler's result
	 */
	public static <T> T send(HttpUriRequest request, GadgetContext context, ResponseHandler<T> handler) throws HttpException, IOException, IllegalRequestException {
		if(!allow(request, context)) {
			throw new IllegalRequestException();
		}
		return send(request, handler);
	}
	/**
	 * Decides whether a request is allowed for the given gadget context.
	 * @param request
	 * @param context
	 */
public static boolean allow(HttpRequest request, GadgetContext context) {
		
		// Without a token the request is refused before any other check runs.
		if(context.token == null) {
			return false;
		}
		
		// When domainFor returns null, the locked-domain check is skipped. Otherwise the incoming
		// request must already be on that domain.
		String domain = LockedDomainService.domainFor(context.request, context.token); 
		
		String uri = request.getRequestLine().getUri();
		LOG.trace("Checking if request to ", uri, " is allowed for gadget context: ", context.toString(), " on locked domain: ", domain);
		if(domain != null) {
		
			
			String host = context.request.getServerName();
			LOG.trace("Request received on host: ", host);
			if(!LockedDomainService.isOnDomain(context.request, domain)) {
				return false;
			}
		}
		
		IFriend friend = null;
		LOG.trace("Checking whitelist");
		// A whitelisted target URI is accepted at once, so the friends configuration and
		// development mode are never consulted.
		if(AjaxServices.isWhitelisted(uri)){
			return true;
		}
		LOG.trace("Checking for friends config match");
		// The friends configuration may be absent. Then friend stays null and only development
		// mode can still allow the request.
		if(FriendsConfig.getFriendsConfig() != null) {
			friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(uri);
		}
		if(friend != null) {
			return true;
		} else {
			// An unknown target passes only when AjaxFramework.DEV_MODE is set, and a warning is
			// logged each time.
			if(AjaxFramework.DEV_MODE) {
				LOG.warn("Allowing request to unknown host by an unsecured gadget only at development-time");
				return true;
			} else {
				LOG.trace("Request to URI ", uri, " was not allowed");
				return false;
			}
		}
		
	}
}
