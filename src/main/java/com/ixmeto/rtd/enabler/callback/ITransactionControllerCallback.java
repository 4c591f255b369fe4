package com.ixmeto.rtd.enabler.callback;

import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;

/**
 * Receives the results of TransactionController operations.
 */
public interface ITransactionControllerCallback {
    /**
     * The operation has ended with this outcome. Called on the operation's worker thread.
     */
    void onComplete(Outcome outcome);

    /**
     * A status query has been answered by the server.
     */
    void onQueryComplete(ResponseMessage response);

    /**
     * A connection to the server failed and is being tried again. Called on the main thread.
     */
    void onErrorRetrying(Outcome outcome);

    /**
     * The server has accepted the request with this id.
     */
    void onRequestAccepted(String requestId);
}
