/* Stand-in for the host team server: work run in a repository transaction. */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ITransactionRunnable {
    Object run() throws TeamRepositoryException;
}
