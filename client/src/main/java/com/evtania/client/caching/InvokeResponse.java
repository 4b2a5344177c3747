/*
 * Abstract result of an invocation, exposing the result and error bytes, success and failure
 * counts, and status.
 */
package com.evtania.client.caching;

public abstract class InvokeResponse {
    public abstract byte[] getErrorData();

    public abstract int getFailureCount();

    public abstract RequestStatus getRequestStatus();

    public abstract byte[] getResultObject();

    public abstract int getSuccessCount();
}
