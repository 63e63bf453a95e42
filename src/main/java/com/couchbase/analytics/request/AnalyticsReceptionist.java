/*
 * Serves as the analytics entry point for requests: each received request becomes an
 * AnalyticsClientRequest. Before a request is scheduled, the user named in its optional parameters
 * is checked by the authorization provider, and then the consistency manager checks the request.
 * The consistency manager is injected through its setter after construction, so it must be set
 * before ensureSchedulable runs.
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
    private final IAuthorizationProvider authorizationProvider;

    public AnalyticsReceptionist(IAuthorizationProvider authorizationProvider) {
        this.authorizationProvider = authorizationProvider;
    }

    public IClientRequest requestReceived(ICommonRequestParameters requestParameters) throws HyracksDataException {
        return new AnalyticsClientRequest(requestParameters);
    }

    public void ensureSchedulable(ISchedulableClientRequest schedulableRequest) throws HyracksDataException {
        User user = AuthUtil.getUser(schedulableRequest.getRequestParameters().getOptionalParameters());
        authorizationProvider.ensureAuthorized(user, schedulableRequest);
        // Runs second, so it is reached only if ensureAuthorized returns normally.
        consistencyManager.ensureConsistency(schedulableRequest);
    }

    public void setConsistencyManager(IConsistencyManager consistencyManager) {
        this.consistencyManager = consistencyManager;
    }
}
