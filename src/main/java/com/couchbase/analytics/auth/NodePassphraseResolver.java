/*
 * Lets a node controller (NC) resolve, register and destroy passphrases by forwarding each
 * operation to the primary cluster controller (CC), whose own resolver does the work. Each public
 * method calls a static execute on a request subclass, which goes through
 * ProxyRequest.executeRequest: it registers a MessageFuture on the NC broker, builds the request
 * with that future's id, sends it, and waits up to 60 seconds. On the CC, ProxyRequest.handle
 * looks up the resolver, asks the subclass for its response, and sends that response back to the
 * originating node. On the NC, ProxyResponse.handle finds the future by request id and completes
 * it, which wakes the waiting caller. Each failure is logged and rethrown as a
 * HyracksDataException.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;

import java.util.concurrent.TimeUnit;
import java.util.function.LongFunction;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.messaging.api.ICcAddressedMessage;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.asterix.common.messaging.api.MessageFuture;
import org.apache.asterix.messaging.CCMessageBroker;
import org.apache.asterix.messaging.NCMessageBroker;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.messages.IMessage;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link IPassphraseResolver} implementation that is accessible both in the CC and in an NC
 * executing RPC with the CC. In practice, the NC-local logic is always delegated to an execution
 * on the CC.
 */
public class NodePassphraseResolver implements IPassphraseResolver {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Supplies the node id stamped on each request and the NC message broker used to send it and
     * wait for the reply.
     */
    private final INCServiceContext serviceCtx;

    public NodePassphraseResolver(INCServiceContext serviceCtx) {
        this.serviceCtx = serviceCtx;
    }

    @Override
    public byte[] resolve(IPassphraseId id) throws HyracksDataException {
        try {
            // Blocks until the CC sends back the passphrase bytes or the wait times out.
            return PassphraseResolveRequest.execute(serviceCtx, id);
        } catch (Exception e) {
            LOGGER.error("failed to resolve passphrase {} from cc", id, e);
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public IPassphraseId register(Passphrase passphrase) throws HyracksDataException {
        try {
            return PassphraseRegisterRequest.execute(serviceCtx, passphrase);
        } catch (Exception e) {
            LOGGER.error("failed to create plain passphrase on cc", e);
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public void destroy(IPassphraseId id) throws HyracksDataException {
        try {
            // Returns once the CC has acknowledged the destroy; the reply carries no data.
            PasscodeDestroyRequest.execute(serviceCtx, id);
        } catch (Exception e) {
            LOGGER.error("failed to destroy passphrase {} on cc", id, e);
            throw HyracksDataException.create(e);
        }
    }

    /** base for all requests from NC to CC */
    private abstract static class ProxyRequest implements ICcAddressedMessage {
        private static final long serialVersionUID = 1L;
        /**
         * Captured on the NC when the request is built, so the CC knows which node to reply to.
         */
        protected final String nodeId;
        /**
         * Same value as the id of the NC-side future, so the response can be matched to the
         * waiting caller.
         */
        protected final long reqId;

        private ProxyRequest(INCServiceContext serviceCtx, long reqId) {
            nodeId = serviceCtx.getNodeId();
            this.reqId = reqId;
        }

        /**
         * Runs on the CC. The resolver used is the CC's own, so the real work never happens on the
         * NC.
         */
        public void handle(ICcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
            IPassphraseResolver resolver =
                    ((IAnalyticsCcApplicationContext) appCtx).getNsServerHelper().getPassphraseResolver();
            try {
                // An exception thrown by the subclass is wrapped and rethrown, and no response is
                // sent to the NC.
                ProxyResponse response = getProxyResponse(resolver);
                ((CCMessageBroker) appCtx.getServiceContext().getMessageBroker())
                        .sendRealTimeApplicationMessageToNC(response, nodeId);
            } catch (Exception e) {
                throw HyracksDataException.create(e);
            }
        }

        /**
         * The request is built through a function of the future id because that id exists only
         * after the future has been registered.
         */
        protected static IMessage executeRequest(INCServiceContext serviceCtx, LongFunction<ProxyRequest> requestGenerator)
                throws Exception {
            NCMessageBroker messageBroker = (NCMessageBroker) serviceCtx.getMessageBroker();
            MessageFuture messageFuture = messageBroker.registerMessageFuture();
            long futureId = messageFuture.getFutureId();
            try {
                // a failure here is expected to almost certainly percolate to an
                // HyracksException at the point on the NC that this is executed
                messageBroker.sendRealTimeMessageToPrimaryCC(requestGenerator.apply(futureId));
                // Waits at most 60 seconds for the matching ProxyResponse to complete the future.
                return (IMessage) messageFuture.get(60, TimeUnit.SECONDS);
            } finally {
                // Deregisters on every path, including a timeout or a failed send, so the broker
                // does not keep the future registered.
                messageBroker.deregisterMessageFuture(futureId);
            }
        }

        /**
         * Implemented by each request type to call the CC resolver and wrap the result in a
         * response carrying this reqId.
         */
        protected abstract ProxyResponse getProxyResponse(IPassphraseResolver resolver) throws HyracksDataException;

        /** base for all CC to NC Responses */
        protected static class ProxyResponse implements INcAddressedMessage {
            private static final long serialVersionUID = 1L;
            protected final long reqId;

            private ProxyResponse(long reqId) {
                this.reqId = reqId;
            }

            /**
             * Runs on the NC when the CC's reply arrives.
             */
            public void handle(INcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
                NCMessageBroker mb = (NCMessageBroker) appCtx.getServiceContext().getMessageBroker();
                MessageFuture future = mb.deregisterMessageFuture(reqId);
                // A null result means no caller is waiting under this id, for example after it has
                // already deregistered in executeRequest, so the response is dropped.
                if (future != null) {
                    future.complete(this);
                }
            }
        }
    }

    private static class PassphraseResolveRequest extends ProxyRequest {
        private static final long serialVersionUID = 1L;
        private final IPassphraseId id;

        private PassphraseResolveRequest(INCServiceContext serviceCtx, long reqId, IPassphraseId id) {
            super(serviceCtx, reqId);
            this.id = id;
        }

        private static byte[] execute(INCServiceContext serviceCtx, IPassphraseId id) throws Exception {
            // The cast holds because getProxyResponse below always answers this request type with
            // its own Response.
            return ((Response) executeRequest(serviceCtx, reqId -> new PassphraseResolveRequest(serviceCtx, reqId, id)))
                    .getPassphrase();
        }

        @Override
        protected ProxyResponse getProxyResponse(IPassphraseResolver resolver) throws HyracksDataException {
            // throwing an exception on the CC leads to an RPC-layer exception on the NC,
            // so we don't need to handle failures explicitly here
            return new Response(reqId, resolver.resolve(id));
        }

        @Override
        public String toString() {
            return "PassphraseResolveRequest{" + "nodeId='" + nodeId + '\'' + ", reqId=" + reqId + ", id=" + id + '}';
        }

        private static class Response extends ProxyResponse {
            private static final long serialVersionUID = 1L;
            /**
             * Raw passphrase bytes as returned by the CC resolver; they travel back to the NC
             * inside this message.
             */
            private final byte[] passphrase;

            private Response(long reqId, byte[] response) {
                super(reqId);
                this.passphrase = response;
            }

            public byte[] getPassphrase() {
                return passphrase;
            }

            @Override
            public String toString() {
                // Leaves the passphrase bytes out, so logging this response does not print them.
                return "PassphraseResolveRequest.Response{" + "reqId=" + reqId + '}';
            }
        }
    }

    private static class PassphraseRegisterRequest extends ProxyRequest {
        private static final long serialVersionUID = 1L;
        private final Passphrase passphrase;

        private PassphraseRegisterRequest(INCServiceContext serviceCtx, long reqId, Passphrase passphrase) {
            super(serviceCtx, reqId);
            this.passphrase = passphrase;
        }

        private static IPassphraseId execute(INCServiceContext serviceCtx, Passphrase passphrase) throws Exception {
            // Sends the passphrase to the CC and returns the id the CC resolver assigned to it.
            return ((Response) executeRequest(serviceCtx,
                    reqId -> new PassphraseRegisterRequest(serviceCtx, reqId, passphrase))).getResponse();
        }

        @Override
        protected ProxyResponse getProxyResponse(IPassphraseResolver resolver) throws HyracksDataException {
            // throwing an exception on the CC leads to an RPC-layer exception on the NC,
            // so we don't need to handle failures explicitly here
            return new Response(reqId, resolver.register(passphrase));
        }

        @Override
        public String toString() {
            // Leaves the passphrase out of the text, so logging the request does not print it.
            return "PassphraseCreateRequest{" + "nodeId='" + nodeId + '\'' + ", reqId=" + reqId + '}';
        }

        private static class Response extends ProxyResponse {
            private static final long serialVersionUID = 1L;
            private final IPassphraseId id;

            private Response(long reqId, IPassphraseId id) {
                super(reqId);
                this.id = id;
            }

            public IPassphraseId getResponse() {
                return id;
            }

            @Override
            public String toString() {
                return "PassphraseCreateRequest.Response{" + "reqId=" + reqId + ", id=" + id + '}';
            }
        }
    }

    private static class PasscodeDestroyRequest extends ProxyRequest {
        private static final long serialVersionUID = 1L;
        private final IPassphraseId id;

        private PasscodeDestroyRequest(INCServiceContext serviceCtx, long reqId, IPassphraseId id) {
            super(serviceCtx, reqId);
            this.id = id;
        }

        private static void execute(INCServiceContext serviceCtx, IPassphraseId id) throws Exception {
            // The response is ignored; returning normally only shows that the CC acknowledged the
            // destroy in time.
            executeRequest(serviceCtx, reqId -> new PasscodeDestroyRequest(serviceCtx, reqId, id));
        }

        @Override
        protected ProxyResponse getProxyResponse(IPassphraseResolver resolver) throws HyracksDataException {
            // throwing an exception on the CC leads to an RPC-layer exception on the NC,
            // so we don't need to handle failures explicitly here
            resolver.destroy(id);
            // A plain ProxyResponse has no payload and serves only as the acknowledgement that
            // completes the NC future.
            return new ProxyResponse(reqId);
        }

        @Override
        public String toString() {
            return "PasscodeDestroyRequest{" + "nodeId='" + nodeId + '\'' + ", reqId=" + reqId + ", id=" + id + '}';
        }
    }
}
