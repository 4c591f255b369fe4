package com.ixmeto.rtd.enabler.types.itso;

import java.io.Serializable;

/**
 * Something read from the card through a directory entry: an IPE or a cyclic log.
 */
public interface Product extends Serializable {

	DirEntry getDirEntry();
}
