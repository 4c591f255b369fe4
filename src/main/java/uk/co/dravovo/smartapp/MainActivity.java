/*
 * Bridges card-reader framework callbacks to a React Native screen by sending every result as an
 * event on one channel, with a "name" key that tells JavaScript what happened. currentMode, set by
 * startNFC or performPendingRequests, decides what each tap does. Loading and flexi activation
 * take two taps. The first tap snapshots the card's headers and runs pending requests; onComplete
 * then re-arms detection, and the second tap reads products. onReadComplete turns Type22 and
 * Type23 products into maps and emits a completion event whose name depends on the mode. The
 * header snapshots and lastErrorLoading are shared state carried between these callbacks.
 */
package uk.co.dravovo.smartapp;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.DownloadMode;
import com.ixmeto.rtd.enabler.ITSOFramework;
import com.ixmeto.rtd.enabler.TransactionController;
import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.callback.IITSOFrameworkCallback;
import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.types.itso.ipe.Type22;
import com.ixmeto.rtd.enabler.types.itso.ipe.Type23;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRDG;
import com.ixmeto.rtd.enabler.types.itso.vrdg.ValueRecord;
import com.ixmeto.rtd.enabler.types.request.DeductStoredUseRequest;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dravovo.smartapp.utils.ITSOUtils;

public class MainActivity extends ReactActivity implements IDetectCardCallback, IITSOFrameworkCallback, ITransactionControllerCallback {

    private static final String EVENT_NAME = "OTRL_NFC_EVENT";
    /**
     * These formats are shared by every product map, so all dates reach JavaScript as
     * day/month/year strings and flexi times also carry hours and minutes.
     */
    private static DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
    private static DateFormat TIME_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    // State
    private List<DirEntry> existingHeaders = null;
    /**
     * Non-null between the first and second tap of a flexi activation; the second tap only tests
     * it for null and logs its size.
     */
    private List<DirEntry> flexiExistingHeaders = null;
    /**
     * This starts as VIEWING_PRODUCTS. The modes are defined further down.
     */
    private int currentMode = VIEWING_PRODUCTS;
    /**
     * Raw ISRN of the last card read in VIEWING_PRODUCTS mode; deductStoredUse and
     * performPendingRequests use it, so it stays empty until a card has been viewed.
     */
    private String lastSeenIsrn = "";
    /**
     * Reset to empty at the start of each load or flexi cycle, and set by onComplete when a
     * transaction step reports a known error. It reaches JavaScript as "lastError" in the
     * completion event.
     */
    private String lastErrorLoading = "";

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */

    @Override
    protected String getMainComponentName() {
        return "NREApp";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved state is handed to the
        // superclass.
        super.onCreate(null);
    }

    private void sendEvent(String eventName, WritableMap params) {
        ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // Before the React context exists, events are dropped without error, so JavaScript misses
        // anything emitted that early.
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    private void emitError(String errorString) {
        WritableMap params = Arguments.createMap();
        params.putString("name", "ON_READ_ERROR");
        // When errorString is null the event carries only its name, with no "error" key.
        if (errorString != null) {
            params.putString("error", errorString);
        }
        sendEvent(EVENT_NAME, params);
    }
    
    private void emitLog(String msg, String extra) {
        WritableMap params = Arguments.createMap();
        params.putString("name", "ON_LOG");
        params.putString("message", msg);
        params.putString("extra", extra);
        sendEvent(EVENT_NAME, params);   
    }

    // IDetectCardCallback
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCardDetected() {}


    @Override
    public void onCardDetectionError(Outcome.Code code) {
        Log.e("onCardError", "Card error occurred: " + code);
    }

    @Override
    public void onCardDetected(final CardInformation cardInfo) {
        WritableMap params = Arguments.createMap();
        params.putString("name", "ON_CARD_DETECTED");
        sendEvent(EVENT_NAME, params);

        // The formatted ISRN is used only for log events; the transaction calls below take the raw
        // form from getISRN.
        String touchedIsrn = cardInfo.getShellHeader().getFormattedISRN();

        if (currentMode == LOADING_PRODUCTS) {
            // First tap of a load: remember the headers already on the card, then apply pending
            // requests. The outcome arrives in onComplete, which re-arms detection for the second
            // tap.
            if (existingHeaders == null) {
                emitLog("onCardDetected LOADING_PRODUCTS", touchedIsrn);
                Log.d("OTRL", "LOAD performing pending requests...");
                existingHeaders = cardInfo.getIPEHeaderList();
                lastErrorLoading = "";
                TransactionController.getInstance().performPendingRequests(cardInfo.getShellHeader().getISRN(), CardType.ITSO, MainActivity.this);
            } else {
                emitLog("onCardDetected LOADING_PRODUCTS", touchedIsrn);
                Log.d("OTRL", "LOAD determining new products");
                // Second tap: only entries missing from the first-tap snapshot are read, so
                // ON_LOAD_COMPLETE lists just the newly loaded products.
                List<IPEDirEntry> validEntries = determineNewProducts(existingHeaders, cardInfo.getIPEHeaderList());
                ITSOFramework.getInstance().getProducts(MainActivity.this, validEntries.toArray(new DirEntry[validEntries.size()]));
                // Clearing the snapshot makes the next tap in this mode start a new load cycle.
                existingHeaders = null;
            }

        } else if (currentMode == VIEWING_PRODUCTS) {
            emitLog("onCardDetected VIEWING_PRODUCTS", touchedIsrn);
            List<DirEntry> validEntries = cardInfo.getIPEHeaderList();
            ITSOFramework.getInstance().getProducts(MainActivity.this, validEntries.toArray(new DirEntry[validEntries.size()]));
            // Only this mode records the ISRN that later deductions and flexi activation act on.
            lastSeenIsrn = cardInfo.getShellHeader().getISRN();

        } else if (currentMode == FLEXI_ACTIVATION) {
            if (flexiExistingHeaders == null) {
                emitLog("onCardDetected FLEXI_ACTIVATION - performPendingRequests", touchedIsrn);
                Log.d("OTRL", "FLEXI_ACTIVATION - performPendingRequests");
                
                flexiExistingHeaders = cardInfo.getIPEHeaderList();
                lastErrorLoading = "";
                TransactionController.getInstance().performPendingRequests(cardInfo.getShellHeader().getISRN(), CardType.ITSO, MainActivity.this);
            } else {
                emitLog("onCardDetected FLEXI_ACTIVATION - getProducts", touchedIsrn);
                Log.d("OTRL", "FLEXI_ACTIVATION - getProducts - " + flexiExistingHeaders.size()); 
                // Unlike loading, the flexi second tap reads every product on the card, not only
                // the new ones.
                List<DirEntry> validEntries = cardInfo.getIPEHeaderList();
                ITSOFramework.getInstance().getProducts(MainActivity.this, validEntries.toArray(new DirEntry[validEntries.size()]));
                flexiExistingHeaders = null;                
            }
        }

        // Sent after the mode handling on every tap, in every mode, so JavaScript always gets the
        // card number and blocked flag.
        WritableMap introductionMap = Arguments.createMap();
        introductionMap.putString("name", "ON_ISRN_READ");
        introductionMap.putString("isrn", cardInfo.getShellHeader().getFormattedISRN());
        introductionMap.putString("isBlocked", String.valueOf(cardInfo.getShellHeader().isBlocked()));
        sendEvent(EVENT_NAME, introductionMap);
    }

    /**
     * Returns the entries of newHeaders that match no entry of existingHeaders, in card order,
     * skipping non-IPEDirEntry entries in both lists. With existing [A, B] and new [A, B, C], the
     * result is [C]. Each new entry is compared with the whole existing list.
     */
    private List<IPEDirEntry> determineNewProducts(List<DirEntry> existingHeaders, List<DirEntry> newHeaders) {
        List<IPEDirEntry> newProducts = new ArrayList<IPEDirEntry>(newHeaders.size());

        for (DirEntry de : newHeaders) {
            if (!(de instanceof IPEDirEntry)) {
                continue;
            }
            IPEDirEntry newEntry = (IPEDirEntry) de;
            boolean found = false;
            for (DirEntry di : existingHeaders) {
                if (!(di instanceof IPEDirEntry)) {
                    continue;
                }
                IPEDirEntry existingEntry = (IPEDirEntry) di;
                if (isSame(existingEntry, newEntry)) {
                    found = true;
                    break;
                }
            }
            // Entry is not there so add it
            if (!found) {
                newProducts.add(newEntry);
            }
        }
        return newProducts;
    }

    /**
     * Two entries count as the same product when type, subtype, index and OID all match and their
     * expiry dates are equal.
     */
    private boolean isSame(IPEDirEntry e1, IPEDirEntry e2) {
        return e1.getTYP() == e2.getTYP() && e1.getPTYP() == e2.getPTYP() && e1.getIndex() == e2.getIndex() && e1.getOID() == e2.getOID()
                && e1.getExpiryDate().equals(e2.getExpiryDate());
    }

    @Override
    public void onCardRemoved(CardInformation cardInfo) {
        Log.d("OTRL", "Card removed");
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onPause() {
        super.onPause();

        WritableMap params = Arguments.createMap();
        params.putString("name", "ON_PAUSE");
        sendEvent(EVENT_NAME, params);

        // Card detection is turned off whenever the activity pauses. onResume does not turn it
        // back on, so detection waits for a later startNFC call.
        stopNFC();
    }

    @Override
    public void onResume() {
        super.onResume();
        WritableMap params = Arguments.createMap();
        params.putString("name", "ON_RESUME");
        sendEvent(EVENT_NAME, params);
    }

    /*** 
     * 
     * Start the NFC
     * 
     */
    public void startNFC(int mode) {
        try {
            // Registers this activity as the detection callback. If that throws
            // IllegalStateException, currentMode is left unchanged and NFC_STARTED is not sent.
            ITSOFramework.getInstance().detectCard(this, false);
            Log.d("OTRL", "MainActivity.startNFC(" + mode + ")");
            this.currentMode = mode;

            WritableMap params = Arguments.createMap();
            params.putString("name", "NFC_STARTED");
            sendEvent(EVENT_NAME, params);

        } catch (java.lang.IllegalStateException e) {
            Log.d("OTRL", "* ERROR * start NFC" + e);
            emitError("startNFCError");
        }
    }

    /*** 
     * 
     * Stop the NFC
     * 
     */
    public void stopNFC() {
        try {
            // A null callback stops further onCardDetected calls to this activity.
            ITSOFramework.getInstance().detectCard(null, false);

            WritableMap params = Arguments.createMap();
            params.putString("name", "NFC_STOPPED");
            sendEvent(EVENT_NAME, params);

        } catch (java.lang.IllegalStateException e) {
            Log.d("OTRL", "* ERROR * stopNFC" + e);
            emitError("stopNFCError");
        }
    }

    public void deductStoredUse() {
        try {
            // Acts on lastSeenIsrn, so a card must have been read in VIEWING_PRODUCTS mode first.
            // The result comes back through the transaction callbacks onComplete and
            // onErrorRetrying.
            DeductStoredUseRequest sur = new DeductStoredUseRequest(lastSeenIsrn, CardType.ITSO, "07C00352-003D4D", "MyFlexiSeason", 1);
            TransactionController.getInstance().deductStoredUse(sur, DownloadMode.DOWNLOAD_SPECIFIC, MainActivity.this);
        } catch (java.lang.IllegalStateException e) {
            Log.d("OTRL", "* ERROR * stop NF" + e);
            emitError("stopNFCError");
        }
    }
    
    public void performPendingRequests() {
        // Switching mode first makes the resulting onComplete, and the products read on the next
        // tap, follow the flexi branches. flexiExistingHeaders is not reset here, so whatever it
        // holds decides what the next tap does.
        currentMode = FLEXI_ACTIVATION;
        Log.d("OTRL", "performPendingRequests - performPendingRequests");
        TransactionController.getInstance().performPendingRequests(lastSeenIsrn, CardType.ITSO, this);
    } 

    // ITSOFramework callback
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onReadError(Outcome.Code outcomeCode) {
        Log.d("OTRL", "onReadError");
        emitLog("onReadError", outcomeCode.name());

        // Two outcome codes keep their own names; every other read error reaches JavaScript as
        // ERROR_ON_READ_ERROR.
        if (outcomeCode == Outcome.Code.ERROR_CM_NOT_PRESENT) {
            emitError("ERROR_CM_NOT_PRESENT");
        } else if (outcomeCode == Outcome.Code.ERROR_CM_MULTIPLE_PRESENT) {
            emitError("ERROR_CM_MULTIPLE_PRESENT");
        } else {
            emitError("ERROR_ON_READ_ERROR");
        }
    }

    @Override
    public void onQueryComplete(ResponseMessage response) {
        Log.d("OTRL", "onQueryComplete");
    }

    @Override
    public void onReadComplete(List<Product> productList) {
        Log.d("OTRL", "onReadComplete");
        Log.d("OTRL", "productListSize: " + productList.size());

        List<Product> validProducts = new ArrayList<>();
        List<Product> inValidProducts = new ArrayList<>();

        WritableArray parsedProducts = new WritableNativeArray();

        for (Product product : productList) {
            // New product
            Log.d("OTRL", "New product!");
            // Products of any other type are skipped and never reach JavaScript.
            if (product instanceof Type22 || product instanceof Type23) {

                if (ITSOUtils.isExpired(product) || ITSOUtils.isCancelled(product))
                    inValidProducts.add(product);
                else
                    validProducts.add(product);

                boolean isGatePass = ITSOUtils.isGatelinePass(product);

                // Creating a map for the product.
                WritableMap props = new WritableNativeMap();

                props.putString("destinationNlc", ITSOUtils.getDestinationNLC(product));
                props.putBoolean("hasRailcard", ITSOUtils.hasRailcard(product));
                props.putBoolean("isCancelled", ITSOUtils.isCancelled(product));
                props.putBoolean("isExpired", ITSOUtils.isExpired(product));
                props.putBoolean("isTravelcard", ITSOUtils.isTravelcard(product));
                props.putString("originNlc", ITSOUtils.getOriginNLC(product));
                props.putString("passengerText", ITSOUtils.getPassengersText(product));
                props.putString("priceText", ITSOUtils.getPriceText(product));
                props.putString("ticketType", ITSOUtils.getTicketType(product));
                props.putString("travelClass", ITSOUtils.getTravelClass(product));
                props.putString("validityText", ITSOUtils.getValidityText(product));
                props.putString("validUntilText", ITSOUtils.getValidUntilText(product));
                props.putBoolean("isGatePass", isGatePass);

                if (product instanceof Type22) {
                    Type22 type22 = (Type22) product;
                    props.putString("isamId", type22.getIPEInstanceID().getISAMID());
                    props.putString("isamSeqNum", type22.getIPEInstanceID().getISAMSeqNum());
                    // Information for the ticket:
                    props.putBoolean("isFlexi", type22.getIPEDirEntry().getPTYP() == 5);
                    props.putString("exp", DATE_FORMAT.format(type22.getIPEDirEntry().getExpiryDate().getTime()));
                    props.putString("removeDate", String.valueOf(type22.getRemoveDate()));
                    props.putString("productRetailer", String.valueOf(type22.getProductRetailer()));
                    props.putString("issueDate", DATE_FORMAT.format(type22.getIssueDate().getTime()));
                    props.putString("validityCode", String.valueOf(type22.getValidityCode()));
                    props.putString("paymentMethod", type22.getAmountPaid().getMethodOfPayment().name());
                    props.putString("adults", String.valueOf(type22.getNumAdults()));
                    props.putString("children", String.valueOf(type22.getNumChildren()));
                    props.putString("numConcession", String.valueOf(type22.getNumConcession()));
                    props.putString("passDuration", String.valueOf(type22.getPassDuration()));
                    props.putString("validityStartDTS", DATE_FORMAT.format(type22.getValidityStartDTS().getTime()));
                    props.putString("expiryTime", String.valueOf(type22.getExpiryTime()));

                    // Flexi Specific:
                    if (type22.getIPEDirEntry().getPTYP() == 5) {
                        props.putString("remainingPasses", ITSOUtils.getRemainingPasses(type22));
                        // Both flexi times come from the newest typed value record, so they
                        // describe the most recent activation.
                        props.putString("flexiPassExpiry", TIME_DATE_FORMAT.format(type22.getNewestTypedVR().getCurrentPassExpiry().getTime()));
                        props.putString("flexiActivation", TIME_DATE_FORMAT.format(type22.getNewestTypedVR().getDTS().getTime()));
                        props.putString("oid", String.valueOf(type22.getIPEDirEntry().getOID()));
                        // Value records are passed as a JSON string inside the map, so JavaScript
                        // must parse that field itself.
                        props.putString("valueRecords", generateJsonForValueRecords(type22.getVRDGs()));
                    }

                    // Gate passes get no routeCode key; Type23 products below always get one.
                    if (!isGatePass) {
                        props.putString("routeCode", ITSOUtils.getRouteCode(type22));
                    }
                } else if (product instanceof Type23) {
                    Type23 type23 = (Type23) product;
                    props.putString("isamId", type23.getIPEInstanceID().getISAMID());
                    props.putString("isamSeqNum", type23.getIPEInstanceID().getISAMSeqNum());
                    // Information for the ticket:

                    props.putString("exp", DATE_FORMAT.format(type23.getIPEDirEntry().getExpiryDate().getTime()));
                    props.putString("removeDate", String.valueOf(type23.getRemoveDate()));
                    props.putString("productRetailer", String.valueOf(type23.getProductRetailer()));
                    props.putString("issueDate", DATE_FORMAT.format(type23.getIssueDate().getTime()));
                    props.putString("validityCode", String.valueOf(type23.getValidityCode()));
                    props.putString("paymentMethod", type23.getAmountPaid().getMethodOfPayment().name());
                    props.putString("adults", String.valueOf(type23.getNumAdults()));
                    props.putString("children", String.valueOf(type23.getNumChildren()));
                    props.putString("numConcession", String.valueOf(type23.getNumConcession()));

                    // For Type23 the expiry time is formatted as date and time, while Type22 sends
                    // its raw value.
                    props.putString("expiryTime", TIME_DATE_FORMAT.format(type23.getExpiryTime()));
                    props.putString("routeCode", ITSOUtils.getRouteCode(type23));
                }

                parsedProducts.pushMap(props);
            }
        }

        WritableMap params = Arguments.createMap();
        String name;

        // Load and flexi completions carry lastError, which is empty unless onComplete recorded an
        // error during this cycle. For example, after ERROR_RTD_NOT_PERFORMED the next tap's
        // ON_LOAD_COMPLETE carries "ERROR_RTD_NOT_PERFORMED" together with the products.
        switch (currentMode) {
            case LOADING_PRODUCTS:
                params.putString("lastError", lastErrorLoading);
                name = "ON_LOAD_COMPLETE";
                break;
            case FLEXI_ACTIVATION:
                params.putString("lastError", lastErrorLoading);
                name = "ON_FLEXI_COMPLETE";
                break;
            default:
                name = "ON_READ_COMPLETE";
                break;
        }
      
        Log.d("OTRL", "onReadComplete - " + name);
        params.putString("name", name);
        params.putArray("products", parsedProducts);
        sendEvent(EVENT_NAME, params);
    }

    /**
     * Mode values used by currentMode; they only need to be distinct, and currentMode starts as
     * VIEWING_PRODUCTS.
     */
    private static final int LOADING_PRODUCTS = 2;
    private static final int VIEWING_PRODUCTS = 1;
    private static final int FLEXI_ACTIVATION = 3;

    @Override
    public void onComplete(Outcome outcome) {

        Log.d("OTRL", "onComplete: " + outcome.getCode().name());
        Log.d("OTRL", "currentMode: " + currentMode);
        Log.d("OTRL", "hint: " + outcome.getHint());
        Log.d("OTRL", "requestId: " + outcome.getRequestId());
        Log.d("OTRL", "state: " + outcome.getState());

        emitLog("onComplete", outcome.getCode().name());

        if (outcome.getCode().equals(Outcome.Code.SUCCESS)) {
            Log.d("OTRL", "SUCCESS");
            // Re-arming detection after a successful transaction makes the next tap reach
            // onCardDetected with the header snapshot still set, so that tap reads the products.
            ITSOFramework.getInstance().detectCard(this, false);

        } else if (outcome.getCode().equals(Outcome.Code.ERROR_RTD_NO_TXN)) {
            Log.d("OTRL", "LOAD RTD_NO_TXN");

            if (currentMode == LOADING_PRODUCTS) {
                // Nothing to load: the next tap starts a new cycle.
                existingHeaders = null;
                WritableMap params = Arguments.createMap();
                params.putString("name", "ON_LOAD_COMPLETE");
                params.putArray("products", new WritableNativeArray());
                params.putString("status", "NO_TRANSACTION");
                sendEvent(EVENT_NAME, params);
            } else if (currentMode == FLEXI_ACTIVATION) {
                // The flexi cycle still goes on to the product-reading tap, with the error
                // recorded for ON_FLEXI_COMPLETE.
                lastErrorLoading = "ERROR_RTD_NO_TXN";
                ITSOFramework.getInstance().detectCard(this, false);
            }
            

        } else if (outcome.getCode().equals(Outcome.Code.ERROR_RTD_NOT_PERFORMED)) {
            Log.d("OTRL", "ERROR_RTD_NOT_PERFORMED");
            // This outcome is recorded and detection re-armed in every mode, so the cycle still
            // finishes with a read.
            lastErrorLoading = "ERROR_RTD_NOT_PERFORMED";
            ITSOFramework.getInstance().detectCard(this, false);
            
        } else {
            // Any other outcome ends the cycle: both snapshots are cleared, so the next tap starts
            // again with pending requests, and the code name is sent as the error.
            existingHeaders = null;
            flexiExistingHeaders = null;
            Log.d("OTRL", "ERROR onComplete CLEARING HEADERS: " + outcome.getCode().name());
            emitError(outcome.getCode().name());
            
        }
    }

    @Override
    public void onErrorRetrying(Outcome outcome) {
        Toast.makeText(this, "Error, retrying...", Toast.LENGTH_LONG).show();
        emitError("ERROR_ON_ERROR_RETRYING");
    }

    @Override
    public void onRequestAccepted(String requestId) {}

    private String generateJsonForValueRecords(List<VRDG> vrdgs) {
        // Only the first value record group is used.
        List<ValueRecord> vrs = vrdgs.get(0).getValueRecords();

        try {
            JSONArray jsonArrayValueRecords = new JSONArray();
            for (ValueRecord vr : vrs) {
                JSONObject jsonObjectVR = new JSONObject();
                // The transaction type is sent as its enum ordinal, not its name.
                jsonObjectVR.put("txnType", vr.getTxnType().ordinal());
                jsonObjectVR.put("txnSeqNum", vr.getTXNSeqNum());
                jsonObjectVR.put("actionSeqNum", vr.getActionSeqNum());
                jsonObjectVR.put("flexiPassExpiry", "NONE_ANDROID");
                jsonObjectVR.put("flexiActivation", TIME_DATE_FORMAT.format(vr.getDTS().getTime()));
                jsonArrayValueRecords.put(jsonObjectVR);
            }
            return jsonArrayValueRecords.toString();
        } catch (JSONException e) {
            Log.d("OTRL", "ERROR parsing VRDGs");
        }

        // An empty string is returned when JSON building fails, so JavaScript receives
        // "valueRecords" as an empty string.
        return "";
    }
}
