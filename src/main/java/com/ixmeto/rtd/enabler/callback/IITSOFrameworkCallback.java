package com.ixmeto.rtd.enabler.callback;

import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.util.List;

/**
 * Receives the results of ITSOFramework.getProducts. Called on the operation's worker thread.
 */
public interface IITSOFrameworkCallback {
    /**
     * The products of the requested directory entries, in their order.
     */
    void onReadComplete(List<Product> products);

    /**
     * The products could not be read.
     */
    void onReadError(Outcome.Code code);
}
