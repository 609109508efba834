/* Stand-in for the host team server: a handle on a user of the repository. */
package com.ibm.team.repository.common;

public interface IContributorHandle {
}
