package com.ixmeto.rtd.enabler;

/**
 * What happens after the server has accepted a modify request.
 */
public enum DownloadMode {
    /**
     * The request stays on the server until the card's next pending-requests download.
     */
    DEFERRED,
    /**
     * The accepted request is downloaded at once to the card held by ITSOFramework.
     */
    DOWNLOAD_SPECIFIC
}
