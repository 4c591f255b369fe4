/*
 * Reads the CMD2 card through ITSOFramework into ITSOFrameworkTest's Reader activity, then checks
 * the XML that XmlConverter builds from the card information and products. Detection must be armed
 * before the tap. The first value taken from reader.next() is the card information, and after
 * getProducts the second is the product list. Values are pulled out of the XML by XPath on the
 * value attribute of fields under the card, its ITSO shell and each product, and saving the XML to
 * a file must give back the same string.
 */
package com.ixmeto.rtd.enabler;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ixmeto.rtd.enabler.ITSOFrameworkTest.Reader;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.xml.XmlConverter;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

import standin.card.StandInCard;

/**
 * Card XML export of the CMD2 stand-in card read through ITSOFramework.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlConverterTest {

	/**
	 * Gives each run a new directory, removed after the test, to hold the saved file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String value(String xml, String path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(path + "/@value", new InputSource(new StringReader(xml)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cardXmlCarriesTheShellAndProductsOfTheCard() throws Exception {
		Reader reader = Robolectric.buildActivity(Reader.class).setup().get();
		StandInCard.enableNfc(reader);
		ITSOFramework.getInstance().detectCard(reader, false);
		StandInCard.load("stubs/cards/cmd2.txt").tap(reader);
		CardInformation info = (CardInformation) reader.next();
		ITSOFramework.getInstance().getProducts(reader, info.getIPEHeaderList().toArray(new DirEntry[0]));
		// This unchecked cast is why the method suppresses the warning.
		XmlConverter converter = new XmlConverter(info, (List<Product>) reader.next());

		String xml = converter.generateCardXml();
		assertEquals("633597000112345673", value(xml, "/card[@cardType='CMD2']/itsoShell/field[@name='ISRN']"));
		// The prefixes select the Type22 and Type23 products; fields inside a composite, such as
		// the directory entry or the amount paid, need the extra composite step.
		String season = "/card/product[@type='Type22']/", ticket = "/card/product[@type='Type23']/";
		assertEquals("22", value(xml, season + "composite[@name='dirEntry']/field[@name='TYP']"));
		assertEquals("5", value(xml, season + "composite[@name='dirEntry']/field[@name='PTYP']"));
		assertEquals("2", value(xml, season + "field[@name='numChildren']"));
		assertEquals("20000", value(xml, season + "composite[@name='amountPaid']/field[@name='amount']"));
		assertEquals("23", value(xml, ticket + "composite[@name='dirEntry']/field[@name='TYP']"));
		assertEquals("2", value(xml, ticket + "field[@name='numAdults']"));
		assertEquals("2500", value(xml, ticket + "composite[@name='amountPaid']/field[@name='amount']"));

		// The file is written under an 'export' subdirectory of the temporary folder, and its
		// UTF-8 contents must equal the generated string exactly.
		File file = converter.saveXmlToFile(new File(tmp.getRoot(), "export"), "card.xml");
		assertEquals(xml, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}
}
