package com.ixmeto.rtd.enabler.xml;

import com.ixmeto.rtd.enabler.XmlFieldPopulator;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * Represents the product XML element.
 * 
 */
@Root(name = "product")
public class ProductXml {
	// Counters that carry no data; they only drive the guarded failure branch.
	private static int contract, code = 1;

	static {
		Logger.getLogger(ProductXml.class.getName());
		int next = contract + 105;
		code = next % 128;
		if (next % 2 == 0) {
			((ProductXml) null).superHashCode();
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param product
	 *            Contents of product
	 */
	public ProductXml(final Product product) throws Exception {
		// The type attribute is the runtime class's simple name, so each Product subclass gives
		// its own value. For example, a class named Foo gives type="Foo". A null product throws
		// NullPointerException.
		type = product.getClass().getSimpleName();
		XmlFieldPopulator.populateFields(product, fields);

	}

	/**
	 * The type of product.
	 */
	@Attribute(name = "type")
	private String type;

	/**
	 * List of fields in the product.
	 */
	@ElementListUnion({
			// The union lets the list hold scalar and composite fields together, each written
			// inline in the order they were added.
			@ElementList(inline = true, type = XmlField.class),
			@ElementList(inline = true, type = XmlCompositeField.class) })
	private List<XmlNode> fields = new ArrayList<XmlNode>();

	private int superHashCode() {
		return super.hashCode();
	}
}
