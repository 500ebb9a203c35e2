/*
 * Lists the documentation sections a service property can be filed under. Each constant carries
 * the heading text that value() returns; for example, C2C yields Cloud to Cloud Adapter.
 */
package de.eq3.cbcs.util.core.documentation;

public enum PropertyDocumentationSection {
	PERSISTENCE("Persistence"),
	MONGO_DB("MongoDB"),
	ACCESSPOINT("Home Control Access Point"),
	CLIENT_API("Client API"),
	OAUTH("OAuth"),
	WEB_SERVICES("Web Services"),
	HAP_FIRMWARE("Access Point Firmware Update"),
	DEVICE_FIRMWARE("Device Firmware Update"),
	ADAPTER("Adapter"),
	MONITORING("Monitoring"),
	ADMINISTRATION("Administration"),
	LEGACY("Legacy"),
	COMMON("Common"),
	RULE_ENGINE("Rule Engine"),
	MEASURING_DATA("Measuring Data"),
	OEM("OEM"),
	DEVELOPMENT("Development"),
	LOGGING("Logging"),
	POINT_SOLUTION("Point Solution"),
	DISTRIBUTED_EVENT_BUS("Distributed Event Bus"),
	PROXY("Proxy"),
	KEY_SERVER("Key Server"),
	PUSH_NOTIFICATION("Push Notification Service"),
	C2C("Cloud to Cloud Adapter"),
	USER_RIGHTS_MANAGEMENT("User Rights Management"),
	HUE("Hue"),
	THROTTLING("Throttling");
	;
	/**
	 * Display text fixed per constant: name() gives the Java identifier, while value() gives this
	 * text.
	 */
	private final String section;

	PropertyDocumentationSection(final String section) {
		this.section = section;
	}

	public String value() {
		return this.section;
	}
}
