/*
 * Maps each Param to an XML element whose tag is the parameter name and whose text is its value,
 * and reads such an element back the same way.
 */
package com.ixmeto.rtd.enabler.types.request;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class ProductParamsConverter implements Converter {
	@Override
	public Object read(InputNode node) throws Exception {
		return readParam(node);
	}

	@Override
	public void write(OutputNode node, Object value) throws Exception {
		// The untyped methods delegate to the typed ones; this cast throws ClassCastException for
		// anything that is not a Param.
		write(node, (Param) value);
	}

	public Param readParam(InputNode node) throws Exception {
		return new Param(node.getName(), node.getValue());
	}

	public void write(OutputNode node, Param p) throws Exception {
		node.setName(p.name);
		node.setValue(p.value);
	}
}
