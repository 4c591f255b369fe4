/*
 * Holds a product name and its parameter list, keeping each parameter name at most once. Adding a
 * name that is already present replaces that entry in its original position. Adding a new name
 * appends it and records its index in a side map.
 */
package com.ixmeto.rtd.enabler.types.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
class Product implements Serializable {
	private static final long serialVersionUID = 1L;
	@Attribute(name = "productId")
	private String productName = null;
	@ElementList(inline = true)
	private ArrayList<Param> params = new ArrayList<Param>();
	private Map<String, Integer> paramPosLookup = new HashMap<String, Integer>();

	protected Product() {
	}

	protected void addParam(String name, String value) {
		Param p = new Param(name, value);
		Integer index = paramPosLookup.get(name);
		// Example: adding a, b, then a again leaves two entries, with the new a still at index 0;
		// only params carries a serialization annotation, the lookup map does not.
		if (index != null)
			params.set(index, p);
		else {
			params.add(p);
			paramPosLookup.put(name, params.size() - 1);
		}
	}

	protected void setProductName(String productName) {
		this.productName = productName;
	}

	protected String getProductName() {
		return productName;
	}
}
