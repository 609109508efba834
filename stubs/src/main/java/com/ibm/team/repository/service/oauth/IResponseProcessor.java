/* Stand-in for the host team server: takes the response of an outgoing call. */
package com.ibm.team.repository.service.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface IResponseProcessor {
    void processResponse(HttpResponse response) throws IOException, TeamRepositoryException;
}
