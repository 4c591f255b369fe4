/*
 * Turns each public request into a worker thread that calls a TransactionEngine and reports
 * through the caller's callback. Modify-style requests go through ModifyRequestTask with the
 * DownloadMode the caller passed, while pending processing, status queries and cancellation each
 * have their own task. All tasks share one static busy flag that is claimed when a task is
 * constructed. A second operation requested while one is running therefore fails with
 * IllegalStateException in the caller's thread before any thread starts. Each run clears the flag
 * before invoking the callback, so the callback can itself start the next operation.
 */
package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.request.ActivateStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.AddSTRRequest;
import com.ixmeto.rtd.enabler.types.request.AddStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeductSTRRequest;
import com.ixmeto.rtd.enabler.types.request.DeductStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeleteProductRequest;
import com.ixmeto.rtd.enabler.types.request.LoadProductRequest;
import com.ixmeto.rtd.enabler.types.request.ModifyRequest;
import com.ixmeto.rtd.enabler.types.request.UpdatePassExpiryDateRequest;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;

import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionController implements ITransactionController {
    /**
     * One engine per controller, used by every task this controller starts.
     */
    private final TransactionEngine engine;
    
    /**
     * Returns whatever controller ConfigManager holds instead of building one here.
     */
    public static ITransactionController getInstance() {
        return ConfigManager.getInstance().getTransactionControllerInstance();
    }
    
    protected TransactionController() {
        this.engine = new TransactionEngine();
    }
    
    /**
     * Like the other modify-style methods below, this hands the request to a new ModifyRequestTask
     * and returns at once. The outcome arrives later through callback.onComplete on the worker
     * thread. If another operation is still running, IllegalStateException is thrown here instead.
     */
    @Override
    public void addStoredUse(final AddStoredUseRequest request, final DownloadMode storedUseDownloadMode, final ITransactionControllerCallback callback) {
        new ModifyRequestTask(this.engine, storedUseDownloadMode, callback, request).start();
    }
    
    @Override
    public void deductStoredUse(final DeductStoredUseRequest request, final DownloadMode storedUseDownloadMode, final ITransactionControllerCallback callback) {
        new ModifyRequestTask(this.engine, storedUseDownloadMode, callback, request).start();
    }
    
    @Override
    public void activateStoredUse(final ActivateStoredUseRequest request, final DownloadMode storedUseDownloadMode, final ITransactionControllerCallback callback) {
        new ModifyRequestTask(this.engine, storedUseDownloadMode, callback, request).start();
    }
    
    @Override
    public void addStrValue(final AddSTRRequest request, final DownloadMode strDownloadMode, final ITransactionControllerCallback callback) {
        new ModifyRequestTask(this.engine, strDownloadMode, callback, request).start();
    }
    
    @Override
    public void deductStrValue(final DeductSTRRequest request, final DownloadMode strDownloadMode, final ITransactionControllerCallback callback) {
        new ModifyRequestTask(this.engine, strDownloadMode, callback, request).start();
    }
    
    @Override
    public void deleteProduct(final DeleteProductRequest request, final DownloadMode productDownloadMode, final ITransactionControllerCallback callback) {
        new ModifyRequestTask(this.engine, productDownloadMode, callback, request).start();
    }
    
    @Override
    public void loadProduct(final LoadProductRequest request, final DownloadMode productDownloadMode, final ITransactionControllerCallback callback) {
        new ModifyRequestTask(this.engine, productDownloadMode, callback, request).start();
    }
    
    @Override
    public void updatePassExpiryDate(final UpdatePassExpiryDateRequest request, final DownloadMode productDownloadMode, final ITransactionControllerCallback callback) {
        new ModifyRequestTask(this.engine, productDownloadMode, callback, request).start();
    }
    
    @Override
    public void performPendingRequests(final ITransactionControllerCallback callback) {
        // The overloads pass null for the identifiers they omit.
        new PendingRequestsTask(this.engine, callback, null, null, null).start();
    }
    
    @Override
    public void performPendingRequests(final String ctnToActivate, final ITransactionControllerCallback callback) {
        new PendingRequestsTask(this.engine, callback, null, null, ctnToActivate).start();
    }
    
    @Override
    public void performPendingRequests(final String transactionId, final CardType cardType, final ITransactionControllerCallback callback) {
        new PendingRequestsTask(this.engine, callback, transactionId, cardType, null).start();
    }
    
    /**
     * ctnToActivate comes first here but last in the PendingRequestsTask constructor.
     */
    @Override
    public void performPendingRequests(final String ctnToActivate, final String transactionId, final CardType cardType, final ITransactionControllerCallback callback) {
        new PendingRequestsTask(this.engine, callback, transactionId, cardType, ctnToActivate).start();
    }
    
    /**
     * Query results go to onQueryComplete, not onComplete, unless the engine throws RTDEException.
     */
    @Override
    public void queryStatus(final String requestId, final QueryMode queryMode, final ITransactionControllerCallback callback) {
        new QueryStatusTask(callback, queryMode, requestId).start();
    }
    
    @Override
    public void cancelRequest(final String requestId, final ITransactionControllerCallback callback) {
        new CancelRequestTask(callback, requestId).start();
    }
    
    // Allows only one operation to run at a time.
    abstract static class OperationThread extends Thread
    {
        /**
         * Static, so one flag covers every task type and every controller instance. At most one
         * operation runs at a time across the whole class.
         */
        protected static final AtomicBoolean busy;
        
        static {
            busy = new AtomicBoolean();
        }
        
        public OperationThread() {
            // compareAndSet claims the flag atomically, so two threads constructing tasks at once
            // cannot both succeed. The loser gets IllegalStateException from the constructor
            // before start is called. The flag is released only inside the run methods.
            if (!OperationThread.busy.compareAndSet(false, true)) {
                throw new IllegalStateException("An operation is already running");
            }
        }
    }
    
    /**
     * Runs the engine's pending-request processing, passing whichever of transactionId, cardType
     * and ctnToActivate the chosen overload supplied.
     */
    final class PendingRequestsTask extends OperationThread
    {
        private final ITransactionControllerCallback callback;
        private final String transactionId;
        private final CardType cardType;
        private final String ctnToActivate;
        private final TransactionEngine engine;
        
        public PendingRequestsTask(final TransactionEngine engine, final ITransactionControllerCallback callback, final String transactionId, final CardType cardType, final String ctnToActivate) {
            this.callback = callback;
            this.transactionId = transactionId;
            this.cardType = cardType;
            this.ctnToActivate = ctnToActivate;
            this.engine = engine;
        }
        
        @Override
        public final void run() {
            final Outcome outcome;
            try {
                outcome = this.engine.processPending(this.callback, this.transactionId, this.cardType, this.ctnToActivate);
            } finally {
                // Cleared before the callback, and also when the engine throws, so the next
                // operation does not get IllegalStateException.
                PendingRequestsTask.busy.set(false);
            }
            // If processPending threw, the exception escapes run after the flag is cleared, and no
            // callback is made.
            this.callback.onComplete(outcome);
        }
    }
    
    /**
     * Shared by all eight modify-style methods, which differ only in the request subtype and the
     * DownloadMode parameter they pass.
     */
    final class ModifyRequestTask extends OperationThread
    {
        private final ITransactionControllerCallback callback;
        private final DownloadMode mode;
        private final TransactionEngine engine;
        private final ModifyRequest request;
        
        public ModifyRequestTask(final TransactionEngine engine, final DownloadMode mode, final ITransactionControllerCallback callback, final ModifyRequest request) {
            this.callback = callback;
            this.mode = mode;
            this.engine = engine;
            this.request = request;
        }
        
        @Override
        public final void run() {
            final Outcome outcome;
            try {
                // The callback is passed to the engine as well as used for the final outcome
                // below.
                outcome = this.engine.modifyRequest(this.mode, this.callback, this.request);
            } finally {
                ModifyRequestTask.busy.set(false);
            }
            this.callback.onComplete(outcome);
        }
    }
    
    /**
     * Unlike the other tasks, this one reaches the engine through the enclosing controller instead
     * of a field. It also handles failures with explicit catches instead of finally.
     */
    final class QueryStatusTask extends OperationThread {
        
        private final ITransactionControllerCallback callback;
        private final QueryMode mode;
        private final String requestId;
        
        public QueryStatusTask(final ITransactionControllerCallback callback, final QueryMode mode, final String requestId) {
            this.callback = callback;
            this.mode = mode;
            this.requestId = requestId;
        }
        
        @Override
        public final void run() {
            try {
                final ResponseMessage response = TransactionController.this.engine.queryStatus(this.requestId, this.mode, this.callback);
                // Each branch clears the flag itself before notifying or rethrowing, matching the
                // finally blocks of the other tasks.
                QueryStatusTask.busy.set(false);
                this.callback.onQueryComplete(response);
            }
            catch (RTDEException ex) {
                QueryStatusTask.busy.set(false);
                this.callback.onComplete(ex.getOutcome());
            }
            catch (RuntimeException ex) {
                QueryStatusTask.busy.set(false);
                throw ex;
            }
        }
    }
    
    /**
     * Asks the engine to cancel the request with the given id and reports the resulting Outcome
     * through onComplete.
     */
    final class CancelRequestTask extends OperationThread {
        
        private final ITransactionControllerCallback callback;
        private final String requestId;
        
        public CancelRequestTask(final ITransactionControllerCallback callback, final String requestId) {
            this.callback = callback;
            this.requestId = requestId;
        }
        
        @Override
        public final void run() {
            final Outcome outcome;
            try {
                outcome = TransactionController.this.engine.cancelRequest(this.callback, this.requestId);
            } finally {
                CancelRequestTask.busy.set(false);
            }
            this.callback.onComplete(outcome);
        }
    }
}
