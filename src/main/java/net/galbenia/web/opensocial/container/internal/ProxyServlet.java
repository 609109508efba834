/*
 * Forwards a request to the URL given in the "url" query parameter and relays the answer back to
 * the caller. doGet builds a GET, or a POST carrying the incoming body when the incoming method is
 * POST; doPost simply delegates to it. Only headers named in PASSTHRU_REQUEST_HEADERS go out, and
 * every upstream response header except those in DISALLOWED_RESPONSE_HEADERS comes back.
 * HttpClient.send performs the exchange in the request's GadgetContext and hands the upstream
 * response to the anonymous handler.
 */
package net.galbenia.web.opensocial.container.internal;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;
import net.galbenia.web.opensocial.base.GadgetContext;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.core.runtime.Assert;

public class ProxyServlet extends LoggingHttpServlet {
	static final long serialVersionUID=1L;
	
	/**
	 * Checked against the lower-cased upstream header name, so entries must be lower case to
	 * match.
	 */
	static final Collection<String> DISALLOWED_RESPONSE_HEADERS=Arrays.asList(
			"set-cookie",
			"content-length",
			"content-encoding",
			"accept-ranges",
			"date",
			"pragma",
			
			"keep-alive",		//HTTP 1.1 hop-by-hop headers
			"connection",
			"proxy-connection",
			"proxy-authenticate",
			"proxy-authorization",
			"te",
			"transfer-encoding",
			"trailers",
			"upgrade",
			"www-authenticate"
	);
	/**
	 * Each value of a repeated header is added to the outgoing request separately.
	 */
	static final Collection<String> PASSTHRU_REQUEST_HEADERS=Arrays.asList(
			//Headers copied verbatim to proxied requests
			"Accepts-Charset", "Accept-Encoding", "Accept-Charset", "Accept",
			"If-Modified-Since", "If-None-Match",
			"Cache-Control",
			"Content-Type",
			"Content-Length"
	);

	@Override protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String url=ServletUtil.queryParam(req, "url");
		Assert.isNotNull(url, "URL parameter is missing");
		// A request carrying an "st" parameter is refused before any upstream call is made.
		if (ServletUtil.queryParam(req, "st") != null) {
			throw new ServletException("Illegal query parameter \"st\"");
		}
		
		final HttpUriRequest httpReq;
		// doPost also lands here, so the HTTP method is tested directly; the incoming input stream
		// becomes the POST entity's content.
		if ("POST".equals(req.getMethod())) {
			HttpPost post=new HttpPost(url);
			httpReq=post;
			BasicHttpEntity entity=new BasicHttpEntity();
			entity.setContent(req.getInputStream());
			post.setEntity(entity);
		} else {
			httpReq=new HttpGet(url);
		}
		for(String header:PASSTHRU_REQUEST_HEADERS) {
			for (Enumeration<String> e=req.getHeaders(header);e.hasMoreElements();) {
				httpReq.addHeader(header, e.nextElement());
			}
		}
		try {
			HttpClient.send(httpReq,
							GadgetContext.forRequest(req),
							new NullResponseHandler() {
									@Override public void handle(HttpResponse response) throws IOException {
										final int status=response.getStatusLine().getStatusCode();
										
										for(Header h:response.getAllHeaders()) {
											if (!DISALLOWED_RESPONSE_HEADERS.contains(h.getName().toLowerCase())) {
												resp.addHeader(h.getName(),h.getValue());
											}
										}
										
										// Headers are copied before this check, so a non-200
										// answer still passes its headers on, with the upstream
										// status but no body.
										if (status == 200) {
											//Only copy content through on successful response
											ServletUtil.pipeResponse(req, response, resp);
										} else {
											resp.setStatus(status);
										}
									}
							}
			);
		} catch (HttpClient.IllegalRequestException e) {
			// Requests that HttpClient rejects become 403; other protocol failures become 500.
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		}catch (HttpException e) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	@Override protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}
}
