package com.ixmeto.rtd.enabler.types.itso.vrdg;

/**
 * VGX 2: the header byte and the data bytes it counts, kept unparsed, as {@link VGX1}.
 */
public class VGX2 extends VGX1 {

	private static final long serialVersionUID = 1L;

	protected VGX2(int off, byte[] rawData) throws IndexOutOfBoundsException {
		super(off, rawData);
	}
}
