/*
 * Lets one handle callback serve both as an Apache HttpClient ResponseHandler and as the
 * repository's IResponseProcessor, so MakeRequestService can pass the same object to its direct
 * send and to its authenticated send.
 */
package net.galbenia.web.opensocial.container.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.oauth.IResponseProcessor;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * Passes each response to {@link #handle(HttpResponse)} and returns nothing.
 */
public abstract class NullResponseHandler implements ResponseHandler<Object>, IResponseProcessor {

	/**
	 * Both entry points are final, so subclasses change behavior only through handle.
	 */
	@Override
	public final void processResponse(HttpResponse response) throws IOException, TeamRepositoryException {
		handle(response);
	}

	@Override
	public final Object handleResponse(HttpResponse response) throws IOException {
		handle(response);
		return null;
	}

	protected abstract void handle(HttpResponse response) throws IOException;

}
