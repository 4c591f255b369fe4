package com.ixmeto.rtd.enabler.types.response;

import com.ixmeto.rtd.enabler.types.MessageHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Root of every reply of the RTD server, read with Simple XML. It holds one entry per request of
 * the RequestMessage it answers: an UpdateRequestResponse for a modify request, a StatusResponse
 * for each id of a Cancel, and for a Status query a DownloadStatusResponse (mode DOWNLOAD) or a
 * PendingRequests (mode REQUEST) listing the matching requests.
 */
@Root(name = "ResponseMessage")
public class ResponseMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * State of a request kept by the server.
	 */
	public enum RequestOutcome {
		PENDING, DOWNLOADED, FAILED, CANCELLED, NOT_FOUND
	}

	/**
	 * Result of the last download of a request to its card.
	 */
	public enum LastDownloadOutcome {
		SUCCESS, FAILURE, UNKNOWN
	}

	/**
	 * Why the last download of a request failed.
	 */
	public enum DownloadFailureReason {
		CARD_REFUSED, PRODUCT_NOT_FOUND, NO_FREE_SECTOR, NOT_ENOUGH_USES, UNKNOWN
	}

	/**
	 * The server's answer to a modify request.
	 */
	public enum UpdateOutcome {
		ACCEPTED, REJECTED, UNKNOWN
	}

	@Element(name = "MessageHeader", required = false)
	private MessageHeader header;
	@ElementList(entry = "UpdateRequestResponse", inline = true, required = false, type = UpdateRequestResponse.class)
	private List<UpdateRequestResponse> updateResps = new ArrayList<UpdateRequestResponse>();
	@ElementList(entry = "StatusResponse", inline = true, required = false, type = StatusResponse.class)
	private List<StatusResponse> statusResps = new ArrayList<StatusResponse>();
	@ElementList(entry = "DownloadStatusResponse", inline = true, required = false, type = DownloadStatusResponse.class)
	private List<DownloadStatusResponse> downloadStatusResps = new ArrayList<DownloadStatusResponse>();
	@ElementList(entry = "PendingRequests", inline = true, required = false, type = PendingRequests.class)
	private List<PendingRequests> pendingRequests = new ArrayList<PendingRequests>();

	public List<UpdateRequestResponse> getUpdateRequestResponses() {
		return updateResps;
	}

	public List<StatusResponse> getStatusResponses() {
		return statusResps;
	}

	public List<DownloadStatusResponse> getDownloadStatusResponses() {
		return downloadStatusResps;
	}

	public List<PendingRequests> getPendingRequests() {
		return pendingRequests;
	}
}
