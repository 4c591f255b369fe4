package com.ixmeto.rtd.enabler;

import android.os.Handler;
import android.os.Looper;

import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUResponse;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCard;
import com.ixmeto.rtd.enabler.types.request.CancelRequest;
import com.ixmeto.rtd.enabler.types.request.ModifyRequest;
import com.ixmeto.rtd.enabler.types.request.QueryRequest;
import com.ixmeto.rtd.enabler.types.request.Request;
import com.ixmeto.rtd.enabler.types.request.RequestHelper;
import com.ixmeto.rtd.enabler.types.request.RequestMessage;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;
import com.ixmeto.rtd.enabler.types.response.StatusResponse;
import com.ixmeto.rtd.enabler.types.response.UpdateRequestResponse;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.ByteString;

import org.simpleframework.xml.core.Persister;

/**
 * Carries out TransactionController's operations against the RTD server and the card held by
 * ITSOFramework. Every method blocks; TransactionController runs them on worker threads.
 * <p>
 * <b>Request interface</b> (settings' requestInterfaceURL): HTTP POST of RequestMessage XML
 * (text/xml); the server answers with ResponseMessage XML.
 * <p>
 * <b>Download interface</b> (settings' downloadInterfaceURL): a download session is a series of
 * HTTP POSTs of text/plain, one per round. The server keeps the session in a cookie, which
 * ConfigManager's cookie jar sends back on the next round.
 * <pre>
 * first round:  START
 *               &lt;the card's start message (ITSOCard.generateStartMessage)&gt;
 *               &lt;transaction id: a request id or card id the download is limited to, or empty&gt;
 *               &lt;CTN to activate, or empty&gt;
 * later rounds: RESULT
 *               one line per answer of the card to the last round's commands: hex of data + SW1 SW2
 * answer:       APDU, then one line per command for the card (hex), sent to it in order
 *          or   END &lt;code&gt;, code = SUCCESS, ERROR_RTD_NO_TXN (nothing pending) or
 *               ERROR_RTD_NOT_PERFORMED (the card refused a command or the server could not apply a request)
 * </pre>
 * The commands of a round are sent until the first answer whose status is not a success; that
 * answer is the last line sent back.
 * <p>
 * A failed connection is tried again up to the settings' connectRetries times, retryDelay ms
 * apart, each retry reported through onErrorRetrying on the main thread.
 */
public class TransactionEngine {
    private static final Logger logger = Logger.getLogger(TransactionEngine.class.getName());
    private static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Downloads the held card's pending requests (only those transactionId names, when given).
     */
    public Outcome processPending(final ITransactionControllerCallback callback, final String transactionId, final CardType cardType, final String ctnToActivate) {
        final ITSOCard card = ITSOFramework.getInstance().getCard();
        if (card == null) {
            return new Outcome(null, Outcome.Code.ERROR_CM_NOT_PRESENT, "No card held");
        }
        try {
            String body = "START\n" + card.generateStartMessage(1, transactionId, ctnToActivate) + "\n"
                    + (transactionId == null ? "" : transactionId) + "\n" + (ctnToActivate == null ? "" : ctnToActivate);
            while (true) {
                final String[] lines = post(ConfigManager.getInstance().getDownloadInterfaceURL().toString(), body, TEXT, callback).split("\n");
                if (lines[0].startsWith("END ")) {
                    final Outcome.Code code = Outcome.Code.valueOf(lines[0].substring(4).trim());
                    return new Outcome(null, code, lines.length > 1 ? lines[1] : null);
                }
                if (!lines[0].equals("APDU")) {
                    throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_RTD_NOT_PERFORMED, "Bad download answer"), lines[0]);
                }
                final StringBuilder results = new StringBuilder("RESULT");
                for (int i = 1; i < lines.length; i++) {
                    final APDUResponse r = card.sendAPDU(ByteString.decodeHex(lines[i].trim()).toByteArray());
                    results.append('\n').append(ByteString.of(r.bytes).hex()).append(r.swBytes.toHex());
                    if (!card.validateResponse(r)) {
                        break;
                    }
                }
                body = results.toString();
            }
        } catch (RTDEException e) {
            logger.log(Level.WARNING, "Download failed", e);
            return e.getOutcome();
        }
    }

    /**
     * Validates the request, sends it with a new request id and, when the mode asks for it,
     * downloads it to the held card at once.
     */
    public Outcome modifyRequest(final DownloadMode mode, final ITransactionControllerCallback callback, final ModifyRequest request) {
        // send validates first: an invalid request's own outcome comes back and nothing is sent.
        final String requestId = RequestHelper.generateRequestId();
        request.setRequestId(requestId);
        try {
            final ResponseMessage reply = send(request, callback);
            if (reply.getUpdateRequestResponses().isEmpty()) {
                return new Outcome(null, Outcome.Code.ERROR_RTD_NOT_PERFORMED, "No answer to the request", requestId);
            }
            final UpdateRequestResponse answer = reply.getUpdateRequestResponses().get(0);
            if (answer.getOutcome() != ResponseMessage.UpdateOutcome.ACCEPTED) {
                return new Outcome(null, Outcome.Code.ERROR_RTD_NOT_PERFORMED, answer.getFailureReason(), requestId);
            }
        } catch (RTDEException e) {
            return e.getOutcome();
        }
        callback.onRequestAccepted(requestId);
        if (mode != DownloadMode.DOWNLOAD_SPECIFIC) {
            return new Outcome(null, Outcome.Code.SUCCESS, null, requestId);
        }
        final Outcome downloaded = processPending(callback, requestId, request.getCardType(), null);
        return new Outcome(downloaded.getState(), downloaded.getCode(), downloaded.getHint(), requestId);
    }

    /**
     * @return the server's answer to a Status query for the request or card id
     */
    public ResponseMessage queryStatus(final String requestId, final QueryMode mode, final ITransactionControllerCallback callback) throws RTDEException {
        return send(new QueryRequest(mode, requestId), callback);
    }

    /**
     * Asks the server to drop a request it keeps; SUCCESS when it was cancelled.
     */
    public Outcome cancelRequest(final ITransactionControllerCallback callback, final String requestId) {
        try {
            final ResponseMessage reply = send(new CancelRequest(requestId), callback);
            for (final StatusResponse status : reply.getStatusResponses()) {
                if (status.getOutcome() != ResponseMessage.RequestOutcome.CANCELLED) {
                    return new Outcome(null, Outcome.Code.ERROR_RTD_NOT_PERFORMED, "Request " + status.getOutcome(), requestId);
                }
            }
            return new Outcome(null, Outcome.Code.SUCCESS, null, requestId);
        } catch (RTDEException e) {
            return e.getOutcome();
        }
    }

    /**
     * Validates the request, posts it in a RequestMessage to the request interface and reads the
     * reply.
     */
    private ResponseMessage send(final Request request, final ITransactionControllerCallback callback) throws RTDEException {
        final Outcome invalid = request.validate();
        if (invalid != null) {
            throw new RTDEException(invalid, invalid.getHint());
        }
        final ConfigManager config = ConfigManager.getInstance();
        final String xml = RequestMessage.generateXML(config.getIntSetting("messageVersion"), config.getDeviceId(), request);
        logger.fine("Sending " + xml);
        final String reply = post(config.getRequestInterfaceURL().toString(), xml, XML, callback);
        logger.fine("Received " + reply);
        try {
            return new Persister().read(ResponseMessage.class, reply, false);
        } catch (Exception e) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_RTD_NOT_PERFORMED, "Unreadable reply"), reply, e);
        }
    }

    /**
     * Posts the body and returns the answer's body; connection failures are retried.
     */
    private String post(final String url, final String body, final MediaType type, final ITransactionControllerCallback callback) throws RTDEException {
        final ConfigManager config = ConfigManager.getInstance();
        final OkHttpClient client = config.getHttpClient();
        final okhttp3.Request httpRequest = new okhttp3.Request.Builder().url(url).post(RequestBody.create(type, body)).build();
        for (int attempt = 1; ; attempt++) {
            try (Response response = client.newCall(httpRequest).execute()) {
                if (!response.isSuccessful()) {
                    throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_RTD_NOT_PERFORMED, "HTTP " + response.code()), url);
                }
                return response.body().string();
            } catch (IOException e) {
                final Outcome outcome = new Outcome(null, Outcome.Code.ERROR_RTD_CONNECTION, e.toString());
                if (attempt > config.getIntSetting("connectRetries")) {
                    throw new RTDEException(outcome, "Cannot reach " + url, e);
                }
                logger.log(Level.WARNING, "Connection to " + url + " failed, retrying", e);
                this.mainHandler.post(() -> callback.onErrorRetrying(outcome));
                try {
                    Thread.sleep(config.getIntSetting("retryDelay"));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new RTDEException(outcome, "Interrupted", ie);
                }
            }
        }
    }
}
