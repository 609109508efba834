/*
 * Runs a cacheable HTTP GET. getResult builds the request with Accept, Accept-Charset and
 * Accept-Encoding headers, lets the CacheCondition act on it, sends it through HttpClient.send and
 * wraps the response in a CacheableResult. Only status 200 reaches the subclass's processResponse.
 * Any other status yields a null result that still carries the response's cache window. equals and
 * hashCode depend on the concrete class, url and accept, so two instances of one subclass with the
 * same URL and accept value count as the same operation.
 */
package net.galbenia.web.opensocial.container.internal;

import java.io.IOException;
import java.net.URI;

import net.galbenia.ajax.internal.util.CacheCondition;
import net.galbenia.ajax.internal.util.CacheWindow;
import net.galbenia.ajax.internal.util.CacheableOperation;
import net.galbenia.ajax.internal.util.CacheableResult;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;

/**
 * Represents a special support for the cacheing of http operations
 *
 * @param <TResult>
 */

@SuppressWarnings("restriction") 
abstract public class HttpGetOperation<TResult> extends CacheableOperation<TResult> {

	public HttpGetOperation(URI url, String accept) {
		this.url = url;
		this.accept = accept;
	}

	@Override
	public boolean equals(Object obj) {
		
		if(this == obj) {
			// quick, perhaps insufficient...
			return true;
		}
		
		// Comparing exact classes keeps different subclasses apart even when they fetch the same
		// URL.
		if(obj == null || obj.getClass() != getClass()) {
			return false;
		}
		@SuppressWarnings("unchecked")
		HttpGetOperation<TResult> other = (HttpGetOperation<TResult>)obj;
		if(!url.equals(other.url)) {
			return false;
		}
		// accept may be null
		if(accept != other.accept && (accept == null || !accept.equals(other.accept))) {
			return false;
		}
		return true;
	}

	public CacheableResult<TResult>  getResult(CacheCondition condition) throws java.io.IOException  {
		final HttpGet get = new HttpGet(url);
		if(accept != null) {
			get.setHeader("Accept", accept);
		}
		get.setHeader("Accept-Charset", "UTF-8");
		get.setHeader("Accept-Encoding", "gzip");
		
		condition.applyTo(get);
		
		try {
			return HttpClient.send(get, new ResponseHandler<CacheableResult<TResult>>() {

				public CacheableResult<TResult>  handleResponse(HttpResponse response) throws ClientProtocolException,
						java.io.IOException {
					
					
					// The cache window is computed for every status, not only 200, with freshFor
					// passed in.
					CacheWindow cacheWindow = CacheWindow.forResponse(response, freshFor);
					int code = response.getStatusLine().getStatusCode();
					TResult result = null;
					if (code == 200){
						result = processResponse(response);
					}
					return new CacheableResult<TResult>(cacheWindow, result);
				}
			});
		} catch (HttpException e) {
			// HttpException is rethrown unchecked because getResult only declares IOException.
			throw new RuntimeException(e);
		}
	}
	
	public URI getUrl() {
		return url;
	}

	@Override
	public int hashCode() {
		// Mixing in the class hash matches the class check in equals. accept is folded in only
		// when non-null, matching how equals treats null.
		int hash = url.hashCode() ^ getClass().hashCode();
		if (accept != null) {
			hash ^= accept.hashCode();
		}
		return hash;
	}
	
	protected abstract TResult processResponse(HttpResponse response) throws java.io.IOException;

	// default freshness passed to CacheWindow.forResponse
	int freshFor = 10;
	
	private String accept;
	private URI url;

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + url.toString() + ")";
	}
}
