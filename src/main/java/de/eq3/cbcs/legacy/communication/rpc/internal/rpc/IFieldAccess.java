package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import java.util.List;

/**
 * Lists the fields of a class that are written as struct members.
 */
public interface IFieldAccess {

	List<RpcField> listFields(Class<?> cls);
}
