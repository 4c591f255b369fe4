package com.ixmeto.rtd.enabler;

/**
 * How queryStatus selects requests: by request id or by card id, with their download state or
 * (PROCESS_ONLY) only the requests still waiting to be downloaded. See QueryRequest for the mapping.
 */
public enum QueryMode {
    BY_REQUEST_ID,
    BY_REQUEST_ID_PROCESS_ONLY,
    BY_CARD_ID_PROCESS_ONLY,
    BY_CARD_ID
}
