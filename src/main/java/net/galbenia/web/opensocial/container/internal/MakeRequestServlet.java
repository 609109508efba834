/*
 * Runs a gadget's makeRequest call. It builds an outgoing GET or POST from the url, httpMethod,
 * postData and headers parameters. It sends that request through the shared HttpClient, or through
 * the OAuth consumer service when authz is "oauth". Both paths fill one JSON map through
 * callbacks: the response handler stores the body, selected headers and status code, and the OAuth
 * callbacks add error text or an approval URL. The map is written under the outgoing request's
 * URI, after a prefix that keeps the output from being parsed as plain JSON.
 */
package net.galbenia.web.opensocial.container.internal;

import com.ibm.sistdase.json.JSONSerializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;
import net.galbenia.web.opensocial.base.GadgetContext;
import net.galbenia.web.opensocial.base.HttpClient;
import net.galbenia.web.opensocial.base.OAuthConsumerService;
import net.galbenia.web.opensocial.base.OAuthResponse;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.Assert;

/**
 * The bridge servlet that performs makeRequest calls on behalf of gadgets,
 * either directly or through the OAuth consumer service.
 */
public class MakeRequestServlet extends LoggingHttpServlet {
  private static final long serialVersionUID = 1L;
  
  @SuppressWarnings("unchecked")
  @Override
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
  throws ServletException, IOException {
    String urlParam = req.getParameter("url");
    // Assert.isNotNull throws an unchecked exception, so a request without url fails before
    // anything is sent.
    Assert.isNotNull(urlParam, "URL parameter is missing");
    
    HttpRequest httpRequest;
    String methodParam = req.getParameter("httpMethod");
    // Only the exact, case-sensitive value "POST" selects a POST; a missing value, "post" or any
    // other value sends a GET.
    if (methodParam != null && methodParam.equals("POST")) {
      httpRequest = newHttpPost(urlParam, req);
    } else {
      httpRequest = new HttpGet(urlParam);
    }
    setOutgoingHeaders(req, httpRequest);
    
    Map<String, Object> json = new HashMap<String, Object>();
    final GadgetContext context = GadgetContext.forRequest(req);
    NullResponseHandler handler = new NullResponseHandler() {
      @Override
      public void handle(HttpResponse response) throws IOException {
        // An entity-less response is reported as an empty body rather than left out.
        json.put("body", response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()));
        // Only set-cookie and location are passed back to the gadget; all other response headers
        // are dropped.
        json.put("headers", jsonHeaders(response, "set-cookie", "location"));
        json.put("rc", response.getStatusLine().getStatusCode());
      }
    };
    
    try {
      // Any authz value other than "oauth", including none, uses the plain client path.
      if (!"oauth".equals(req.getParameter("authz"))) {
        try {
          HttpClient.instance().send(httpRequest, context, handler);
        } catch (HttpClient.IllegalRequestException e) {
          // A refused request gets a 403 and no JSON body.
          resp.sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }
      } else if (context.token == null) {
        // Without a token no request goes out, and the JSON carries only this error text.
        json.put("oauthErrorText", "No SecureToken");
      } else {
        OAuthConsumerService.instance().send(httpRequest, context, new OAuthConsumerService.OAuthResponseHandler() {
          @Override
          public void handleError(OAuthResponse oauth) {
            json.put("oauthErrorText", oauth.message);
            json.put("oauthError", true);
          }
  
          @Override
          public void handleAuth(OAuthResponse oauth) {
            json.put("oauthApprovalUrl", oauth.authUrl);
          }
  
          @Override
          public void handleResponse(HttpResponse response) throws IOException {
            // Passes the OAuth-fetched response to the same handler as the plain path, so both
            // produce the same body, headers and rc fields.
            handler.handleResponse(response);
          }
        });
      }
    } catch (HttpException e) {
      // Only HttpException becomes a 500; an IOException from either send path propagates out of
      // doGet.
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    
    Map<String, Map<String,Object>> root = Collections.singletonMap(httpRequest.getRequestLine().getUri(), json);
    Writer writer = ServletUtil.negotiateWriter(req, resp);
    try {
      // Unparseable prefix so the response cannot be used directly as a script.
      writer.write("throw 1; < don't be evil' >");
      JSONSerializer.serialize(writer, root);
    } finally {
      writer.close();
    }
  }
  
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // The incoming verb does not matter: the outgoing method comes only from the httpMethod
    // parameter.
    doGet(req, resp);
  }

  private HttpPost newHttpPost(String urlParam, final HttpServletRequest req) {
    HttpPost result = new HttpPost(urlParam);
    String data = req.getParameter("postData");
    Assert.isNotNull(data, "URL parameter is missing");
    try {
      // The body is encoded with the incoming request's character encoding.
      result.setEntity(new StringEntity(data, req.getCharacterEncoding()));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    return result;
  }

  /**
   * The headers parameter has the form name=value&name=value. Each pair is split at its first '=',
   * so "a=b=c" gives the name "a" and the value "b=c", and each part is then run through
   * ServletUtil.decode. A pair with no '=' throws IllegalArgumentException.
   */
  void setOutgoingHeaders(final HttpServletRequest req, HttpRequest request) {
    String headersParam = req.getParameter("headers");
    if (headersParam != null && headersParam.length() > 0) {
      String[] headers = headersParam.split("&");
      for (String header : headers) {
        int eq = header.indexOf("=");
        if (eq == -1) throw new IllegalArgumentException("headers parameter is bad");
        String name = ServletUtil.decode(header.substring(0, eq));
        String value = ServletUtil.decode(header.substring(eq + 1));
        request.addHeader(name, value);
      }
    }
    
    // A POST gets a form-encoded Content-Type only when the caller's headers did not set one.
    if (request instanceof HttpPost && !request.containsHeader("Content-Type")) {
      request.addHeader("Content-Type", "application/x-www-form-urlencoded");
    }
  }
  
  /**
   * Maps each requested header name to all of its values, in response order. Names the response
   * lacks are left out rather than given an empty list.
   */
  static Map<String, List<String>> jsonHeaders(HttpResponse response, String... headerNames) {
    Map<String, List<String>> result = new HashMap<String, List<String>>();
    for (String name : headerNames) {
      if (response.containsHeader(name)) {
        ArrayList<String> values = new ArrayList<String>();
        for (Header header : response.getHeaders(name))
          values.add(header.getValue());
        result.put(name, values);
      }
    }
    return result;
  }
}
