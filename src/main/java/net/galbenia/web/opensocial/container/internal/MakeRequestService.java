/*
 * Proxies a gadget's HTTP request to the URL in the "url" parameter and returns the reply wrapped
 * in JSON. perform_GET (and perform_POST, which delegates to it) builds a GET or POST from the
 * request parameters and checks it against the gadget context. It then either sends it directly,
 * optionally carrying filtered cookies for "sso", or, for "authz=oauth", sends it through the
 * authenticating client while impersonating the viewer inside an admin transaction. Both paths
 * fill one shared json map through a NullResponseHandler, while refusals record an
 * "oauthErrorText" entry instead. The oauth path relies on the three services fetched in activate.
 */
package net.galbenia.web.opensocial.container.internal;

import com.ibm.sistdase.json.JSONSerializer;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.repository.common.AllowAnonymousAccess;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.oauth.shared.IInternalAuthenticatingClientService;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.service.sso.CookieFilter;
import net.galbenia.web.opensocial.base.GadgetContext;
import net.galbenia.web.opensocial.base.SecureToken;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.Assert;

public class MakeRequestService extends TeamRawService {

	/**
	 * An interface to bypass the prohibition on anonymous access to REST
	 * services.
	 */
	@AllowAnonymousAccess
	public static interface Bogus extends ITeamRestService { }

	/**
	 * Trace source named after this service.
	 */
	static final TraceSupport LOG = TraceSupport.create("net.galbenia.web.opensocial/MakeRequestService");

	/**
	 * Written in activate and read on request threads; volatile makes those writes visible to the
	 * threads that later read them.
	 */
	volatile IInternalAuthenticatingClientService authClient;

	volatile IImpersonationService impersonation;

	volatile IContributorService contributorService;

	protected void activate() {
		authClient = getService(IInternalAuthenticatingClientService.class);
		impersonation = getService(IImpersonationService.class);
		contributorService = getService(IContributorService.class);
	}

	/**
	 * GET /ccm/rest/makeRequest
	 * @throws IOException
	 */
	public void perform_GET(String uri, final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		final String url = req.getParameter("url");
		// A missing "url" fails here, before any outgoing request is built or any JSON is written.
		Assert.isNotNull(url, "URL parameter is missing");
		String httpMethod = req.getParameter("httpMethod");
		final HttpUriRequest request;
		// Only the exact string "POST" selects a POST with the postData body; any other value, or
		// none, gives a GET of the same URL.
		if (httpMethod != null && httpMethod.equals("POST")) {
			request = newHttpPost(url, req);
		} else {
			request = new HttpGet(url);
		}
		// Caller-supplied headers are added before the security check and before any cookie header
		// the sso branch adds.
		setOutgoingHeaders(req, request);

		final Map<String, Object> json = new HashMap<String, Object>();
		final GadgetContext context = GadgetContext.forRequest(req);

		// Every break respond skips sending and falls through to the JSON writing below, so a
		// refusal still returns a normal response that carries only "oauthErrorText".
		respond: {
		if (!HttpClient.allow(request, context)) {
			json.put("oauthErrorText", "Not allowed due to security");
			break respond;
		}

		// The viewer id is used only by the oauth branch to find the contributor to impersonate.
		final String userId = context.token != null ? context.token.getViewer() : null;

		// Shared by both send paths: it records the body (an empty string when there is no
		// entity), only the set-cookie and location headers, and the status code as "rc".
		final NullResponseHandler nullHandler = new NullResponseHandler() {

			@Override
			protected void handle(HttpResponse response) throws IOException {
				String entityString = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
				json.put("body", entityString);
				json.put("headers", jsonHeaders(response, "set-cookie", "location"));
				int code = response.getStatusLine().getStatusCode();
				json.put("rc", code);
			}
		};

		// This check comes after the allow check, so a request that is not allowed reports the
		// security text even when it also has no token.
		if (context.token == null) {
			json.put("oauthErrorText", "No SecureToken");
			break respond;
		}

		try {
			// The friend is looked up by the outgoing request's URI; with no friends config or no
			// match, no request is sent.
			if ("oauth".equals(req.getParameter("authz"))) {
				// oauth request, do a tricky proxy operation
				final IFriend friend = FriendsConfig.getFriendsConfig() == null ? null : FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(request.getRequestLine().getUri());
				if (friend == null) {
					json.put("oauthErrorText", "No friend info available for the requested service URL.");
					break respond;
				}
				// Null when the token's friend is this same friend, so a loopback request is sent
				// with no module id.
				final String moduleId = moduleId(context.token, friend);
				ITransactionRunnable adminRunnable;
				// Runs as the viewer: the current context's servlet response is replaced by a
				// wrapper, so the auth client cannot set a status or flush the real response. Of
				// the headers it sets, only the approval URL reaches the json, as
				// "oauthApprovalUrl".
				final IImpersonationService.ImpersonationRunnable impersonate = new IImpersonationService.ImpersonationRunnable() {

					public void run() throws Exception {
						HttpServletResponse original = TeamServiceContext.getCurrent().getHttpServletResponse();
						TeamServiceContext.getCurrent().setHttpServletResponse(new HttpServletResponseWrapper(original) {

							// suppress setStatus
							@Override
							public void setStatus(int sc) {}

							// Any setHeader call with another name is dropped.
							public void setHeader(String name, String value) {
								if ("X-jazz-web-oauth-url".equals(name)) {
									json.put("oauthApprovalUrl", value);
								}
							}

							public void flushBuffer() throws IOException {};
						});
						authClient.sendInContext(request, nullHandler, moduleId);
					}
				};
				try {
					// Nesting order: the admin transaction runs the impersonation as this
					// contributor, and the impersonation runs the send.
					final IContributorHandle contributor = contributorService.fetchContributorByUserId(userId);
					adminRunnable = new ITransactionRunnable() {

						public Object run() throws TeamRepositoryException {
							try {
								impersonation.runAs(contributor, impersonate);
							} catch (ExecutionException e) {
								e.printStackTrace();
							}
							return null;
						}
					};
					TeamServiceContext.runAsAdmin(adminRunnable);
				} catch (TeamRepositoryException e) {
					e.printStackTrace();
				}

			} else {
				if ("sso".equals(req.getParameter("authz"))) {
					// enable SSO
					String filteredCookies = CookieFilter.getInstance().filterGadget(url, req.getHeader("Cookie"));
					// The filter gets the target URL and the browser's whole Cookie header; a
					// Cookie header is added only when it returns something.
					if (filteredCookies != null) {
						request.addHeader("Cookie", filteredCookies);
					}
				}
				try {
					// A request refused here gets a 403 with no JSON body; an HttpException from
					// either path gets a 500 instead.
					HttpClient.send(request, context, nullHandler);
				} catch (HttpClient.IllegalRequestException e) {
					// not allowed
					resp.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			}
		} catch (HttpException e) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		}
		// the result is keyed by the URI of the outgoing request
		Map<String, ?> forJson = Collections.singletonMap(request.getRequestLine().getUri(), json);
		// The writer is closed in the finally block even if serialization fails.
		Writer writer = ServletUtil.negotiateWriter(req, resp);
		try {
			// non-JSON prefix that keeps the response from being evaluated as script
			writer.write("throw 1; < don't be evil' >");
			JSONSerializer.serialize(writer, forJson);
		} finally {
			writer.close();
		}
	}

	String moduleId(SecureToken token, IFriend friend) {
		if (friend.getId().equals(token.getFriendId())) {
			// this is a loopback request addressed to the friend instance
			// itself
			return null;
		} else {
			return token.getModuleId();
		}
	}

	/**
	 * POST /ccm/rest/makeRequest
	 * @throws IOException
	 */
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// getParameter also reads form-encoded POST bodies, so the same parameters work for either
		// method.
		perform_GET(uri, request, response);
	}

	/**
	 * postData is required for a POST; the body is encoded with the incoming request's character
	 * encoding, and an unsupported encoding surfaces as a RuntimeException.
	 */
	private HttpPost newHttpPost(String url, HttpServletRequest req) {
		HttpPost result = new HttpPost(url);
		String postData = req.getParameter("postData");
		Assert.isNotNull(postData, "URL parameter is missing");
		try {
			result.setEntity(new StringEntity(postData, req.getCharacterEncoding()));
		} catch (UnsupportedCharsetException | java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * The "headers" parameter is a list of key=value pairs joined by '&', and each key and value
	 * is decoded separately; a null or empty parameter adds no headers.
	 */
	void setOutgoingHeaders(HttpServletRequest req, HttpRequest request) {
		String headers = req.getParameter("headers");
		if (headers != null && headers.length() > 0) {
			String[] split = headers.split("&");
			for (String kv : split) {
				// The split is at the first '=', so "a=1&b=2=3" gives a with "1" and b with "2=3";
				// a pair with no '=' rejects the whole parameter.
				int indexOf = kv.indexOf("=");
				if (indexOf == -1) {
					throw new IllegalArgumentException("headers parameter is bad");
				}
				String k = ServletUtil.decode(kv.substring(0, indexOf));
				String v = ServletUtil.decode(kv.substring(indexOf + 1));
				request.addHeader(k, v);
			}
		}

		// A POST gets a form-encoded Content-Type only when the caller supplied none.
		if (request instanceof HttpPost && !request.containsHeader("Content-Type")) {
			request.addHeader("Content-Type", "application/x-www-form-urlencoded");
		}
	}

	// copies only the named response headers
	static Map<String, List<String>> jsonHeaders(HttpResponse response, String... headers) {
		// Each requested name that is present maps to all of its values in response order; names
		// that are absent are left out rather than mapped to an empty list.
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		for (String header : headers) {
			if (response.containsHeader(header)) {
				ArrayList<String> values = new ArrayList<String>();
				for (Header h : response.getHeaders(header)) {
					values.add(h.getValue());
				}
				result.put(header, values);
			}
		}
		return result;
	}

}
