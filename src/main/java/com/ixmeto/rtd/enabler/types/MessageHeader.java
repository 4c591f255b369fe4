package com.ixmeto.rtd.enabler.types;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Header of a request or response message: the message format version and the id of the sender
 * (the device id for this SDK's messages).
 */
@Root(name = "MessageHeader")
public class MessageHeader implements Serializable {
	private static final long serialVersionUID = 1L;
	@Element(name = "Version")
	private int version;
	@Element(name = "Id")
	private String id;

	/**
	 * For Simple XML when a reply is read.
	 */
	MessageHeader() {
	}

	public MessageHeader(int ver, String id) {
		this.version = ver;
		this.id = id;
	}
}
