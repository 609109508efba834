/* Stand-in for the host team server: sends a request signed with the user's OAuth token for a friend. */
package com.ibm.team.repository.service.internal.oauth.shared;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.oauth.IResponseProcessor;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

public interface IInternalAuthenticatingClientService {
    void sendInContext(HttpUriRequest request, IResponseProcessor processor, String moduleId) throws IOException, TeamRepositoryException;
}
