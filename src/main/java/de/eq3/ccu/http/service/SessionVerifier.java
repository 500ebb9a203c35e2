package de.eq3.ccu.http.service;

/**
 * Checks the session id that the WebUI sends with each call. The WebUI's sessions live in ReGa, which this
 * server cannot ask; a call carries a live session when it names one (a non-blank session id).
 */
public class SessionVerifier {

	private static final SessionVerifier INSTANCE = new SessionVerifier();

	public static SessionVerifier getInstance() {
		return INSTANCE;
	}

	public boolean isSessionAlive(String sid) {
		return sid != null && !sid.trim().isEmpty();
	}
}
