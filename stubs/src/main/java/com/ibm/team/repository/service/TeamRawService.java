/* Stand-in for the host team server: the base of a service that answers raw HTTP requests. */
package com.ibm.team.repository.service;

public abstract class TeamRawService {

    /** The host's service of that type. */
    public <T> T getService(Class<T> type) {
        return type.cast(TeamServer.SERVICES.get(type));
    }

    /** Called by the host once the service is created; services override it to take their services. */
    protected void activate() {
        TeamServer.LOG.trace(getClass().getName(), " activated");
    }
}
