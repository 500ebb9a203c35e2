/*
 * Reads one XML-RPC message through a StAX stream reader over the given stream. A parser instance
 * serves one message: parseMethodCall and parseMethodResponse both close the reader when they
 * finish. Both walk the elements with nextStart and readParamList; readValue then hands typed
 * values to readTyped, which recurses through readStruct and readArray for nested values. Stream
 * errors and runtime errors raised while parsing, including number format errors, all reach the
 * caller as RpcSerializationException.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.format.xml;

import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The reading side of XML-RPC: a methodCall (method name and parameters) or a methodResponse (result or fault).
 * Values: int/i4/i8, boolean, double, string (also untyped), dateTime.iso8601, base64, nil, struct as
 * {@link RpcStruct}, array as Object[].
 */
public final class XmlRpcParser {

	/** A parsed methodCall. */
	public static final class MethodCall {

		private final String methodName;
		private final Object[] params;

		MethodCall(String methodName, Object[] params) {
			this.methodName = methodName;
			this.params = params;
		}

		public String getMethodName() {
			return this.methodName;
		}

		public Object[] getParams() {
			return this.params;
		}
	}

	/**
	 * One factory serves all parsers; only its configured settings are shared, and each parser
	 * gets its own reader.
	 */
	private static final XMLInputFactory FACTORY = createFactory();

	private final XMLStreamReader reader;

	public XmlRpcParser(InputStream in, String encoding) throws RpcSerializationException {
		try {
			// With a null encoding the reader takes the encoding from the XML declaration, or
			// falls back to its default.
			this.reader = encoding == null ? FACTORY.createXMLStreamReader(in) : FACTORY.createXMLStreamReader(in, encoding);
		} catch (XMLStreamException e) {
			throw new RpcSerializationException("XML-RPC data could not be read", e);
		}
	}

	private static XMLInputFactory createFactory() {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		// Turning off DTDs and external entities keeps the parser from loading content named
		// inside the document.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// Coalescing hands adjacent text and CDATA to the reader as one event, so a string value
		// is not split across events.
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		return factory;
	}

	public MethodCall parseMethodCall() throws RpcSerializationException {
		try {
			nextStart("methodCall");
			nextStart("methodName");
			// getElementText leaves the reader on </methodName>, so readParams goes on from there.
			String methodName = this.reader.getElementText().trim();
			return new MethodCall(methodName, readParams());
		} catch (XMLStreamException | RuntimeException e) {
			// RpcSerializationException is itself a RuntimeException, so it is caught here too;
			// serializationError passes it on unchanged.
			throw serializationError(e);
		} finally {
			close();
		}
	}

	/**
	 * Reads a methodResponse; a fault becomes a failed response with an {@link RpcRemoteException}.
	 */
	public RpcResponse parseMethodResponse() throws RpcSerializationException {
		try {
			nextStart("methodResponse");
			// A null name accepts any element, so either fault or params can follow.
			String element = nextStart(null);
			if ("fault".equals(element)) {
				nextStart("value");
				Object fault = readValue();
				// These defaults are kept when the fault value is not a struct. If faultCode is
				// missing or not a number, the code stays -1; a missing faultString becomes the
				// text "null".
				int code = -1;
				String message = "unknown fault";
				if (fault instanceof RpcStruct) {
					Object faultCode = ((RpcStruct) fault).get("faultCode");
					if (faultCode instanceof Number) {
						code = ((Number) faultCode).intValue();
					}
					message = String.valueOf(((RpcStruct) fault).get("faultString"));
				}
				return RpcResponse.failure(code, new RpcRemoteException(message, String.valueOf(code), code));
			}
			if (!"params".equals(element)) {
				throw new RpcSerializationException("Unexpected element " + element + " in methodResponse");
			}
			Object[] params = readParamList();
			// Only the first param is the result, and an empty params element gives null.
			return RpcResponse.success(params.length > 0 ? params[0] : null);
		} catch (XMLStreamException | RuntimeException e) {
			throw serializationError(e);
		} finally {
			close();
		}
	}

	private RpcSerializationException serializationError(Exception e) {
		if (e instanceof RpcSerializationException) {
			return (RpcSerializationException) e;
		}
		return new RpcSerializationException("Invalid XML-RPC data: " + e.getMessage(), e);
	}

	/**
	 * Scans events until either <params> starts or </methodCall> ends; a call without params
	 * yields an empty array.
	 */
	private Object[] readParams() throws XMLStreamException {
		// <params> is optional for a call without parameters
		while (this.reader.hasNext()) {
			int event = this.reader.next();
			if (event == XMLStreamConstants.START_ELEMENT && "params".equals(this.reader.getLocalName())) {
				return readParamList();
			}
			if (event == XMLStreamConstants.END_ELEMENT && "methodCall".equals(this.reader.getLocalName())) {
				break;
			}
		}
		return new Object[0];
	}

	/** After the start of params: reads each param up to the end of params. */
	private Object[] readParamList() throws XMLStreamException {
		List<Object> params = new ArrayList<>();
		while (true) {
			// nextTag skips whitespace and comments and throws on other text, so a stray text node
			// between params is an error.
			int event = this.reader.nextTag();
			if (event == XMLStreamConstants.END_ELEMENT) {
				// </params>
				break;
			}
			expect("param");
			nextStart("value");
			params.add(readValue());
			// After readValue the reader stands on </value>, so this moves it onto </param>.
			this.reader.nextTag(); // </param>
		}
		return params.toArray();
	}

	/** At the start of value: reads the value and stops at the end of value. */
	private Object readValue() throws XMLStreamException {
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = this.reader.next();
			// Text is gathered in case the value has no type element; for example,
			// <value>abc</value> gives "abc" and <value></value> gives "".
			if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA || event == XMLStreamConstants.SPACE) {
				text.append(this.reader.getText());
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				// untyped value: a string
				return text.toString();
			} else if (event == XMLStreamConstants.START_ELEMENT) {
				// Any text gathered before the type element, such as indentation, is dropped.
				Object value = readTyped(this.reader.getLocalName());
				// readTyped leaves the reader on the end of the type element, so this step reaches
				// </value>.
				this.reader.nextTag(); // </value>
				return value;
			}
		}
	}

	private Object readTyped(String type) throws XMLStreamException {
		switch (type) {
		case "struct":
			return readStruct();
		case "array":
			return readArray();
		case "nil":
			// Moves from <nil> onto </nil>, where readTyped needs the reader to stand.
			this.reader.nextTag();
			return null;
		default:
			// getElementText reads the text and stops on the end tag of the type element.
			return scalar(type, this.reader.getElementText());
		}
	}

	private Object scalar(String type, String text) {
		switch (type) {
		case "i4":
		case "int":
			return Integer.valueOf(text.trim());
		case "i8":
			return Long.valueOf(text.trim());
		case "boolean":
			String b = text.trim();
			// Only "1" or "true" in any case gives true; "0", "yes" or "" give false.
			return Boolean.valueOf("1".equals(b) || "true".equalsIgnoreCase(b));
		case "double":
			return Double.valueOf(text.trim());
		case "string":
			// String text is kept untrimmed, unlike the other scalar types.
			return text;
		case "dateTime.iso8601":
			return parseDate(text.trim());
		case "base64":
			// The MIME decoder skips line breaks inside the encoded text.
			return Base64.getMimeDecoder().decode(text.trim());
		default:
			throw new RpcSerializationException("Unknown XML-RPC type " + type);
		}
	}

	private static Object parseDate(String text) {
		// Patterns are tried in order and the first that parses wins. A compact value without
		// dashes matches only the first one. Patterns without a zone use the default time zone.
		String[] patterns = { "yyyyMMdd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssz", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss" };
		for (String pattern : patterns) {
			try {
				// A new SimpleDateFormat is made for each attempt, since that class is not safe to
				// share across threads.
				return new SimpleDateFormat(pattern, Locale.US).parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw new RpcSerializationException("Invalid dateTime.iso8601 " + text);
	}

	private RpcStruct readStruct() throws XMLStreamException {
		RpcStruct struct = new RpcStruct();
		// Each pass reads one member; the loop ends on </struct>, which is where readValue expects
		// the reader.
		while (this.reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
			expect("member");
			String name = null;
			Object value = null;
			// Name and value may come in either order. A member without a value is stored as null,
			// and a repeated name keeps the later value.
			while (this.reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
				if ("name".equals(this.reader.getLocalName())) {
					name = this.reader.getElementText().trim();
				} else {
					expect("value");
					value = readValue();
				}
			}
			if (name == null) {
				throw new RpcSerializationException("struct member without name");
			}
			struct.put(name, value);
		}
		return struct;
	}

	private Object[] readArray() throws XMLStreamException {
		List<Object> values = new ArrayList<>();
		// The data element is required even for an empty array, which then gives an empty
		// Object[].
		nextStart("data");
		while (this.reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
			expect("value");
			values.add(readValue());
		}
		// The value loop stops on </data>, so this moves the reader on to </array>.
		this.reader.nextTag(); // </array>
		return values.toArray();
	}

	/** Moves to the next start element; checks its name unless name is null. */
	private String nextStart(String name) throws XMLStreamException {
		// Skips text and end tags until the next start element; reaching the end of the stream
		// first is an error.
		while (this.reader.hasNext()) {
			if (this.reader.next() == XMLStreamConstants.START_ELEMENT) {
				if (name != null) {
					expect(name);
				}
				return this.reader.getLocalName();
			}
		}
		throw new RpcSerializationException("Unexpected end of XML-RPC data, expected " + name);
	}

	private void expect(String name) {
		// Compares only the local name, so a namespace prefix on an element is ignored.
		if (!name.equals(this.reader.getLocalName())) {
			throw new RpcSerializationException("Expected " + name + " but found " + this.reader.getLocalName());
		}
	}

	private void close() {
		try {
			// A failure while closing is ignored, because the parse result or the first error is
			// already settled.
			this.reader.close();
		} catch (XMLStreamException e) {
			// ignored
		}
	}
}
