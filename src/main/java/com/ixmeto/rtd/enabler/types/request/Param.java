package com.ixmeto.rtd.enabler.types.request;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One named request parameter. RequestMessage writes it through ProductParamsConverter as an
 * element named after the parameter; a plain Persister writes it as &lt;Param name="..."&gt;value.
 */
@Root(name = "Param")
class Param implements Serializable {
	private static final long serialVersionUID = 1L;
	@Attribute(name = "name")
	String name;
	@Text
	String value;

	Param(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
