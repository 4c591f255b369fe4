package com.ixmeto.rtd.enabler.xml;

import com.ixmeto.rtd.enabler.XmlFieldPopulator;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * Represents the itsoShell XML element.
 * 
 */
@Root(name = "itsoShell")
public class ItsoShellXml {
	/**
	 * Class tag.
	 */
	public static final String TAG = "com.ixmeto.rtd.enabler.xml.d";

	/**
	 * List of fields within the shell.
	 */
	@ElementListUnion({
			// The union lets the shell hold scalar fields and composite fields together, each
			// written inline under its own element name.
			@ElementList(inline = true, type = XmlField.class),
			@ElementList(inline = true, type = XmlCompositeField.class) })
	private List<XmlNode> fields = new ArrayList<XmlNode>();
	
	// Counters that carry no data; they only drive the guarded failure branch.
	private static int contract, code = 1;

	static {
		int next = contract + 3;
		code = next % 128;
		if (next % 2 == 0) {
			((ItsoShellXml) null).superHashCode();
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param itsoShell
	 *            The contents of the shell
	 */
	public ItsoShellXml(final ITSOShell itsoShell) throws Exception {
		// XmlFieldPopulator fills the fields list from the shell contents. Any exception it throws
		// propagates out of this constructor.
		XmlFieldPopulator.populateFields(itsoShell, fields);

	}

	private int superHashCode() {
		return super.hashCode();
	}
}
