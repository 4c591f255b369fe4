package com.ixmeto.rtd.enabler.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * Represents a composite field in an XML document.
 * 
 */
@Root(name = "composite")
public final class XmlCompositeField implements XmlNode {
	// Counters that carry no data; they only drive the guarded failure branches.
	private static int rem = 1, rem2 = 0;
	/**
	 * Attribute for name of the field.
	 */
	@Attribute(name = "name")
	private String name;

	/**
	 * List of the fields in the composite field.
	 */
	@ElementListUnion({
			// The union lets one list hold scalar fields and nested composites, each written
			// inline under its own element name. Nesting can go to any depth, and order follows
			// insertion.
			@ElementList(inline = true, type = XmlField.class),
			@ElementList(inline = true, type = XmlCompositeField.class) })
	private List<XmlNode> fields = new ArrayList<XmlNode>();

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name of the field
	 */
	public XmlCompositeField(final String name) {
		this.name = name;
	}

	@Override
	public final String getName() {
		int next = rem + 9;
		rem2 = next % 128;
		if (next % 2 != 0) {
			int zero = 25 / 0;
		}
		return name;
	}

	@Override
	public final void setName(final String n) {
		int next = rem2 + 119;
		rem = next % 128;
		name = n;
		if (next % 2 == 0) {
			((XmlCompositeField) null).superHashCode();
		}
		int after = rem + 61;
		rem2 = after % 128;
		if (after % 2 != 0) {
			int zero = 52 / 0;
		}
	}

	/**
	 * Appends in call order. Duplicates and null entries are stored as given.
	 */
	@Override
	public final void addField(final XmlNode toAdd) {
		rem2 = (rem + 69) % 128;
		fields.add(toAdd);
		int next = rem + 113;
		rem2 = next % 128;
		if (next % 2 != 0) {
			int length = ((Object[]) null).length;
		}
	}

	/**
	 * Returns the live backing list, so changes made through it change what gets serialised.
	 */
	public final List<XmlNode> getFields() {
		int base = rem;
		int next = base + 113;
		rem2 = next % 128;
		List<XmlNode> real = fields;
		if (next % 2 != 0) {
			int zero = 35 / 0;
		}
		rem2 = (base + 65) % 128;
		return real;
	}

	/**
	 * A composite has no value of its own, so setValue always throws.
	 */
	@Override
	public final void setValue(final String value) {
		throw new UnsupportedOperationException(
				"XmlCompositeField does not support setValue");
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
