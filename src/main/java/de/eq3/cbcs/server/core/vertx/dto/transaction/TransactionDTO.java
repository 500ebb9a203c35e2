/*
 * Immutable wrapper of one transaction id for the event bus. The JSON constructor delegates to the
 * int constructor and uses -1 when the id element is absent, so -1 also stands for a message
 * without an id.
 */
package de.eq3.cbcs.server.core.vertx.dto.transaction;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

/**
 * A transaction (by its id), for the transaction management verticle.
 */
public class TransactionDTO {

	private final int transactionId;

	public TransactionDTO(final int transactionId) {

		this.transactionId = transactionId;
	}

	public TransactionDTO(final JsonObject object) {

		this(object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_TRANSACTION_ID, -1));
	}

	public int getTransactionId() {

		return this.transactionId;
	}

	public JsonObject toJson() {

		return new JsonObject().put(EventBusObjectIdentifier.JSON_ELEMENT_TRANSACTION_ID, this.transactionId);
	}
}
