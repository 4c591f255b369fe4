// Stand-in for the RTD server (the real one, which keeps the requests and commands the cards, is
// not rebuilt here): serves the request and download interfaces of the SDK's settings on loopback.
package standin.rtd;

import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;
import com.ixmeto.rtd.enabler.types.itso.ParameterEF;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage.DownloadFailureReason;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage.RequestOutcome;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import okio.ByteString;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One HTTP server on the host and port of the settings' interface URLs (127.0.0.1), asking HTTP
 * Basic credentials (user, password) on both interfaces.
 * <ul>
 * <li>Request interface: takes a RequestMessage (XML). Modify requests are kept per card id and
 * answered with an UpdateRequestResponse (ACCEPTED, or REJECTED without a request id or card id);
 * Status lists the kept requests of a request id or card id (mode DOWNLOAD: DownloadStatusResponse,
 * mode REQUEST: PendingRequests, only those not yet downloaded); Cancel drops pending requests
 * (StatusResponse CANCELLED, or the request's state / NOT_FOUND).</li>
 * <li>Download interface: the session protocol of TransactionEngine. The session id travels in the
 * cookie RTDSESSION. From the start message the server takes the card's shell and parameter EF
 * (for a CMD2 card: "...,shell hex,parameter EF hex,challenge hex"), picks the card's pending
 * LoadProduct, DeductStoredUse and ActivateStoredUse requests (limited to the transaction id when
 * one is given: a request id or the card id), reads the card's sectors with APDUs in the next
 * round, then sends the commands that carry the requests out (CardImage), and ends with SUCCESS,
 * ERROR_RTD_NO_TXN or ERROR_RTD_NOT_PERFORMED. Other request kinds are kept and reported only.</li>
 * </ul>
 * LoadProduct takes the parameters IPE (the product's bytes, hex) and DirEntry (its 5-byte
 * directory entry, hex); DeductStoredUse and ActivateStoredUse the product's Identifier
 * ("ISAMID-ISAMSEQNUM" of its instance ID), DeductStoredUse also StoredUses.
 */
public final class RtdServer {
	/** A kept request. */
	static final class Kept {
		final String requestId;
		final String cardId;
		final String kind;
		final Element element;
		final String received = CalendarUtils.getRTDSFormattedDateWithTime(Calendar.getInstance());
		RequestOutcome state = RequestOutcome.PENDING;
		DownloadFailureReason failure;

		Kept(String requestId, String cardId, String kind, Element element) {
			this.requestId = requestId;
			this.cardId = cardId;
			this.kind = kind;
			this.element = element;
		}
	}

	/** A download session. */
	private static final class Session {
		final CardImage card;
		final List<Kept> requests;
		final List<Kept> done = new ArrayList<Kept>();
		int commands;
		boolean written;

		Session(CardImage card, List<Kept> requests) {
			this.card = card;
			this.requests = requests;
		}
	}

	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final String credentials;
	private final Map<String, Kept> kept = new LinkedHashMap<String, Kept>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final List<String> exchanges = Collections.synchronizedList(new ArrayList<String>());

	private RtdServer(Properties settings) {
		this.credentials = basic(settings);
	}

	/**
	 * The SDK's settings file shipped with the main code.
	 */
	public static Properties settings() throws IOException {
		Properties settings = new Properties();
		try (InputStream in = RtdServer.class.getResourceAsStream("/rtd-enabler.properties")) {
			settings.load(in);
		}
		return settings;
	}

	/**
	 * Starts serving the interfaces named by requestInterfaceURL and downloadInterfaceURL.
	 */
	public static RtdServer start(Properties settings) throws IOException {
		RtdServer rtd = new RtdServer(settings);
		Map<String, HttpServer> byAddress = new HashMap<String, HttpServer>();
		for (String key : new String[] { "requestInterfaceURL", "downloadInterfaceURL" }) {
			URL url = new URL(settings.getProperty(key));
			HttpServer http = byAddress.get(url.getAuthority());
			if (http == null) {
				http = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
				byAddress.put(url.getAuthority(), http);
				rtd.servers.add(http);
			}
			boolean download = key.startsWith("download");
			http.createContext(url.getPath(), exchange -> rtd.handle(exchange, download));
		}
		for (HttpServer http : rtd.servers) {
			http.start();
		}
		return rtd;
	}

	public void stop() {
		for (HttpServer http : servers) {
			http.stop(0);
		}
	}

	/**
	 * Sends a RequestMessage to the request interface as any client would (HTTP POST with Basic
	 * credentials) and returns the server's ResponseMessage XML.
	 */
	public static String submit(Properties settings, String requestMessageXml) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(settings.getProperty("requestInterfaceURL")).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestProperty("Authorization", basic(settings));
		try (OutputStream out = c.getOutputStream()) {
			out.write(requestMessageXml.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * What each HTTP exchange was: "path status cookie" (cookie "-" when none was sent).
	 */
	public List<String> exchanges() {
		return exchanges;
	}

	/**
	 * Runs the server until the process is ended; args[0] may name another settings file.
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = settings();
		if (args.length > 0) {
			try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
				settings.load(in);
			}
		}
		start(settings);
		System.out.println("RTD stand-in serving " + settings.getProperty("requestInterfaceURL") + " and " + settings.getProperty("downloadInterfaceURL"));
		Thread.currentThread().join();
	}

	private static String basic(Properties settings) {
		String pair = settings.getProperty("user") + ":" + settings.getProperty("password");
		return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.ISO_8859_1));
	}

	private synchronized void handle(HttpExchange exchange, boolean download) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String reply;
		if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"RTD\"");
			reply = "";
		} else if (download) {
			reply = download(exchange, body, cookie);
		} else {
			try {
				reply = request(body);
			} catch (Exception e) {
				status = 400;
				reply = e.toString();
			}
		}
		exchanges.add(exchange.getRequestURI().getPath() + " " + status + " " + (cookie == null ? "-" : cookie));
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", download ? "text/plain" : "text/xml");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- request interface ----

	private String request(String body) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		StringBuilder out = new StringBuilder("<ResponseMessage><MessageHeader><Version>1</Version><Id>RTD</Id></MessageHeader>");
		for (Element e : children(root)) {
			String kind = name(e);
			if (kind.equals("MessageHeader")) {
				continue;
			} else if (kind.equals("Status")) {
				status(e, out);
			} else if (kind.equals("Cancel")) {
				for (Element id : children(e)) {
					Kept k = kept.get(id.getTextContent());
					RequestOutcome outcome = k == null ? RequestOutcome.NOT_FOUND : k.state == RequestOutcome.PENDING ? RequestOutcome.CANCELLED : k.state;
					if (outcome == RequestOutcome.CANCELLED) {
						kept.remove(k.requestId);
					}
					out.append("<StatusResponse>").append(el("RequestId", id.getTextContent())).append(el("Outcome", outcome.name())).append("</StatusResponse>");
				}
			} else {
				String requestId = text(e, "RequestId");
				String cardId = text(e, "CardId");
				String refusal = requestId == null || cardId == null ? "Request ID or card ID missing"
						: kept.containsKey(requestId) ? "Request ID already used" : null;
				if (refusal == null) {
					kept.put(requestId, new Kept(requestId, cardId, kind, e));
				}
				out.append("<UpdateRequestResponse>").append(el("RequestId", requestId)).append(el("Outcome", refusal == null ? "ACCEPTED" : "REJECTED"))
						.append(el("FailureReason", refusal)).append("</UpdateRequestResponse>");
			}
		}
		return out.append("</ResponseMessage>").toString();
	}

	/**
	 * Lists the kept requests of a request id or card id, by the response element of their kind.
	 */
	private void status(Element query, StringBuilder out) {
		String requestId = text(query, "RequestId");
		String cardId = text(query, "CardId");
		boolean pendingOnly = "REQUEST".equals(query.getAttribute("mode"));
		String root = pendingOnly ? "PendingRequests" : "DownloadStatusResponse";
		out.append('<').append(root).append('>').append(el("RequestId", requestId)).append(el("CardId", cardId));
		if (cardId != null) {
			out.append(el("CardType", "ITSO"));
		}
		for (Kept k : kept.values()) {
			if ((k.requestId.equals(requestId) || k.cardId.equals(cardId)) && (!pendingOnly || k.state == RequestOutcome.PENDING)) {
				String element = responseElement(k.kind);
				Element product = firstChildWithAttribute(k.element, "productId");
				out.append('<').append(element).append('>').append(el("RequestId", k.requestId)).append(el("Outcome", k.state.name()))
						.append(el("DateTime", k.received)).append(el("ProductId", product == null ? null : product.getAttribute("productId")))
						.append(el("CreatingIsamId", text(k.element, "CreatingIsamId"))).append(el("CreatingIsamSeqNum", text(k.element, "CreatingIsamSeqNum")));
				if (k.state != RequestOutcome.PENDING || k.failure != null) {
					out.append(el("LastDownloadOutcome", k.failure == null ? "SUCCESS" : "FAILURE")).append(el("LastDownloadFailureReason", k.failure == null ? null : k.failure.name()));
				}
				if (element.equals("UpdatePassExpiryDateResponse")) {
					out.append(el("ExpiryDateCurrent", text(k.element, "ExpiryDate")))
							.append(el("Identifier", text(k.element, "CreatingIsamId") + "-" + text(k.element, "CreatingIsamSeqNum")));
				}
				out.append("</").append(element).append('>');
			}
		}
		out.append("</").append(root).append('>');
	}

	private static String responseElement(String kind) {
		switch (kind) {
			case "DeleteProduct":
				return "DeleteProductResponse";
			case "UpdatePassExpiryDate":
				return "UpdatePassExpiryDateResponse";
			case "AddStoredUse":
			case "DeductStoredUse":
			case "ActivateStoredUse":
				return "StoredUseResponse";
			case "AddSTRValue":
			case "DeductSTRValue":
				return "STRResponse";
			default:
				return "LoadProductResponse";
		}
	}

	// ---- download interface ----

	private String download(HttpExchange exchange, String body, String cookie) {
		String[] lines = body.split("\n", -1);
		if (lines[0].equals("START")) {
			return start(exchange, lines);
		}
		String id = cookie == null ? null : cookie.replaceAll(".*RTDSESSION=([^;]*).*", "$1");
		Session session = id == null ? null : sessions.get(id);
		if (session == null || !lines[0].equals("RESULT")) {
			return "END ERROR_RTD_NOT_PERFORMED\nNo download session";
		}
		List<byte[]> answers = new ArrayList<byte[]>();
		boolean refused = lines.length - 1 != session.commands;
		for (int i = 1; i < lines.length; i++) {
			byte[] answer = hex(lines[i]);
			refused |= answer.length < 2 || answer[answer.length - 2] != (byte) 0x90 || answer[answer.length - 1] != 0;
			answers.add(answer.length < 2 ? answer : Arrays.copyOf(answer, answer.length - 2));
		}
		if (refused) {
			sessions.remove(id);
			// Still pending: the requests go out again at the card's next download.
			for (Kept k : session.written ? session.done : session.requests) {
				k.failure = DownloadFailureReason.CARD_REFUSED;
			}
			return "END ERROR_RTD_NOT_PERFORMED\nThe card refused a command";
		}
		if (session.written) {
			sessions.remove(id);
			for (Kept k : session.done) {
				k.state = RequestOutcome.DOWNLOADED;
				k.failure = null;
			}
			return session.done.size() < session.requests.size() ? "END ERROR_RTD_NOT_PERFORMED\nNot every request could be carried out" : "END SUCCESS";
		}
		session.card.load(answers);
		for (Kept k : session.requests) {
			try {
				if (k.kind.equals("LoadProduct")) {
					session.card.loadProduct(hex(text(k.element, "DirEntry")), hex(text(k.element, "IPE")));
				} else {
					boolean activate = k.kind.equals("ActivateStoredUse");
					session.card.addValueRecord(text(k.element, "Identifier"), activate ? 1 : Integer.parseInt(text(k.element, "StoredUses")), activate);
				}
				session.done.add(k);
			} catch (CardImage.Refused r) {
				k.state = RequestOutcome.FAILED;
				k.failure = r.reason;
			} catch (RuntimeException r) {
				k.state = RequestOutcome.FAILED;
				k.failure = DownloadFailureReason.UNKNOWN;
			}
		}
		if (session.done.isEmpty()) {
			sessions.remove(id);
			return "END ERROR_RTD_NOT_PERFORMED\nNo request could be carried out";
		}
		session.written = true;
		return commands(session, session.card.writeCommands());
	}

	private String start(HttpExchange exchange, String[] lines) {
		String transactionId = lines.length > 2 && !lines[2].isEmpty() ? lines[2] : null;
		String[] parts = lines[1].split(",");
		CardImage card;
		try {
			ITSOShell shell = new ITSOShell(hex(parts[parts.length - 3]), 0);
			List<Kept> pending = new ArrayList<Kept>();
			for (Kept k : kept.values()) {
				if (k.state == RequestOutcome.PENDING && k.cardId.equals(shell.getISRN())
						&& (transactionId == null || transactionId.equals(k.requestId) || transactionId.equals(k.cardId))
						&& (k.kind.equals("LoadProduct") || k.kind.equals("DeductStoredUse") || k.kind.equals("ActivateStoredUse"))) {
					pending.add(k);
				}
			}
			if (pending.isEmpty()) {
				return "END ERROR_RTD_NO_TXN";
			}
			// Only a CMD2 card (its parameter EF after the shell) can be written.
			card = new CardImage(shell, new ParameterEF(hex(parts[parts.length - 2]), 0));
			String id = UUID.randomUUID().toString();
			Session session = new Session(card, pending);
			sessions.put(id, session);
			exchange.getResponseHeaders().add("Set-Cookie", "RTDSESSION=" + id + "; Path=/");
			return commands(session, card.readCommands());
		} catch (RuntimeException e) {
			return "END ERROR_RTD_NOT_PERFORMED\nUnsupported card: " + e;
		}
	}

	private static String commands(Session session, List<byte[]> commands) {
		session.commands = commands.size();
		StringBuilder out = new StringBuilder("APDU");
		for (byte[] c : commands) {
			out.append('\n').append(ByteString.of(c).hex().toUpperCase());
		}
		return out.toString();
	}

	// ---- XML helpers ----

	private static byte[] hex(String hex) {
		return ByteString.decodeHex(hex.trim()).toByteArray();
	}

	private static String name(Node node) {
		String name = node.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				list.add((Element) c);
			}
		}
		return list;
	}

	/**
	 * Text of the first element under e with this local name, or null.
	 */
	private static String text(Element e, String localName) {
		NodeList all = e.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			if (name(all.item(i)).equals(localName)) {
				return all.item(i).getTextContent();
			}
		}
		return null;
	}

	private static Element firstChildWithAttribute(Element e, String attribute) {
		for (Element c : children(e)) {
			if (c.hasAttribute(attribute)) {
				return c;
			}
		}
		return null;
	}

	private static String el(String name, String value) {
		if (value == null) {
			return "";
		}
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}
}
