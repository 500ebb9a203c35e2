/*
 * Connects the XML-RPC serializer and parser to the client's request/response contract. A response
 * that parsed successfully for a known method is converted to that method's return type.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.format.xml;

import de.eq3.cbcs.legacy.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcMemberFieldAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcValueConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

/**
 * XML-RPC on the client side: writes the methodCall and reads the methodResponse into the called method's
 * return type.
 */
public final class XmlRpcProcessor implements IRequestResponseProcessor {

	@Override
	public void serializeRequest(RpcRequest request, OutputStream out, String encoding) throws IOException {
		try {
			// A new serializer is made for each request and given the RpcMemberFieldAccess
			// instance for reading object fields.
			new XmlRpcSerializer(out, RpcMemberFieldAccess.INSTANCE, encoding).serializeRequest(request, encoding);
		} catch (XMLStreamException e) {
			// The XMLStreamException is wrapped in IOException to fit the interface's throws
			// clause.
			throw new IOException(e);
		}
	}

	@Override
	public RpcResponse parseResponse(RpcRequest request, InputStream in, String encoding) throws IOException {
		RpcResponse response = new XmlRpcParser(in, encoding).parseMethodResponse();
		// A fault comes back unconverted, and so does a result with no method, as in calls made
		// without an interface; the result then keeps its raw parsed form, such as RpcStruct or
		// Object[].
		if (!response.isSuccess() || request.getMethod() == null) {
			return response;
		}
		return RpcResponse.success(RpcValueConverter.convert(response.getResult(), request.getMethod().getReturnType()));
	}
}
