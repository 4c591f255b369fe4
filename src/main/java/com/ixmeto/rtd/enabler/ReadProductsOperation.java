/*
 * Packages a request to read the products for a set of directory entries as an ITSOFramework
 * operation bound to a callback. doOperation delegates to the framework with the entries given at
 * construction.
 */
package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.callback.IITSOFrameworkCallback;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.util.List;

final class ReadProductsOperation extends ITSOFramework.FrameworkOperation {
    private ITSOFramework framework;
    private DirEntry[] entries;

    ReadProductsOperation(final ITSOFramework framework, final IITSOFrameworkCallback callback, final DirEntry[] entries) {
        // FrameworkOperation is an inner class of ITSOFramework, so its constructor must be
        // invoked on a framework instance.
        framework.super(callback);
        this.framework = framework;
        this.entries = entries;
    }
    
    @Override
    public final List<Product> doOperation() throws RTDEException {
        return this.framework.getProducts(this.entries);
    }
}
