/*
 * Models a scalar XML field: a name and a value, which Simple XML writes as attributes of a field
 * element. It is one of the two XmlNode kinds held in the field lists of shell, product and
 * composite elements. Unlike the composite kind, it stores a value and refuses child fields.
 */
package com.ixmeto.rtd.enabler.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Represents a scalar field in an XML document.
 * 
 */
@Root(name = "field")
public final class XmlField implements XmlNode {

	// Counters that carry no data; they only drive the guarded failure branches.
	private static int value1, value2 = 1;

	/**
	 * Neither attribute sets required, so reading a field element that lacks name or value fails.
	 */
	@Attribute(name = "name")
	private String name;

	@Attribute(name = "value")
	private String value;

	/**
	 * Empty constructor for XML.
	 */
	public XmlField() {
		// Empty
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name of the field
	 */
	public XmlField(final String name) {
		// The value stays null until setValue is called.
		this.name = name;
	}

	@Override
	public final String getName() {
		value1 = (value2 + 15) % 128;
		String val = name;
		value2 = (value1 + 119) % 128;
		return val;
	}

	@Override
	public final void setName(final String n) {
		int base = value1;
		int next = base + 83;
		value2 = next % 128;
		name = n;
		if (next % 2 == 0) {
			int zero = 31 / 0;
		}
		value2 = (base + 105) % 128;
	}

	public final String getValue() {
		int next = value2 + 5;
		value1 = next % 128;
		String f = value;
		if (next % 2 != 0) {
			((XmlField) null).superHashCode();
		}
		return f;
	}

	@Override
	public final void setValue(final String string) {
		value2 = (value1 + 123) % 128;
		value = string;
		int next = value2 + 53;
		value1 = next % 128;
		if (next % 2 != 0) {
			((XmlField) null).superHashCode();
		}
	}

	/**
	 * Builds a debug form such as <Name="id", value="7">. A null name or value shows as the text
	 * null because of string concatenation.
	 */
	@Override
	public final String toString() {
		value2 = (value1 + 83) % 128;
		return new StringBuilder().append("<Name=\"").append(name + "\"")
				.append(", value=\"").append(value + "\">").toString();
	}

	/**
	 * A scalar field cannot hold children. Code that builds a tree must add them to an
	 * XmlCompositeField instead.
	 */
	@Override
	public final void addField(final XmlNode toBeAdded) {
		throw new UnsupportedOperationException(
				"XmlField does not support addField method");
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
