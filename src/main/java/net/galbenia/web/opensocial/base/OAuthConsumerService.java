/*
 * Provides a replaceable OAuth consumer behind a ServiceProvider that setInstance stores.
 * instance() asks that provider on every call, so calling it before any provider is set throws a
 * NullPointerException. send reports its outcome through the three OAuthResponseHandler callbacks:
 * a response, an approval step or an error.
 */
package net.galbenia.web.opensocial.base;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public abstract class OAuthConsumerService {
  static volatile ServiceProvider<OAuthConsumerService> instance;
  
  public interface OAuthResponseHandler {
    void handleResponse(HttpResponse response) throws IOException;
    void handleAuth(OAuthResponse authResp);
    void handleError(OAuthResponse oauthResp);
  }

  public static OAuthConsumerService instance() {
    return instance.get();
  }
  
  public static void setInstance(ServiceProvider<OAuthConsumerService> instance) {
    OAuthConsumerService.instance = instance;
  }

  public abstract void send(HttpRequest method, GadgetContext context, OAuthResponseHandler handler) throws HttpException, IOException;

  public abstract void handleCallback(HttpServletRequest req);
}
