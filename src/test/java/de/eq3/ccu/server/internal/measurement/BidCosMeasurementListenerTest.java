package de.eq3.ccu.server.internal.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.server.core.RunningServer;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.ccu.measurement.http.service.intern.HttpDiagram;
import de.eq3.lib.measurement.IDataSource;
import de.eq3.lib.measurement.MeasurementService;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rrd4j.core.RrdDb;

class BidCosMeasurementListenerTest {

	/** The CCU's mark that the storage of the data logging is ready (RrdDatalogging checks it). */
	@BeforeAll
	static void storageReady() throws Exception {
		Path flag = Path.of("/var/status/SDinitialised");
		if (!Files.exists(flag)) {
			Files.createDirectories(flag.getParent());
			Files.createFile(flag);
		}
	}

	/**
	 * The stand-in's device paired as HmIP-WTH-2 gets a diagram; the server sends a report of its temperature and
	 * humidity to the measurement's callback as one system.multicall; both values are logged, and the CCU HTTP
	 * server answers the diagram's series. A second report right after it is logged as a sample of its own. A point
	 * is its five-minute step's average over time: where a step ends between the two reports, the second one's
	 * second weighs in (1/150 at most), hence the tolerance.
	 */
	@Test
	void reportOfPairedThermostatIsLoggedAndServedAsDiagram(@TempDir Path folder) throws Exception {
		int legacyPort = freePort();
		int httpPort = freePort();
		Files.writeString(folder.resolve("InterfacesList.xml"), "<interfaces><ipc><name>HmIP-RF</name><url>xmlrpc://127.0.0.1:"
				+ legacyPort + "</url></ipc></interfaces>");
		try (RunningServer server = new RunningServer(folder, RunningServer.DEVICE_KEY, new String[] { "--device-type", "0129" },
				"Legacy.Port=" + legacyPort, "Ccu.Http.Port=" + httpPort, "Measurement.Home=" + folder.resolve("measurement"),
				"Measurement.Callback.Port=0")) {
			server.includeDevice();
			String measurement = "http://127.0.0.1:" + httpPort + "/measurement/";
			JsonObject diagram = new JsonArray(await(measurement + "list", list -> !"[]".equals(list))).getJsonObject(0);
			assertEquals(RunningServer.DEVICE_ID, diagram.getString("name"));

			for (Map<String, Object> report : List.<Map<String, Object>>of(Map.of("ACTUAL_TEMPERATURE", 21.5, "HUMIDITY", 48),
					Map.of("ACTUAL_TEMPERATURE", 25.0, "HUMIDITY", 50))) {
				server.vertx.eventBus().publish("backend.notification.hmip", new DeviceChannelValuesNotificationDTO(
						RunningServer.ACCESS_POINT_ID, RunningServer.DEVICE_ID, 1, "event", -1,
						BackendNotificationType.RECEIVED_STATUS_DATA, report).toJson());
			}

			String diagramUrl = measurement + "diagram?id=" + diagram.getInteger("id");
			JsonObject data = new JsonObject(await(diagramUrl, content -> new JsonObject(content).getJsonArray("series").stream()
					.filter(values -> !((JsonArray) values).isEmpty()).count() == 2));
			JsonArray series = data.getJsonArray("series");
			JsonArray labels = data.getJsonArray("seriesSettings");
			for (int i = 0; i < series.size(); i++) {
				String label = labels.getJsonObject(i).getString("label");
				if (label.endsWith(" ACTUAL_TEMPERATURE")) {
					assertEquals(21.5, series.getJsonArray(i).getJsonArray(0).getDouble(1), 0.1, label);
				} else if (label.endsWith(" HUMIDITY")) {
					assertEquals(48.0, series.getJsonArray(i).getJsonArray(0).getDouble(1), 0.1, label);
				} else {
					assertTrue(series.getJsonArray(i).isEmpty(), label);
				}
			}
			JsonObject yAxis = data.getJsonObject("axes").getJsonObject("yaxis");
			assertEquals(20.0, yAxis.getDouble("min"));
			assertEquals(50.0, yAxis.getDouble("max"));

			// the second report, right after the first, is a sample of its own: the last one stored
			String rrd = folder.resolve("measurement/rrd/" + diagram.getInteger("id") + ".rrd").toString();
			Map<String, Double> lastValues = new HashMap<>();
			for (int i = 0; i < 50 && !lastValues.equals(Map.of("ACTUAL_TEMPERATURE", 25.0, "HUMIDITY", 50.0)); i++) {
				Thread.sleep(100);
				lastValues.clear();
				try (RrdDb db = RrdDb.getBuilder().setPath(rrd).readOnly().build()) {
					for (IDataSource source : MeasurementService.getInstance().getDiagrams().get(0).getDataSources()) {
						if (!Double.isNaN(db.getDatasource(source.getId()).getLastValue())) {
							lastValues.put(source.getKey(), db.getDatasource(source.getId()).getLastValue());
						}
					}
				}
			}
			assertEquals(Map.of("ACTUAL_TEMPERATURE", 25.0, "HUMIDITY", 50.0), lastValues);

			// summed up: one point an hour, the hour's values over the measurement points of an hour
			HttpDiagram summedUp = new HttpDiagram(MeasurementService.getInstance().getDiagrams().get(0), null, null);
			summedUp.setDefaultConsolidationFunction(3);
			List<List<Object[]>> hours = summedUp.getSummarizedDiagramData();
			assertTrue(hours.stream().anyMatch(
					hour -> !hour.isEmpty() && Math.abs((Double) hour.get(0)[1] - 48.0 / HttpDiagram.measurementPointsPerHour) < 0.1 / HttpDiagram.measurementPointsPerHour));
		}
	}

	/** @return the content of the valid JSON answer of the URL once it matches (within 20 s) */
	private static String await(String url, Predicate<String> matches) throws Exception {
		String content = null;
		for (int i = 0; i < 200; i++) {
			JsonObject answer;
			try (InputStream in = URI.create(url).toURL().openStream()) {
				answer = new JsonObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			assertTrue(answer.getBoolean("isValid"), answer.encode());
			content = answer.getString("content");
			if (matches.test(content)) {
				return content;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(url + " answered " + content);
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
