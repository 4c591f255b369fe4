package com.ixmeto.rtd.enabler.types.card.itso;

/**
 * The customer media kinds of ITSO this SDK reads: CMD2 a microprocessor card with an ISO 7816
 * file system, CMD3 Mifare Classic 4K, CMD4 Mifare Ultralight and CMD7 DESFire.
 */
public enum ITSOCardType {
	CMD2, CMD3, CMD4, CMD7
}
