/*
 * Writes Java values as XML-RPC markup to an output stream through a StAX writer. serializeRequest
 * emits a methodCall document, and serializeResponse emits a methodResponse holding either one
 * result param or a fault struct. serialize writes a bare value. All three pass through
 * serializeValue, which picks an element for each value and recurses through serializeMap,
 * serializeCollection, serializeArray and serializeObject for nested data. Each public method ends
 * by closing the writer, so an instance writes one document only.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.format.xml;

import de.eq3.cbcs.legacy.communication.rpc.IObjectSerializer;
import de.eq3.cbcs.legacy.communication.rpc.RpcException;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.RpcFormatBase;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.IFieldAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcField;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.cbcs.legacy.communication.rpc.util.IOHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class XmlRpcSerializer extends RpcFormatBase implements IObjectSerializer {

	/**
	 * Sets a property on the static factory, which every instance shares. The property asks for
	 * empty elements to be written as start and end tag pairs. A factory that does not know the
	 * property throws IllegalArgumentException, which is reported and otherwise ignored.
	 */
	public XmlRpcSerializer(OutputStream os, IFieldAccess fieldAccess, String encoding) throws XMLStreamException {
		try {
			factory.setProperty("org.codehaus.stax2.automaticEmptyElements", false);
		} catch (IllegalArgumentException iae) {
			System.out.println("SYSTEM:XmlRpcSerializer property not supported.");
		}

		this.writer = factory.createXMLStreamWriter(os, encoding);
		this.access = fieldAccess;
	}

	/**
	 * Produces methodCall, then methodName, then params. The nesting relies on each
	 * writeEndElement closing the most recently opened element, so the end after serializeParams
	 * closes methodCall.
	 */
	public void serializeRequest(RpcRequest request, String encoding) throws XMLStreamException, RpcSerializationException, RpcException {
		writer.writeStartDocument(encoding, "1.0");
		writer.writeStartElement(METHOD_CALL);
		writer.writeStartElement(METHOD_NAME);
		writer.writeCharacters(request.getMethodName());
		writer.writeEndElement();
		serializeParams(request.getArgs());
		writer.writeEndElement();
		writer.writeEndDocument();
		// After this the writer is closed, so this serializer cannot write a second document.
		IOHelper.safeClose(this.writer);
	}

	public void serializeResponse(RpcResponse response, String encoding) throws XMLStreamException, RpcSerializationException, RpcException {
		writer.writeStartDocument(encoding, "1.0");
		writer.writeStartElement(METHOD_RESPONSE);

		// On success the single result goes inside params and param. On failure a fault holds a
		// struct with faultCode and faultString, built as an RpcStruct and written through
		// serializeValue.
		if (response.isSuccess()) {
			writer.writeStartElement(PARAMS);
			writer.writeStartElement(PARAM);
			this.serializeValue(response.getResult());
			writer.writeEndElement();
			writer.writeEndElement();
		} else {
			writer.writeStartElement(FAULT);
			RpcStruct error = new RpcStruct();
			error.put("faultCode", response.getErrorCode());
			// The fault text is the message of the error cause, so a failed response must carry a
			// non-null cause.
			error.put("faultString", response.getErrorCause().getMessage());

			serializeValue(error);
			writer.writeEndElement();
		}

		writer.writeEndElement();
		writer.writeEndDocument();
		IOHelper.safeClose(this.writer);
	}

	@Override
	public void serialize(Object toSerialize) throws IOException, RpcSerializationException, RpcException {

		// XMLStreamException is wrapped in IOException because this method declares IOException
		// but not XMLStreamException.
		try {
			serializeValue(toSerialize);
			IOHelper.safeClose(this.writer);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	/**
	 * A null params array still yields an empty params element, so a call without arguments stays
	 * well formed.
	 */
	private void serializeParams(Object[] params) throws XMLStreamException, RpcSerializationException, RpcException {
		this.writer.writeStartElement(PARAMS);
		if (params != null) {
			for (Object p : params) {
				this.writer.writeStartElement(PARAM);
				serializeValue(p);
				this.writer.writeEndElement();
			}
		}
		this.writer.writeEndElement();
	}

	@SuppressWarnings("unchecked")
	private void serializeValue(Object value) throws XMLStreamException, RpcSerializationException, RpcException {
		// Every value is wrapped in a value element, and the switch on hash(value) picks what goes
		// inside. The value element is closed after the switch whichever branch ran.
		this.writer.writeStartElement(VALUE);

		switch (hash(value)) {
		// These two hash results write the value's String.valueOf text inside a double element.
		case -527879800:
		case 761287205:
			this.writer.writeStartElement(DOUBLE);
			this.writer.writeCharacters(String.valueOf(value));
			this.writer.writeEndElement();
			break;

		case 65575278:
			this.writer.writeStartElement(DATE_TIME);
			final String formatted;
			// DF is one static SimpleDateFormat shared across instances and threads.
			// SimpleDateFormat is not thread-safe, so formatting is done under its lock.
			synchronized (DF) {
				formatted = DF.format(value);
			}
			this.writer.writeCharacters(formatted);
			this.writer.writeEndElement();
			break;
		// These results write the value's decimal text inside an i4 element.
		case -2056817302:
		case 398795216:
			this.writer.writeStartElement(I4);
			this.writer.writeCharacters(String.valueOf(value));
			this.writer.writeEndElement();
			break;
		case 344809556:
			this.writer.writeStartElement(BOOLEAN);

			// The cast unboxes the value, and XML-RPC booleans are written as 1 or 0, so true
			// becomes "1".
			this.writer.writeCharacters(((boolean) value) ? "1" : "0");

			this.writer.writeEndElement();
			break;
		// The text goes straight into value with no type element, which XML-RPC reads as a string.
		case 1195259493:
			// Just write the value as an string.
			this.writer.writeCharacters(String.valueOf(value));
			break;
		// This hash result writes an empty value element.
		case 0:
			break;
		// The enum constant's name is written as plain text, so a constant RED becomes
		// <value>RED</value>.
		case 289374234:
			// Just write the value as an string.
			this.writer.writeCharacters(((Enum<?>) value).name());
			break;
		// Collections are written as array and data, with elements in iteration order.
		case 736476354:
			serializeCollection((Collection<Object>) value);
			break;
		// Maps become struct members named by the entries' keys.
		case -1932803762:
		case 320815075:
			serializeMap((Map<String, Object>) value);
			break;
		// All these results go through java.lang.reflect.Array, so primitive and object arrays
		// take the same path.
		case 2889:
		case 2891:
		case 2894:
		case 2911:
		case 392722245:
		case 614832599:
			serializeArray(value);
			break;
		// Any other value is written as a struct built from its fields.
		default:
			serializeObject(value);
			break;
		}

		this.writer.writeEndElement();
	}

	/**
	 * Field names and values come from the IFieldAccess given to the constructor, listed per
	 * class. Each field is written as a member with a name and a nested value, recursing through
	 * serializeValue.
	 */
	private void serializeObject(Object toSerialize) throws XMLStreamException, RpcSerializationException, RpcException {

		writer.writeStartElement(STRUCT);

		Class<?> cls = toSerialize.getClass();

		for (RpcField field : access.listFields(cls)) {
			writer.writeStartElement(MEMBER);
			writer.writeStartElement(NAME);
			writer.writeCharacters(field.getName());
			writer.writeEndElement();

			Object value = field.getValue(toSerialize);
			serializeValue(value);
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	/**
	 * Keys become member names in the map's iteration order, and each value recurses through
	 * serializeValue.
	 */
	private void serializeMap(Map<String, Object> result) throws XMLStreamException, RpcSerializationException, RpcException {

		writer.writeStartElement(STRUCT);

		for (Map.Entry<String, Object> e : result.entrySet()) {
			writer.writeStartElement(MEMBER);
			writer.writeStartElement(NAME);
			writer.writeCharacters(e.getKey());
			writer.writeEndElement();

			serializeValue(e.getValue());
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	/**
	 * Each element becomes its own value inside data, so an empty collection gives array and data
	 * with nothing in them.
	 */
	private void serializeCollection(Collection<Object> objectlist) throws XMLStreamException, RpcSerializationException, RpcException {

		writer.writeStartElement(ARRAY);
		writer.writeStartElement(DATA);

		for (Object o : objectlist) {
			serializeValue(o);
		}
		writer.writeEndElement();
		writer.writeEndElement();
	}

	/**
	 * Array.getLength and Array.get work for any array type, boxing primitive elements before they
	 * reach serializeValue.
	 */
	private void serializeArray(Object array) throws XMLStreamException, ArrayIndexOutOfBoundsException, RpcSerializationException, IllegalArgumentException, RpcException {

		final int len = Array.getLength(array);

		writer.writeStartElement(ARRAY);
		writer.writeStartElement(DATA);

		for (int i = 0; i < len; i++) {
			serializeValue(Array.get(array, i));
		}
		writer.writeEndElement();
		writer.writeEndElement();
	}

	/**
	 * One factory is shared by all instances, and each constructor sets its property again.
	 */
	private final static XMLOutputFactory factory = XMLOutputFactory.newFactory();

	/**
	 * Created per instance in the constructor, and closed by whichever public serialize method
	 * finishes first.
	 */
	private XMLStreamWriter writer;
	private IFieldAccess access;

	private static final String STRUCT = "struct";
	private static final String NAME = "name";
	private static final String MEMBER = "member";
	private static final String ARRAY = "array";
	private static final String DATA = "data";
	private static final String METHOD_CALL = "methodCall";
	private static final String METHOD_NAME = "methodName";
	private static final String PARAMS = "params";
	private static final String PARAM = "param";
	private static final String VALUE = "value";
	private static final String STRING = "string";
	private static final String BOOLEAN = "boolean";
	private static final String DATE_TIME = "dateTime.iso8601";
	private static final String DOUBLE = "double";
	private static final String FAULT = "fault";
	private final static String METHOD_RESPONSE = "methodResponse";

	/**
	 * Appends the time zone name directly after the seconds and uses US locale symbols. Because it
	 * is shared, it is only used inside a synchronized block.
	 */
	private final static SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);

	private static final String I4 = "i4";

}
