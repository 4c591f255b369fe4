/*
 * Wraps a header and any number of requests into one RequestMessage XML document. generateXML
 * binds Param to ProductParamsConverter in the shared registry, then builds the message and writes
 * it with the static serializer, so parameters come out as elements named by their keys. Each
 * request becomes an inline element whose tag is chosen by its concrete class. toString uses a
 * plain Persister without the registry.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.types.MessageHeader;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;

/**
 * "Holder request" - This is a placeholder request that holds all requests sent by a client
 *
 */
@Namespace(reference = "http://www.vendor.example/2011/10/rtds/thirdpartytoisas")
@Root(name = "RequestMessage")
public class RequestMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every call to generateXML; the serializer's strategy consults it during writing,
	 * so the binding made there applies to later writes.
	 */
	private static final Registry registry = new Registry();
	private static final Serializer serializer;

	static {
		serializer = new Persister(new RegistryStrategy(registry));
	}

	@Element(name = "MessageHeader")
	private MessageHeader header;
	/**
	 * The entry name is picked from the runtime class of each element; for example, a QueryRequest
	 * is written as Status. A request class with no entry here has no element name.
	 */
	@ElementListUnion({@ElementList(entry = "LoadProduct", inline = true, type = LoadProductRequest.class),
					   @ElementList(entry = "AddSTRValue", inline = true, type = AddSTRRequest.class),
					   @ElementList(entry = "DeductSTRValue", inline = true, type = DeductSTRRequest.class),
					   @ElementList(entry = "AddStoredUse", inline = true, type = AddStoredUseRequest.class),
					   @ElementList(entry = "DeductStoredUse", inline = true, type = DeductStoredUseRequest.class),
					   @ElementList(entry = "UpdatePassExpiryDate", inline = true, type = UpdatePassExpiryDateRequest.class),
					   @ElementList(entry = "ValidateProduct", inline = true, type = ValidateProductRequest.class),
					   @ElementList(entry = "Cancel", inline = true, type = CancelRequest.class),
					   @ElementList(entry = "Status", inline = true, type = QueryRequest.class),
					   @ElementList(entry = "DeleteProduct", inline = true, type = DeleteProductRequest.class),
					   @ElementList(entry = "ActivateStoredUse", inline = true, type = ActivateStoredUseRequest.class)})
	private List<Request> reqs;

	protected RequestMessage(int ver, String id, Request... reqs) {
		this.header = new MessageHeader(ver, id);
		// Arrays.asList wraps the varargs array, so the list is fixed-size and backed by the
		// caller's array.
		this.reqs = Arrays.asList(reqs);
	}

	/**
	 * Generate XML for the request message
	 *
	 * @param ver    Number for the message header
	 * @param id     ID for the message header
	 * @param requests Requests
	 * @return XML for sending to server
	 */
	public static String generateXML(int ver, String id, Request... requests) {
		StringWriter sw = new StringWriter();
		try {
			// Binding is repeated on each call and maps the same class to the same converter each
			// time.
			registry.bind(Param.class, ProductParamsConverter.class);
			RequestMessage m = new RequestMessage(ver, id, requests);
			serializer.write(m, sw);
			return sw.toString();
		} catch (Exception e) {
			// Any serialization failure surfaces as an unchecked exception that wraps the cause.
			throw new RuntimeException("Exception while generating XML for request", e);
		}
	}

	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		try {
			// Without the converter binding, parameters are not written as key-named elements. On
			// failure the trace is printed and whatever was already written is returned.
			new Persister().write(this, sw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sw.toString();
	}
}
