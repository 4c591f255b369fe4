package com.ixmeto.rtd.enabler.xml;

/**
 * A node of the card XML: a scalar field (XmlField) or a composite field holding further nodes
 * (XmlCompositeField).
 * 
 */
public interface XmlNode {

	String getName();

	void setName(String name);

	/**
	 * Sets the text value; composites have none and throw UnsupportedOperationException.
	 */
	void setValue(String value);

	/**
	 * Adds a child node; scalar fields have none and throw UnsupportedOperationException.
	 */
	void addField(XmlNode node);
}
