/*
 * Keeps one process-wide HTTP client in a volatile static field, which setInstance writes and
 * instance() reads; it is null until set. Subclasses send a request and give the response to a
 * handler. The overload that takes a GadgetContext may refuse the request with
 * IllegalRequestException.
 */
package net.galbenia.web.opensocial.base;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.client.ResponseHandler;

public abstract class HttpClient {
  static volatile HttpClient instance;
  public static HttpClient instance() {
    return instance;
  }
  
  public static void setInstance(HttpClient instance) {
    HttpClient.instance = instance;
  }
  
  public static class IllegalRequestException extends Exception {
    static final long serialVersionUID = 1L;
  }
  
  public abstract <T> T send(HttpRequest request, ResponseHandler<T> handler) throws HttpException, IOException;
  public abstract <T> T send(HttpRequest request, GadgetContext context, ResponseHandler<T> handler) throws HttpException, IOException, IllegalRequestException;
}
