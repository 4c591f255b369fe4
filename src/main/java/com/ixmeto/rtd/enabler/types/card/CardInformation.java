package com.ixmeto.rtd.enabler.types.card;

import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardType;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;

import java.util.List;

/**
 * What a read card tells about itself: its shell, the entries of its directory and its kind.
 */
public interface CardInformation {

	ITSOShell getShellHeader();

	/**
	 * The used entries of the card's directory, products and logs, without the empty slots.
	 */
	List<DirEntry> getIPEHeaderList();

	ITSOCardType getCardType();
}
