/*
 * Runs ITSOFramework under Robolectric. Each test loads a card image from stubs/cards, arms
 * detection, taps the card, and then waits on the Reader activity's queue first for the card
 * information and then for the product list. read checks the card kind and formatted ISRN before
 * it asks for the products of every IPE header. assertSeasonAndTicket checks the products shared
 * by the CMD2, CMD3 and CMD7 images. The last test covers one-shot detection, a card removed
 * before reading, a tag that is not ITSO, stopped detection and a device without NFC hardware.
 */
package com.ixmeto.rtd.enabler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.Application;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.callback.IITSOFrameworkCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardType;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.types.itso.ipe.Type22;
import com.ixmeto.rtd.enabler.types.itso.ipe.Type23;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.card.StandInCard;

/**
 * Card detection and reading through the first commit's ITSOCard kinds, on the stand-in cards of
 * stubs/cards, a tap being ShadowNfcAdapter.dispatchTagDiscovered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ITSOFrameworkTest {

    /** An activity recording what the framework reports. */
    public static class Reader extends Activity implements IDetectCardCallback, IITSOFrameworkCallback {
        /**
         * Every callback except the no-argument onCardDetected adds its argument here in arrival
         * order, so a test takes card information, product lists and error codes one at a time.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        @Override public void onCardDetected() {}
        @Override public void onCardDetected(CardInformation cardInfo) { events.add(cardInfo); }
        @Override public void onCardDetectionError(Outcome.Code code) { events.add(code); }
        @Override public void onCardRemoved(CardInformation cardInfo) {}
        @Override public void onReadComplete(List<Product> products) { events.add(products); }
        @Override public void onReadError(Outcome.Code code) { events.add(code); }

        /**
         * Waits up to 10 seconds and returns null on timeout, so a missing event shows up as a
         * failed check instead of a hang.
         */
        Object next() throws InterruptedException {
            return events.poll(10, TimeUnit.SECONDS);
        }
    }

    private Reader reader;
    private final ITSOFramework framework = ITSOFramework.getInstance();

    @Before
    public void setUp() {
        // setup() runs the activity through its lifecycle up to resumed before NFC is enabled for
        // it.
        reader = Robolectric.buildActivity(Reader.class).setup().get();
        StandInCard.enableNfc(reader);
    }

    /** Arms detection, taps the image's card and reads the products of all its entries. */
    @SuppressWarnings("unchecked")
    private List<Product> read(StandInCard card, ITSOCardType kind, String isrn) throws Exception {
        framework.detectCard(reader, false);
        card.tap(reader);
        // The first event must be the card information; an error code here fails the cast instead.
        CardInformation info = (CardInformation) reader.next();
        assertEquals(kind, info.getCardType());
        assertEquals(isrn, info.getShellHeader().getFormattedISRN());
        // Products are requested for every IPE header found at detection, and the checks below
        // expect them back in that order.
        framework.getProducts(reader, info.getIPEHeaderList().toArray(new DirEntry[0]));
        return (List<Product>) reader.next();
    }

    /** The flexi season and the ticket that the CMD2, CMD3 and CMD7 images hold. */
    private static void assertSeasonAndTicket(List<Product> products) {
        // The season must come first and the ticket second.
        assertEquals(2, products.size());
        Type22 flexi = (Type22) products.get(0);
        assertEquals(5, flexi.getIPEDirEntry().getPTYP());
        assertEquals("07C00352", flexi.getIPEInstanceID().getISAMID());
        assertEquals("003D4D", flexi.getIPEInstanceID().getISAMSeqNum());
        // The remaining passes are read from the newest typed value record.
        assertEquals(7, flexi.getNewestTypedVR().getNumRemainingPasses());
        assertEquals(2, flexi.getNumChildren());
        Type23 ticket = (Type23) products.get(1);
        assertEquals(1, ticket.getIPEDirEntry().getPTYP());
        assertEquals(2, ticket.getNumAdults());
    }

    @Test
    public void readsCmd2ByPathAndByFid() throws Exception {
        assertSeasonAndTicket(read(StandInCard.load("stubs/cards/cmd2.txt"), ITSOCardType.CMD2, "633597 0001 1234 5673"));
        // the parameter EF names the ITSO DF by its FID, whose EF 01 holds the shell
        Path byFid = Files.createTempFile("cmd2", ".txt");
        // Rewrites the same image into a temporary file, with the parameter EF line swapped and an
        // EF 01 holding the shell added. Reading it must give the same ISRN and the same products
        // as the read by path.
        Files.write(byFid, new String(Files.readAllBytes(Paths.get("stubs/cards/cmd2.txt")), StandardCharsets.UTF_8)
                .replace("ef 0F C30101C7022000", "ef 0F C30101C6022000\nef 01 18106335970001123456730100002EE0401006070000ABCD")
                .getBytes(StandardCharsets.UTF_8));
        assertSeasonAndTicket(read(StandInCard.load(byFid.toString()), ITSOCardType.CMD2, "633597 0001 1234 5673"));
    }

    @Test
    public void readsCmd3() throws Exception {
        assertSeasonAndTicket(read(StandInCard.load("stubs/cards/cmd3.txt"), ITSOCardType.CMD3, "633597 0001 2345 6789"));
        // getCard returns the card just read, whose sector 0 is 48 bytes in this image.
        assertEquals(48, framework.getCard().getSectorSize(0));
    }

    @Test
    public void readsCmd7() throws Exception {
        assertSeasonAndTicket(read(StandInCard.load("stubs/cards/cmd7.txt"), ITSOCardType.CMD7, "633597 0001 7654 3210"));
    }

    @Test
    public void readsCmd4() throws Exception {
        // The ISRN follows ITSOShellCMD4's fixed parts: IIN 633597, OID 0000, a 0 in front of the
        // six shell digits 654321, and check digit 0.
        List<Product> products = read(StandInCard.load("stubs/cards/cmd4.txt"), ITSOCardType.CMD4, "633597 0000 0654 3210");
        assertEquals(1, products.size());
        Type23 ticket = (Type23) products.get(0);
        assertEquals(1000, ticket.getAmountPaid().getAmount());
    }

    @Test
    public void detectionIsOneShotAndReportsFailures() throws Exception {
        StandInCard card = StandInCard.load("stubs/cards/cmd2.txt");
        read(card, ITSOCardType.CMD2, "633597 0001 1234 5673");
        // read: a second tap is not read until detection is armed again
        card.tap(reader);
        // poll() without a timeout returns null at once when the queue is empty, so this checks
        // that the second tap queued nothing.
        assertNull(reader.events.poll());

        // the card taken away before its products are read
        framework.detectCard(reader, false);
        card.tap(reader);
        CardInformation info = (CardInformation) reader.next();
        // The card goes away between detection and the product read, so the read reports
        // ERROR_CM_NOT_PRESENT instead of a product list.
        card.remove();
        framework.getProducts(reader, info.getIPEHeaderList().toArray(new DirEntry[0]));
        assertEquals(Outcome.Code.ERROR_CM_NOT_PRESENT, reader.next());

        // a tag that is no ITSO card of any kind
        framework.detectCard(reader, false);
        // The tag carries only these NFC-A values and nothing of an ITSO card, so detection must
        // report ERROR_CM_UNSUPPORTED.
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x09);
        nfcA.putByteArray("atqa", new byte[] { 4, 0 });
        Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.NFC_A }, new Bundle[] { nfcA }, 0);
        Shadows.shadowOf(NfcAdapter.getDefaultAdapter(reader)).dispatchTagDiscovered(tag);
        assertEquals(Outcome.Code.ERROR_CM_UNSUPPORTED, reader.next());

        // stopped detection takes no taps; without an NFC adapter detection cannot start
        framework.detectCard(null, false);
        card.tap(reader);
        assertNull(reader.events.poll());
        // Without NFC hardware, detectCard throws IllegalStateException instead of reporting a
        // code through a callback.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertThrows(IllegalStateException.class, () -> framework.detectCard(reader, false));
    }
}
