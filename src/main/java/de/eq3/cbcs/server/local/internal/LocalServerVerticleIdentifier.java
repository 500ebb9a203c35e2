/*
 * Holds the fully qualified class names of five legacy BidCoS RPC classes as string constants.
 * Interface fields are implicitly public static final, so they can be referenced without an
 * instance.
 */
package de.eq3.cbcs.server.local.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyAPIWorker;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyBackendNotificationHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyBlindLevelCorrectionHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyInitializion;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyNotificationHandler;

public interface LocalServerVerticleIdentifier {

	/**
	 * Taking the names from getName keeps them correct when a class is renamed or moved, since the
	 * compiler checks the class reference.
	 */
	static final String VERTICLE_LEGACY_INITIALIZATION = LegacyInitializion.class.getName();
	static final String WORKER_LEGACY_NOTIFICATION = LegacyNotificationHandler.class.getName();
	static final String WORKER_LEGACY_BACKEND_NOTIFICATION = LegacyBackendNotificationHandler.class.getName();
	static final String WORKER_LEGACY_API = LegacyAPIWorker.class.getName();
	static final String WORKER_LEGACY_BLIND_LEVEL_CORRECTION = LegacyBlindLevelCorrectionHandler.class.getName();

}
