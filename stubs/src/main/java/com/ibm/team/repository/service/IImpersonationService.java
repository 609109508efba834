/* Stand-in for the host team server: runs work as another user. */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContributorHandle;

import java.util.concurrent.ExecutionException;

public interface IImpersonationService {

    interface ImpersonationRunnable {
        void run() throws Exception;
    }

    void runAs(IContributorHandle contributor, ImpersonationRunnable runnable) throws ExecutionException;
}
