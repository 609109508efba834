/* Stand-in for the host team server: the context of the service call running on this thread. */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;

import javax.servlet.http.HttpServletResponse;

public class TeamServiceContext {
    static final ThreadLocal<TeamServiceContext> CURRENT = new ThreadLocal<TeamServiceContext>();

    HttpServletResponse response;

    public TeamServiceContext(HttpServletResponse response) {
        this.response = response;
    }

    public static TeamServiceContext getCurrent() {
        return CURRENT.get();
    }

    /** Makes context the current one of this thread; null ends it. */
    public static void setCurrent(TeamServiceContext context) {
        CURRENT.set(context);
    }

    public HttpServletResponse getHttpServletResponse() {
        return response;
    }

    public void setHttpServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    /** Runs the work with the server's own rights, in the current context. */
    public static Object runAsAdmin(ITransactionRunnable runnable) throws TeamRepositoryException {
        // Runs the work directly, without the host's transaction or admin rights.
        return runnable.run();
    }
}
