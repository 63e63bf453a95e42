/*
 * Wraps each incoming request in an AnalyticsClientRequest and, before a request is scheduled,
 * first authorizes its user and then runs the consistency check. The consistency manager is not
 * passed to the constructor but to setConsistencyManager, which has to be called before
 * ensureSchedulable runs.
 */
package com.couchbase.analytics.request;

import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.dcp.IConsistencyManager;
import com.couchbase.analytics.util.AuthUtil;

import org.apache.asterix.common.api.IClientRequest;
import org.apache.asterix.common.api.ICommonRequestParameters;
import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.asterix.translator.Receptionist;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class AnalyticsReceptionist extends Receptionist {

    private IConsistencyManager consistencyManager;
    private IAuthorizationProvider authorizationProvider;

    public AnalyticsReceptionist(IAuthorizationProvider authorizationProvider) {
        this.authorizationProvider = authorizationProvider;
    }

    @Override
    public IClientRequest requestReceived(ICommonRequestParameters requestParameters) throws HyracksDataException {
        return new AnalyticsClientRequest(requestParameters);
    }

    @Override
    public void ensureSchedulable(ISchedulableClientRequest schedulableRequest) throws HyracksDataException {
        // The user comes from the JSON held under the "user" optional parameter. Authorization
        // runs first, so an unauthorized request fails before any consistency work begins.
        User user = AuthUtil.getUser(schedulableRequest.getRequestParameters().getOptionalParameters());
        authorizationProvider.ensureAuthorized(user, schedulableRequest);
        consistencyManager.ensureConsistency(schedulableRequest);
    }

    public void setConsistencyManager(IConsistencyManager consistencyManager) {
        this.consistencyManager = consistencyManager;
    }
}
