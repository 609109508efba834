/* Stand-in for the host team server: the type of a service's REST interface. */
package com.ibm.team.repository.common.transport;

public interface ITeamRestService {
}
