/* Stand-in for the host team server: looks users up. */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IContributorService {
    IContributorHandle fetchContributorByUserId(String userId) throws TeamRepositoryException;
}
