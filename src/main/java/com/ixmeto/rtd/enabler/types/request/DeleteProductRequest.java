/*
 * Builds a DeleteProduct request that picks its product by the creating ISAM ID and ISAM sequence
 * number. Extra parameters added through addParam are written as a list of Param elements.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Removes the product whose instance ID holds the given creating ISAM ID and sequence number.
 */
@Root(name = "DeleteProduct")
public class DeleteProductRequest extends SpecificProductRequest {
	private static final long serialVersionUID = 1L;
	/**
	 * Because the list is inline and not required, it writes no wrapper element, and an empty list
	 * writes nothing.
	 */
	@ElementList(inline = true, required = false)
	private List<Param> params = new ArrayList<Param>();

	public DeleteProductRequest(String cardId, CardType cardType, String creatingIsamId, String creatingIsamSeqNum) {
		this.cardId = cardId;
		this.cardType = cardType;
		this.creatingIsamId = creatingIsamId;
		this.creatingIsamSeqNum = creatingIsamSeqNum;
	}

	@Override
	public ModifyRequest addParam(String key, Object value) {
		// Parameters are appended in call order and duplicate keys are kept; a null value throws
		// NullPointerException from toString().
		params.add(new Param(key, value.toString()));
		return this;
	}
}
