/*
 * Drives the app through Player, which plays scripted steps named by strings, such as 'startNFC',
 * 'tap', 'pause', 'resume', 'send' and 'server stop'. It then reads what reached JavaScript
 * through app.js. Events are kept in order as maps of values, and last(name) returns the latest
 * event with a given name. Each test starts a new Player, which has already played getInfo, and
 * closes it afterwards.
 */
package uk.co.dravovo.smartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmeto.rtd.enabler.types.Outcome;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.app.Player;
import uk.co.dravovo.smartapp.utils.ITSOUtils;

/**
 * The app's jobs as JavaScript sees them: MainActivity and NFCModule joined by the stand-in React
 * Native host, with stand-in cards and RTD server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private static final String CMD2 = "stubs/cards/cmd2.txt";
    /**
     * The ISRN in this step is the CMD2 card's, so the request applies to the card tapped later.
     */
    private static final String ACTIVATE = "send ActivateStoredUse 633597000112345673 07C00352-003D4D MyFlexiSeason";

    private Player app;

    @Before
    public void start() throws Exception {
        // Player is built with null, and getInfo is played at once, so every test starts with that
        // one callback already recorded.
        app = new Player(null);
        app.play("getInfo");
    }

    @After
    public void stop() {
        app.close();
    }

    /**
     * Returns the latest event with this name; events with other names are skipped.
     */
    private Map<String, Object> last(String name) {
        return app.js.last(name);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> products(String event) {
        return (List<Map<String, Object>>) last(event).get("products");
    }

    /** The flexi season's remaining passes in the last event of that name. */
    private Object passes(String event) {
        // The flexi season is expected first in the product list, as viewReadsEachCardKind checks
        // for two-product cards.
        return products(event).get(0).get("remainingPasses");
    }

    @Test
    public void getInfoGivesPlatformAndBuildVersion() {
        assertEquals(1, app.js.callbacks.size());
        // The callback must match getInfo#2 followed by a list whose first item starts with
        // Android and whose second item is not empty.
        assertTrue(app.js.callbacks.get(0), app.js.callbacks.get(0).matches("getInfo#2 \\[Android.*, .+\\]"));
    }

    @Test
    public void detectionStartsStopsAndFollowsTheActivity() throws Exception {
        app.js.events.clear();
        // The tap after stopping gives no event. Pausing while detecting stops NFC, so the tap
        // during the pause is ignored, and resuming reports ON_RESUME without starting NFC again.
        app.play("startNFC s 1", "stopNFC s", "tap " + CMD2, "startNFC s 1", "pause", "tap " + CMD2, "resume");
        assertEquals(Arrays.asList("NFC_STARTED", "NFC_STOPPED", "NFC_STARTED", "ON_PAUSE", "NFC_STOPPED", "ON_RESUME"),
                app.js.names());
        // With NFC unavailable, starting detection reports startNFCError as a read error instead
        // of NFC_STARTED.
        app.play("nonfc", "startNFC s 1");
        assertEquals("startNFCError", last("ON_READ_ERROR").get("error"));
    }

    @Test
    public void viewReadsEachCardKind() throws Exception {
        // Each row gives the card file, the formatted ISRN and the number of products; the CMD4
        // card holds one product, and the others hold two.
        String[][] cards = {{"cmd2", "633597 0001 1234 5673", "2"}, {"cmd3", "633597 0001 2345 6789", "2"},
            {"cmd4", "633597 0000 0654 3210", "1"}, {"cmd7", "633597 0001 7654 3210", "2"}};
        for (String[] card : cards) {
            app.js.events.clear();
            app.play("startNFC v 1", "tap stubs/cards/" + card[0] + ".txt");
            assertTrue(app.js.names().containsAll(Arrays.asList("ON_CARD_DETECTED", "ON_ISRN_READ", "ON_READ_COMPLETE")));
            assertEquals(card[1], last("ON_ISRN_READ").get("isrn"));
            List<Map<String, Object>> products = products("ON_READ_COMPLETE");
            assertEquals(card[0], Integer.parseInt(card[2]), products.size());
            // Two-product cards hold the flexi season first, with 7 passes, and a product with
            // route code 00456 second.
            if (products.size() == 2) {
                assertEquals(true, products.get(0).get("isFlexi"));
                assertEquals("7", products.get(0).get("remainingPasses"));
                assertEquals("00456", products.get(1).get("routeCode"));
            }
        }
        // a time of the next day, in minutes after the start of the day before
        assertEquals(" 1.00", ITSOUtils.itsoTimeAsString(1500));
    }

    @Test
    public void loadReportsOnlyTheNewProductOrNoTransaction() throws Exception {
        // The 'l' mode with 2 takes two taps; the completion event reports only the new product,
        // with ISAM sequence number 000042, and an empty lastError.
        app.play("send LoadProduct 633597000112345673 Weekly DirEntry=B840006EE0 IPE=2C2200002A00002711021C01020001"
                + "00000009C41000000000000000003030343536020251430103107200001A010203040000421122334455667788",
                "startNFC l 2", "tap " + CMD2, "tap " + CMD2);
        assertEquals("", last("ON_LOAD_COMPLETE").get("lastError"));
        assertEquals(1, products("ON_LOAD_COMPLETE").size());
        assertEquals("000042", products("ON_LOAD_COMPLETE").get(0).get("isamSeqNum"));
        // The request has been used, so the next cycle reports NO_TRANSACTION with no products.
        app.play("startNFC l 2", "tap " + CMD2);
        assertEquals("NO_TRANSACTION", last("ON_LOAD_COMPLETE").get("status"));
        assertEquals(0, products("ON_LOAD_COMPLETE").size());
        // a new cycle runs the pending requests again
        app.js.events.clear();
        app.play("startNFC l 2", "tap " + CMD2);
        assertEquals("NO_TRANSACTION", last("ON_LOAD_COMPLETE").get("status"));
    }

    @Test
    public void flexiActivationTakesTwoTapsAndKeepsTheLastError() throws Exception {
        // The activation completes over two taps in the 'f' mode and leaves 6 passes with an empty
        // lastError.
        app.play(ACTIVATE, "startNFC f 3", "tap " + CMD2, "tap " + CMD2);
        assertEquals("", last("ON_FLEXI_COMPLETE").get("lastError"));
        assertEquals("6", passes("ON_FLEXI_COMPLETE"));
        // Repeating with nothing pending ends with ERROR_RTD_NO_TXN as the lastError.
        app.play("startNFC f 3", "tap " + CMD2, "tap " + CMD2);
        assertEquals("ERROR_RTD_NO_TXN", last("ON_FLEXI_COMPLETE").get("lastError"));
    }

    @Test
    public void deductStoredUseTakesOnePassFromTheViewedCard() throws Exception {
        // The deduction applies to the card just viewed, and the next tap reads it again, giving a
        // second ON_READ_COMPLETE that shows 6 passes.
        app.play("startNFC v 1", "tap " + CMD2, "deductStoredUse d", "tap " + CMD2);
        assertEquals(2, app.js.names().stream().filter("ON_READ_COMPLETE"::equals).count());
        assertEquals("6", passes("ON_READ_COMPLETE"));
    }

    @Test
    public void performPendingRequestsRunsTheViewedCardsRequestsInFlexiMode() throws Exception {
        // Called while viewing, the pending requests are run in flexi mode, so the result arrives
        // as ON_FLEXI_COMPLETE after two taps.
        app.play("startNFC v 1", "tap " + CMD2, ACTIVATE, "performPendingRequests", "tap " + CMD2, "tap " + CMD2);
        assertEquals("6", passes("ON_FLEXI_COMPLETE"));
    }

    @Test
    public void errorsReachJavaScriptAsReadErrors() throws Exception {
        // A tap marked 'away' ends in ERROR_CM_NOT_PRESENT as a read error.
        app.play("startNFC v 1", "tap " + CMD2 + " away");
        assertEquals("ERROR_CM_NOT_PRESENT", last("ON_READ_ERROR").get("error"));
        // With the server stopped, the deduction reports retries, with a toast, and then the
        // connection error.
        app.play("startNFC v 1", "tap " + CMD2, "server stop", "deductStoredUse d");
        // The retries are reported on the main thread, the outcome on the worker: their order varies.
        List<Object> errors = app.js.events.stream().map(e -> e.get("error")).collect(Collectors.toList());
        assertTrue(errors.toString(), errors.containsAll(Arrays.asList("ERROR_ON_ERROR_RETRYING", "ERROR_RTD_CONNECTION")));
        assertTrue(ShadowToast.showedToast("Error, retrying..."));
        app.play("server start");
        // Two read codes keep their names; any other one is reported as ERROR_ON_READ_ERROR.
        app.activity.get().onReadError(Outcome.Code.ERROR_CM_MULTIPLE_PRESENT);
        assertEquals("ERROR_CM_MULTIPLE_PRESENT", last("ON_READ_ERROR").get("error"));
        // ERROR_CM_APDU_SW is not one of the two codes that keep their names, so it arrives
        // renamed.
        app.activity.get().onReadError(Outcome.Code.ERROR_CM_APDU_SW);
        assertEquals("ERROR_ON_READ_ERROR", last("ON_READ_ERROR").get("error"));
    }
}
