package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.types.request.ActivateStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.AddSTRRequest;
import com.ixmeto.rtd.enabler.types.request.AddStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeductSTRRequest;
import com.ixmeto.rtd.enabler.types.request.DeductStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeleteProductRequest;
import com.ixmeto.rtd.enabler.types.request.LoadProductRequest;
import com.ixmeto.rtd.enabler.types.request.UpdatePassExpiryDateRequest;

/**
 * Operations on the RTD server and the held card. Each runs on its own thread, reports through the
 * callback, and throws IllegalStateException at once while another operation is running.
 */
public interface ITransactionController {
    void addStoredUse(AddStoredUseRequest request, DownloadMode storedUseDownloadMode, ITransactionControllerCallback callback);

    void deductStoredUse(DeductStoredUseRequest request, DownloadMode storedUseDownloadMode, ITransactionControllerCallback callback);

    void activateStoredUse(ActivateStoredUseRequest request, DownloadMode storedUseDownloadMode, ITransactionControllerCallback callback);

    void addStrValue(AddSTRRequest request, DownloadMode strDownloadMode, ITransactionControllerCallback callback);

    void deductStrValue(DeductSTRRequest request, DownloadMode strDownloadMode, ITransactionControllerCallback callback);

    void deleteProduct(DeleteProductRequest request, DownloadMode productDownloadMode, ITransactionControllerCallback callback);

    void loadProduct(LoadProductRequest request, DownloadMode productDownloadMode, ITransactionControllerCallback callback);

    void updatePassExpiryDate(UpdatePassExpiryDateRequest request, DownloadMode productDownloadMode, ITransactionControllerCallback callback);

    /**
     * Downloads every pending request of the held card.
     */
    void performPendingRequests(ITransactionControllerCallback callback);

    /**
     * As above, with the CTN to activate.
     */
    void performPendingRequests(String ctnToActivate, ITransactionControllerCallback callback);

    /**
     * Downloads the pending requests that transactionId names (a request id or the card id).
     */
    void performPendingRequests(String transactionId, CardType cardType, ITransactionControllerCallback callback);

    void performPendingRequests(String ctnToActivate, String transactionId, CardType cardType, ITransactionControllerCallback callback);

    void queryStatus(String requestId, QueryMode queryMode, ITransactionControllerCallback callback);

    void cancelRequest(String requestId, ITransactionControllerCallback callback);
}
