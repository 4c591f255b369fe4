package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.xml.XmlCompositeField;
import com.ixmeto.rtd.enabler.xml.XmlConverter;
import com.ixmeto.rtd.enabler.xml.XmlField;
import com.ixmeto.rtd.enabler.xml.XmlNode;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/**
 * Turns an object into XML nodes through its public getters (getX, and isX for booleans), in
 * getter-name order, skipping XmlConverter.EXCLUTED_METHODS. A node is named after the property
 * (getNumAdults gives numAdults, getISRN gives ISRN); a boolean isX getter keeps its name
 * (isBlocked), so it cannot clash with a getX of the same stem (getFullShell and isFullShell).
 * Numbers, text, booleans, enums (by name), Calendars (RTD date-time format) and byte arrays (hex)
 * become XmlField nodes; objects of the SDK's own packages, arrays and lists become
 * XmlCompositeField nodes holding their getters' or elements' nodes, elements named after their
 * class. Null values, and getters that throw for this object (getMCRN with no MCRN present), give
 * no node.
 */
public final class XmlFieldPopulator {

	private static final String SDK_PACKAGE = "com.ixmeto.rtd.enabler.";

	private XmlFieldPopulator() {
	}

	/**
	 * Adds a node to fields for each getter value of source.
	 * 
	 * @param source
	 *            The object to describe
	 * @param fields
	 *            The list the nodes are added to
	 * @throws Exception
	 *             If a getter cannot be called
	 */
	public static void populateFields(final Object source, final List<XmlNode> fields)
			throws Exception {
		final Method[] methods = source.getClass().getMethods();
		Arrays.sort(methods, Comparator.comparing(Method::getName));
		for (Method method : methods) {
			final String property = propertyName(method);
			if (property == null) {
				continue;
			}
			final Object value;
			try {
				// Public getters of package-private classes are only reachable once made accessible.
				method.setAccessible(true);
				value = method.invoke(source);
			} catch (InvocationTargetException e) {
				continue;
			}
			final XmlNode node = toNode(property, value);
			if (node != null) {
				fields.add(node);
			}
		}
	}

	/**
	 * The node name for a getter, or null when the method is no getter or is excluded.
	 */
	private static String propertyName(final Method method) {
		final String name = method.getName();
		if (method.getParameterTypes().length != 0 || Modifier.isStatic(method.getModifiers())
				|| method.getReturnType() == void.class
				|| Arrays.asList(XmlConverter.EXCLUTED_METHODS).contains(name)) {
			return null;
		}
		if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
			return name;
		}
		if (!name.startsWith("get") || name.length() == 3) {
			return null;
		}
		final String property = name.substring(3);
		// Like JavaBeans: an initial capital is lowered unless the second letter is a capital too.
		if (property.length() > 1 && Character.isUpperCase(property.charAt(1))) {
			return property;
		}
		return Character.toLowerCase(property.charAt(0)) + property.substring(1);
	}

	private static XmlNode toNode(final String name, final Object value) throws Exception {
		if (value == null) {
			return null;
		}
		if (value instanceof byte[]) {
			return field(name, ByteUtils.byteArrayToString((byte[]) value));
		}
		if (value instanceof Calendar) {
			return field(name, CalendarUtils.getRTDSFormattedDateWithTime((Calendar) value));
		}
		if (value instanceof Enum) {
			return field(name, ((Enum<?>) value).name());
		}
		final XmlCompositeField composite = new XmlCompositeField(name);
		if (value instanceof List || value.getClass().isArray()) {
			final Object[] elements = value instanceof List ? ((List<?>) value).toArray()
					: boxed(value);
			for (Object element : elements) {
				if (element != null) {
					composite.addField(toNode(element.getClass().getSimpleName(), element));
				}
			}
			return composite;
		}
		if (!value.getClass().getName().startsWith(SDK_PACKAGE)) {
			return field(name, String.valueOf(value));
		}
		final List<XmlNode> children = composite.getFields();
		populateFields(value, children);
		return composite;
	}

	private static Object[] boxed(final Object array) {
		final Object[] elements = new Object[Array.getLength(array)];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = Array.get(array, i);
		}
		return elements;
	}

	private static XmlField field(final String name, final String value) {
		final XmlField field = new XmlField(name);
		field.setValue(value);
		return field;
	}
}
