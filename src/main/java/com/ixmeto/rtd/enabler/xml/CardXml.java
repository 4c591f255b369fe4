package com.ixmeto.rtd.enabler.xml;

import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The entire XML for the card.
 * 
 */
@Root(name = "card")
public class CardXml {
	// Counters that carry no data; they only drive the guarded failure branch.
	private static int contract = 1, code;

	public static final String TAG = "com.ixmeto.rtd.enabler.xml.c";

	static {
		int next = contract + 73;
		code = next % 128;
		if (next % 2 != 0) {
			((CardXml) null).superHashCode();
		}
	}

	@Attribute(name = "cardType")
	private String cardType;

	@Element(name = "itsoShell")
	private ItsoShellXml shell;

	/**
	 * Products are written inline as repeated product elements directly under card, with no
	 * wrapping list element.
	 */
	@ElementList(inline = true)
	private List<ProductXml> products;

	/**
	 * Constructor.
	 * 
	 * @param cardInformation
	 *            Contains the card details
	 * @param productList
	 *            List of products to include in xml
	 */
	@SuppressWarnings("unused")
	public CardXml(final CardInformation cardInformation,
			final List<Product> productList) throws Exception {
		// cardType holds the enum constant name. A null cardInformation or card type throws
		// NullPointerException here.
		cardType = cardInformation.getCardType().name();

		shell = new ItsoShellXml(cardInformation.getShellHeader());

		products = new ArrayList<ProductXml>();
		// productList must not be null. An empty list gives a card with no product elements, and
		// order is kept.
		for (Product product : productList) {
			products.add(new ProductXml(product));
		}
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
