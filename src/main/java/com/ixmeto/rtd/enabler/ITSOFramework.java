package com.ixmeto.rtd.enabler;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;

import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.callback.IITSOFrameworkCallback;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUHelper;
import com.ixmeto.rtd.enabler.types.card.MifareClassicHelper;
import com.ixmeto.rtd.enabler.types.card.UltralightHelper;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCard;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardCMD2;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardCMD3;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardCMD4;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardCMD7;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.types.itso.ipe.ProductFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Logger;

/**
 * Entry point for reading ITSO cards. detectCard arms NFC reader mode on the callback's activity;
 * the next tag is matched to a card kind by its technologies (IsoDep: CMD2, else CMD7; MifareClassic:
 * CMD3; MifareUltralight: CMD4), read, and held for getProducts and for transactions. Detection is
 * one-shot: a card that has been read disarms it, and detectCard arms it again.
 */
public class ITSOFramework {

    private static final Logger logger = Logger.getLogger(ITSOFramework.class.getName());

    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    private static ITSOFramework instance;

    /** Receives the next card read; null when detection is disarmed. */
    private volatile IDetectCardCallback detectCallback;
    private boolean continuous;
    /** The activity reader mode is enabled on, or null. */
    private Activity readerActivity;
    /** The card read last. */
    private volatile ITSOCard card;

    public static synchronized ITSOFramework getInstance() {
        if (instance == null) {
            instance = new ITSOFramework();
        }
        return instance;
    }

    /**
     * Arms detection for one card, or stops it when callback is null.
     *
     * @param callback   the activity (an IDetectCardCallback) whose reader mode takes the tags
     * @param continuous true keeps detection armed after a card has been read
     * @throws IllegalStateException when detection cannot run: no activity, no NFC adapter, or NFC off
     */
    public synchronized void detectCard(IDetectCardCallback callback, boolean continuous) {
        if (callback == null) {
            detectCallback = null;
            if (readerActivity != null) {
                NfcAdapter adapter = adapterOf(readerActivity);
                adapter.disableReaderMode(readerActivity);
                readerActivity = null;
            }
            return;
        }
        if (!(callback instanceof Activity)) {
            throw new IllegalStateException("Card detection needs the callback to be an Activity");
        }
        Activity activity = (Activity) callback;
        NfcAdapter adapter = adapterOf(activity);
        if (readerActivity != null && readerActivity != activity) {
            adapter.disableReaderMode(readerActivity);
        }
        adapter.enableReaderMode(activity, this::onTagDiscovered, READER_FLAGS, null);
        readerActivity = activity;
        detectCallback = callback;
        this.continuous = continuous;
    }

    private static NfcAdapter adapterOf(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) {
            throw new IllegalStateException("This device has no NFC adapter");
        }
        if (!adapter.isEnabled()) {
            throw new IllegalStateException("NFC is turned off");
        }
        return adapter;
    }

    /**
     * Reader mode callback, on the thread that delivers the tag.
     */
    private void onTagDiscovered(Tag tag) {
        IDetectCardCallback callback = detectCallback;
        if (callback == null) {
            logger.info("Tag ignored, detection is not armed: " + tag);
            return;
        }
        callback.onCardDetected();
        ITSOCard read;
        try {
            read = readCard(tag);
        } catch (RTDEException e) {
            logger.warning("Tag not read: " + e.getMessage());
            callback.onCardDetectionError(e.getOutcome().getCode());
            return;
        }
        synchronized (this) {
            if (detectCallback != callback) {
                return;
            }
            card = read;
            if (!continuous) {
                detectCallback = null;
            }
        }
        callback.onCardDetected(read);
    }

    /**
     * Reads the tag as the first card kind its technologies allow.
     */
    private ITSOCard readCard(Tag tag) throws RTDEException {
        String timeStamp = CalendarUtils.getRTDSFormattedDateWithTime(Calendar.getInstance());
        try {
            IsoDep isoDep = IsoDep.get(tag);
            if (isoDep != null) {
                APDUHelper helper = new APDUHelper(isoDep);
                try {
                    return new ITSOCardCMD2(helper, timeStamp);
                } catch (RTDEException e) {
                    if (e.getOutcome().getCode() == Outcome.Code.ERROR_CM_NOT_PRESENT) {
                        throw e;
                    }
                    logger.info("Not a CMD2 card: " + e.getMessage());
                }
                return new ITSOCardCMD7(helper, timeStamp);
            }
            MifareClassic mifareClassic = MifareClassic.get(tag);
            if (mifareClassic != null) {
                return new ITSOCardCMD3(new MifareClassicHelper(mifareClassic), timeStamp);
            }
            MifareUltralight ultralight = MifareUltralight.get(tag);
            if (ultralight != null) {
                return new ITSOCardCMD4(new UltralightHelper(ultralight), timeStamp);
            }
        } catch (RuntimeException e) {
            // Bytes that no card kind can parse.
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "Card not readable: " + e, e);
        }
        throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "No ITSO card kind reads " + tag);
    }

    /**
     * The card read last, for operations that talk to it (downloads); null before the first read.
     */
    public ITSOCard getCard() {
        return card;
    }

    /**
     * Reads the products of the given entries of the held card on a worker thread; the result goes
     * to callback.onReadComplete, a failure to onReadError.
     */
    public void getProducts(IITSOFrameworkCallback callback, DirEntry[] entries) {
        new ReadProductsOperation(this, callback, entries).start();
    }

    /**
     * Reads the products of the given entries from the held card: each entry's sectors in the order
     * of its chain in the directory's SCT, joined by the product factory. Entries whose state is
     * UNUSED hold no product and are skipped.
     */
    public List<Product> getProducts(DirEntry[] entries) throws RTDEException {
        ITSOCard held = card;
        if (held == null) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_NOT_PRESENT), "No card has been read");
        }
        byte[] sct = held.getDirFile().getSct();
        int numSectors = held.getShellHeader().getNumSectors();
        List<Product> products = new ArrayList<Product>(entries.length);
        for (DirEntry entry : entries) {
            if (entry instanceof IPEDirEntry
                    && ((IPEDirEntry) entry).getProductState() == IPEDirEntry.ProductState.UNUSED) {
                continue;
            }
            List<byte[]> sectors = new ArrayList<byte[]>();
            List<Integer> chain = new ArrayList<Integer>();
            int sector = entry.getIndex() + 1;
            while (true) {
                chain.add(sector);
                sectors.add(held.readSector(sector));
                if (sct == null || sector > sct.length) {
                    break;
                }
                int next = sct[sector - 1];
                if (next < 1 || next > numSectors - 3 || chain.contains(next)) {
                    break;
                }
                sector = next;
            }
            products.add(ProductFactory.createProduct(entry, sectors));
        }
        return products;
    }

    /**
     * An operation on the held card, run on its own thread, reporting to the callback.
     */
    public abstract class FrameworkOperation extends Thread {

        private final IITSOFrameworkCallback callback;

        public FrameworkOperation(IITSOFrameworkCallback callback) {
            this.callback = callback;
        }

        public abstract List<Product> doOperation() throws RTDEException;

        @Override
        public final void run() {
            List<Product> products;
            try {
                products = doOperation();
            } catch (RTDEException e) {
                logger.warning("Operation failed: " + e.getMessage());
                callback.onReadError(e.getOutcome().getCode());
                return;
            }
            callback.onReadComplete(products);
        }
    }
}
