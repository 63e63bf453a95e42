// Stand-in for the change-stream client's failure event, not the real library.
package com.couchbase.client.dcp.events;

public class UnexpectedFailureEvent implements DcpEvent {
    private final Throwable cause;

    public UnexpectedFailureEvent(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public Type getType() {
        return Type.UNEXPECTED_FAILURE;
    }

    public Throwable getCause() {
        return cause;
    }
}
