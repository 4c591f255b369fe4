/*
 * Exercises TransactionController through ITransactionController against an RtdServer started for
 * each test and a StandInCard loaded from the CMD2 card file. setUp initialises
 * AndroidConfigManager, starts the server, builds a CardActivity, enables NFC and taps once, so
 * activity.info holds the card's directory entries before any test runs. Each operation is started
 * through run with a fresh Recorder, and the test then blocks on that Recorder's futures for up to
 * 20 seconds. After an operation, tap reads the card again through ITSOFramework, so the product
 * list shows what the server's download wrote. tearDown stops the server unless a test has already
 * stopped it and cleared the field.
 */
package com.ixmeto.rtd.enabler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.types.itso.ipe.IPE;
import com.ixmeto.rtd.enabler.types.itso.ipe.Type22;
import com.ixmeto.rtd.enabler.types.request.DeductStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.LoadProductRequest;
import com.ixmeto.rtd.enabler.types.response.DownloadStatusResponse;
import com.ixmeto.rtd.enabler.types.response.PendingRequests;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.card.StandInCard;
import standin.rtd.RtdServer;

/**
 * TransactionController as a caller uses it, against the stand-in RTD server and CMD2 card.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionControllerTest {
    /**
     * ISRN that XmlConverterTest reads from the CMD2 card, so every request and status query here
     * refers to the card being tapped.
     */
    private static final String ISRN = "633597000112345673";
    /** Directory entry TYP 23, PTYP 2, OID 1, expiry 10003 and a Type23 (instance ID ...000009). */
    private static final String ENTRY = "B880006713";
    /**
     * Product bytes sent as the IPE parameter of load(); after the download, the test finds ISAM
     * sequence number 000009 on the product they add.
     */
    private static final String IPE_HEX = "2C2200002A00002711021C0102000100000009C4100000000000000000303034"
            + "3536020251430103107200001A010203040000091122334455667788";

    /** Holds the card detection result. */
    public static class CardActivity extends Activity implements IDetectCardCallback {
        /**
         * Set when a tap is detected; tap() reads the directory entries from it, so detection and
         * a tap must come before any read of this field.
         */
        CardInformation info;

        /**
         * Only the overload with card information is recorded; errors and removal are ignored, so
         * a failed tap leaves the previous info in place.
         */
        @Override public void onCardDetected() {}
        @Override public void onCardDetected(CardInformation cardInfo) { this.info = cardInfo; }
        @Override public void onCardDetectionError(Outcome.Code code) {}
        @Override public void onCardRemoved(CardInformation cardInfo) {}
    }

    /** Records the callbacks of one operation. */
    static class Recorder implements ITransactionControllerCallback {
        /**
         * Completed by onComplete; outcome() waits on it, so an operation that never completes
         * fails the test after 20 seconds instead of hanging.
         */
        final CompletableFuture<Outcome> done = new CompletableFuture<>();
        /**
         * Completed by onQueryComplete, which queryStatus uses instead of onComplete, so status
         * reads wait on this future.
         */
        final CompletableFuture<ResponseMessage> query = new CompletableFuture<>();
        /**
         * A synchronized list, so a callback thread can add IDs while the test thread reads them
         * without extra locking.
         */
        final List<String> accepted = Collections.synchronizedList(new ArrayList<>());
        /**
         * A plain list, because entries are only added on the main looper (checked below) and read
         * after the test has idled that looper.
         */
        final List<Outcome> retrying = new ArrayList<>();

        @Override public void onComplete(Outcome outcome) { done.complete(outcome); }
        @Override public void onQueryComplete(ResponseMessage response) { query.complete(response); }
        @Override public void onRequestAccepted(String requestId) { accepted.add(requestId); }
        @Override public void onErrorRetrying(Outcome outcome) {
            // Fails unless the retry is reported on the main looper; the retry test idles the main
            // looper before it reads this list.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            retrying.add(outcome);
        }

        Outcome outcome() throws Exception {
            return done.get(20, TimeUnit.SECONDS);
        }
    }

    private RtdServer server;
    private CardActivity activity;
    private StandInCard card;

    @Before
    public void setUp() throws Exception {
        AndroidConfigManager.initialise(RuntimeEnvironment.getApplication());
        server = RtdServer.start(RtdServer.settings());
        activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        StandInCard.enableNfc(activity);
        card = StandInCard.load("stubs/cards/cmd2.txt");
        // This first tap fills activity.info, which every test needs for the card's directory
        // entries.
        tap();
    }

    @After
    public void tearDown() {
        // A test that stops the server itself sets the field to null, so tearDown does not stop it
        // a second time.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Arms detection, taps the card so CardActivity receives its information, then reads the
     * product for every directory entry. Comparing the size of the list before and after an
     * operation shows whether a product was added.
     */
    private List<Product> tap() throws Exception {
        ITSOFramework.getInstance().detectCard(activity, false);
        card.tap(activity);
        return ITSOFramework.getInstance().getProducts(activity.info.getIPEHeaderList().toArray(new DirEntry[0]));
    }

    /**
     * Returns as soon as the operation has been started; callers wait through outcome() or the
     * query future.
     */
    private static Recorder run(Consumer<Recorder> call) {
        Recorder recorder = new Recorder();
        call.accept(recorder);
        return recorder;
    }

    /**
     * Builds a new request on each call, with the DirEntry and IPE product parameters set from the
     * constants above.
     */
    private static LoadProductRequest load() {
        return new LoadProductRequest(ISRN, CardType.ITSO, "Anytime").addProductParam("DirEntry", ENTRY).addProductParam("IPE", IPE_HEX);
    }

    @Test
    public void loadedProductIsDownloadedByPendingRequests() throws Exception {
        ITransactionController tc = TransactionController.getInstance();
        // With DEFERRED the load is accepted and reported as SUCCESS, but the card still shows two
        // products until performPendingRequests downloads it.
        Recorder loaded = run(r -> tc.loadProduct(load(), DownloadMode.DEFERRED, r));
        assertEquals(Outcome.Code.SUCCESS, loaded.outcome().getCode());
        assertEquals(1, loaded.accepted.size());
        assertEquals(2, tap().size());

        // Running the pending requests writes the product, so the next tap finds three products,
        // the new one last.
        assertEquals(Outcome.Code.SUCCESS, run(r -> tc.performPendingRequests(r)).outcome().getCode());
        List<Product> products = tap();
        assertEquals(3, products.size());
        assertEquals("000009", ((IPE) products.get(2)).getIPEInstanceID().getISAMSeqNum());
        assertEquals(2, ((IPE) products.get(2)).getIPEDirEntry().getPTYP());

        // The pending request was used up, so a second run finds nothing to do and reports
        // ERROR_RTD_NO_TXN.
        assertEquals(Outcome.Code.ERROR_RTD_NO_TXN, run(r -> tc.performPendingRequests(r)).outcome().getCode());
        // the held card reads the sector it read last again after the start message's SELECT
        List<DirEntry> entries = activity.info.getIPEHeaderList();
        assertEquals(1, ITSOFramework.getInstance().getProducts(entries.subList(entries.size() - 1, entries.size()).toArray(new DirEntry[0])).size());

        // Every exchange is challenged once and then sent with Basic credentials; the download
        // rounds after the first send back the session cookie.
        List<String> exchanges = server.exchanges();
        // Exchanges come in pairs: each even index holds the 401 challenge and the next index the
        // authenticated 200. An odd count would make get(i + 1) throw.
        for (int i = 0; i < exchanges.size(); i += 2) {
            assertTrue(exchanges.get(i), exchanges.get(i).contains(" 401 "));
            assertTrue(exchanges.get(i + 1), exchanges.get(i + 1).contains(" 200 "));
        }
        // Indexes 5 and 7 are the authenticated halves of the third and fourth pairs, and both
        // carry the RTDSESSION cookie.
        assertTrue(exchanges.get(5), exchanges.get(5).startsWith("/rtd/download 200 RTDSESSION="));
        assertTrue(exchanges.get(7), exchanges.get(7).startsWith("/rtd/download 200 RTDSESSION="));
    }

    @Test
    public void deductStoredUseDownloadsAtOnce() throws Exception {
        // Remaining passes on the newest value record of the card's Type22 product, read before
        // the deduction.
        int before = flexi(tap()).getNewestTypedVR().getNumRemainingPasses();
        Recorder deducted = run(r -> TransactionController.getInstance().deductStoredUse(
                new DeductStoredUseRequest(ISRN, CardType.ITSO, "07C00352-003D4D", "MyFlexiSeason", 1), DownloadMode.DOWNLOAD_SPECIFIC, r));
        assertEquals(Outcome.Code.SUCCESS, deducted.outcome().getCode());
        // The ID passed to onRequestAccepted must be the same one the final outcome carries.
        assertEquals(deducted.accepted.get(0), deducted.outcome().getRequestId());
        assertEquals(before - 1, flexi(tap()).getNewestTypedVR().getNumRemainingPasses());
    }

    /**
     * Returns the first Type22 in the list; a card without one fails the test with an
     * AssertionError.
     */
    private static Type22 flexi(List<Product> products) {
        for (Product p : products) {
            if (p instanceof Type22) {
                return (Type22) p;
            }
        }
        throw new AssertionError("no flexi product");
    }

    @Test
    public void queryStatusListsKeptRequestsAndCancelRemovesOne() throws Exception {
        ITransactionController tc = TransactionController.getInstance();
        // Two identical deferred loads are kept as separate requests, so a status query by card ID
        // lists two load responses.
        String first = run(r -> tc.loadProduct(load(), DownloadMode.DEFERRED, r)).outcome().getRequestId();
        assertEquals(Outcome.Code.SUCCESS, run(r -> tc.loadProduct(load(), DownloadMode.DEFERRED, r)).outcome().getCode());
        assertEquals(2, status(tc).getLoadProductResponses().size());

        // Cancelling the first leaves one load response, whose ID must differ from the cancelled
        // one, and no delete responses.
        assertEquals(Outcome.Code.SUCCESS, run(r -> tc.cancelRequest(first, r)).outcome().getCode());
        DownloadStatusResponse left = status(tc);
        assertEquals(1, left.getLoadProductResponses().size());
        assertTrue(!first.equals(left.getLoadProductResponses().get(0).getRequestId()));
        assertNull(left.getDeleteProductResponse());
        assertTrue(left.getDeleteProductResponses().isEmpty());
        // A query by request ID for an ID the server does not know still returns a
        // pending-requests entry, but it has no load product response.
        PendingRequests none = run(r -> tc.queryStatus("unknown", QueryMode.BY_REQUEST_ID_PROCESS_ONLY, r)).query.get(20, TimeUnit.SECONDS).getPendingRequests().get(0);
        assertNull(none.getLoadProductResponse());
    }

    private static DownloadStatusResponse status(ITransactionController tc) throws Exception {
        // Queries by card ID and returns the first download status response from the
        // onQueryComplete result.
        return run(r -> tc.queryStatus(ISRN, QueryMode.BY_CARD_ID, r)).query.get(20, TimeUnit.SECONDS).getDownloadStatusResponses().get(0);
    }

    @Test
    public void invalidRequestBusyControllerAndRetries() throws Exception {
        ITransactionController tc = TransactionController.getInstance();
        // A null card ID is rejected before any network call, which the empty exchange list
        // confirms.
        Outcome denied = run(r -> tc.loadProduct(new LoadProductRequest(null, CardType.ITSO, "Anytime"), DownloadMode.DEFERRED, r)).outcome();
        assertEquals(Outcome.Code.DENIED_PARAMETER_VALIDATION, denied.getCode());
        assertEquals("Card ID null", denied.getHint());
        assertTrue(server.exchanges().isEmpty());
        // a task whose engine throws (no query mode) leaves the controller free
        tc.queryStatus(ISRN, null, new Recorder());
        Recorder next = null;
        // While an operation is running, cancelRequest throws IllegalStateException. This loop
        // polls up to 100 times at 50 ms, about 5 seconds, until the failing task has released the
        // controller.
        for (int i = 0; next == null && i < 100; i++) {
            try {
                next = run(r -> tc.cancelRequest("x", r));
            } catch (IllegalStateException busy) {
                Thread.sleep(50);
            }
        }
        assertEquals(Outcome.Code.ERROR_RTD_NOT_PERFORMED, next.outcome().getCode());

        // Clearing the field after stopping the server keeps tearDown from stopping it again.
        server.stop();
        server = null;
        Recorder unreachable = run(r -> tc.queryStatus(ISRN, QueryMode.BY_CARD_ID, r));
        // While the unreachable query is still retrying, the controller stays busy and refuses a
        // second operation.
        assertThrows(IllegalStateException.class, () -> tc.cancelRequest("x", new Recorder()));
        assertEquals(Outcome.Code.ERROR_RTD_CONNECTION, unreachable.outcome().getCode());
        // Retry reports are posted to the main looper, and idling it delivers them before they are
        // counted. Three are expected, and the first carries the same connection error as the
        // final outcome.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, unreachable.retrying.size());
        assertEquals(Outcome.Code.ERROR_RTD_CONNECTION, unreachable.retrying.get(0).getCode());
    }

    @Test
    public void loggedRecordReachesLogcat() {
        // The test fails unless a java.util.logging warning shows up in ShadowLog at WARN level,
        // tagged with the logger's full name.
        Logger.getLogger("com.ixmeto.rtd.enabler.Probe").warning("probe record");
        assertTrue(ShadowLog.getLogsForTag("com.ixmeto.rtd.enabler.Probe").stream()
                .anyMatch(l -> l.type == Log.WARN && l.msg.equals("probe record")));
    }
}
