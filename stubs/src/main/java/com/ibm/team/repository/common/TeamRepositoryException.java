/* Stand-in for the host team server: a failure of a repository call. */
package com.ibm.team.repository.common;

public class TeamRepositoryException extends Exception {
    private static final long serialVersionUID = 1L;

    public TeamRepositoryException(String message) {
        super(message);
    }
}
