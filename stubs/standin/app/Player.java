// Stands in for a person with a phone and the app's JavaScript (neither can be had here): plays script lines.
package standin.app;

import com.facebook.react.ReactApplication;
import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.request.ActivateStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.LoadProductRequest;
import com.ixmeto.rtd.enabler.types.request.ModifyRequest;
import com.ixmeto.rtd.enabler.types.request.RequestMessage;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.card.StandInCard;
import standin.rtd.RtdServer;
import uk.co.dravovo.smartapp.MainActivity;

/**
 * Starts the app as Android would (MainApplication, then MainActivity from the manifest) with the
 * stand-in RTD server, and plays one script line at a time, waiting each time until the app is at
 * rest. Must run under Robolectric. The lines:
 * <pre>
 * getInfo | startNFC MESSAGE MODE | stopNFC MESSAGE | deductStoredUse MESSAGE | performPendingRequests
 *                               NFCModule's methods, called by name (callbacks are recorded)
 * pause | resume                the activity goes to the background and comes back
 * tap IMAGE [away]              a card image file is held to the phone (away: taken off once detected)
 * remove                        the card is taken away
 * nonfc                         the device has no NFC
 * send LoadProduct ISRN NAME KEY=VALUE...        a request to the RTD server from another caller
 * send ActivateStoredUse ISRN IDENTIFIER NAME
 * server stop | server start    the RTD server goes down or comes back
 * </pre>
 * A card image keeps what was written to it for the rest of the run.
 */
public class Player {

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    public final JsSide js;
    private final PrintStream out;
    public final ActivityController<MainActivity> activity;
    private final Map<String, StandInCard> cards = new HashMap<>();
    private StandInCard held;
    private RtdServer server;

    /** out receives the events, callbacks and replies, or null for none. */
    public Player(PrintStream out) throws Exception {
        this.out = out;
        ReactApplication application = (ReactApplication) RuntimeEnvironment.getApplication();
        js = new JsSide(application.getReactNativeHost().getReactInstanceManager(), out);
        server = RtdServer.start(RtdServer.settings());
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        StandInCard.enableNfc(activity.get());
        JsSide.settle();
    }

    /** Plays lines; words are split at spaces ("quoted words" keep theirs), # starts a comment. */
    public void play(String... lines) throws Exception {
        for (String line : lines) {
            List<String> words = new ArrayList<>();
            Matcher m = WORD.matcher(line.replaceFirst("#.*", ""));
            while (m.find()) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            if (!words.isEmpty()) {
                print("> " + String.join(" ", words));
                run(words.get(0), words.subList(1, words.size()).toArray(new String[0]));
                JsSide.settle();
                if (out != null && ShadowToast.shownToastCount() > 0) {
                    print("toast \"" + ShadowToast.getTextOfLatestToast() + "\" shown " + ShadowToast.shownToastCount() + " time(s)");
                    ShadowToast.reset();
                }
            }
        }
    }

    private void run(String command, String[] args) throws Exception {
        switch (command) {
            case "pause":
                activity.pause();
                break;
            case "resume":
                activity.resume();
                break;
            case "nonfc":
                ShadowNfcAdapter.setNfcHardwareExists(false);
                break;
            case "tap":
                StandInCard card = cards.computeIfAbsent(args[0], StandInCard::load);
                js.onCardDetected = args.length > 1 && args[1].equals("away") ? card::remove : null;
                held = card;
                card.tap(activity.get());
                break;
            case "remove":
                held.remove();
                break;
            case "send":
                print("server replied: " + send(args));
                break;
            case "server":
                if (args[0].equals("stop")) {
                    server.stop();
                } else {
                    server = RtdServer.start(RtdServer.settings());
                }
                break;
            default:
                js.call("NFCModule", command, args);
        }
    }

    /** Sends a LoadProduct or ActivateStoredUse request to the RTD server as a back office would. */
    private static String send(String[] args) throws Exception {
        ModifyRequest request;
        if (args[0].equals("LoadProduct")) {
            LoadProductRequest load = new LoadProductRequest(args[1], CardType.ITSO, args[2]);
            for (String param : Arrays.copyOfRange(args, 3, args.length)) {
                load.addProductParam(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
            }
            request = load;
        } else if (args[0].equals("ActivateStoredUse")) {
            request = new ActivateStoredUseRequest(args[1], CardType.ITSO, args[2], args[3]);
        } else {
            throw new IllegalArgumentException("send LoadProduct or ActivateStoredUse, not " + args[0]);
        }
        request.setRequestId("BO_" + System.nanoTime());
        return RtdServer.submit(RtdServer.settings(), RequestMessage.generateXML(1, "backoffice", request));
    }

    /** Stops the RTD server. */
    public void close() {
        server.stop();
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
