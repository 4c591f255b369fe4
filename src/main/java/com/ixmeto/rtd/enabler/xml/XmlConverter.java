package com.ixmeto.rtd.enabler.xml;

import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.io.File;
import java.io.StringWriter;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

/**
 * Builds the card XML with Simple XML's Persister and AnnotationStrategy, so any converters
 * declared by annotation on the mapped classes are applied.
 */
public class XmlConverter {
	// Counters that carry no data; they only drive the guarded failure branches.
	private static int value = 1, value2;
	/**
	 * The list of methods to exclude from processing.
	 */
	public static final String[] EXCLUTED_METHODS = { "getClass", "getSectors",
			"getDeclaringClass", "getClassCode" };

	static {
		int next = value2 + 115;
		value = next % 128;
		if (next % 2 == 0) {
			int length = ((Object[]) null).length;
		}
	}

	private CardInformation cardInformation;

	private List<Product> products;

	private CardXml cardXml;

	/**
	 * Constructor of XmlConverter.
	 * 
	 * @param cardInformation
	 *            The card details.
	 * @param products
	 *            List of products to include in the XML.
	 */
	public XmlConverter(final CardInformation cardInformation,
			final List<Product> products) {
		this.cardInformation = cardInformation;
		this.products = products;

	}

	/**
	 * Rebuilds cardXml from the constructor's card data and products on every call. A later
	 * saveXmlToFile writes the most recent build.
	 */
	public String generateCardXml() throws Exception {
		cardXml = new CardXml(cardInformation, products);

		final Serializer serializer = new Persister(new AnnotationStrategy());
		StringWriter writer = new StringWriter();
		serializer.write(cardXml, writer);
		value2 = (value + 101) % 128;
		return writer.toString();
	}
	
	/**
	 * Saves XML in directory.
	 * 
	 * @param directory
	 *            The directory to save the XML in.
	 * @param fileName
	 *            The name to save the xml file as.
	 * @return The location of the saved xml file.
	 * @throws Exception If cannot create xml.
	 */
	public File saveXmlToFile(final File directory, final String fileName)
			throws Exception {
		// generateCardXml must run first, because only it creates the cardXml that is written
		// here.
		final Serializer serializer = new Persister(new AnnotationStrategy());
		File file = new File(directory, fileName);
		// Creates the directory and any missing parents before writing. The mkdirs result is not
		// checked, so a failure shows up when the file is written.
		directory.mkdirs();
		serializer.write(cardXml, file);
		int next = value2 + 19;
		value = next % 128;
		if (next % 2 == 0) {
			int zero = 28 / 0;
		}
		return file;
	}
}
