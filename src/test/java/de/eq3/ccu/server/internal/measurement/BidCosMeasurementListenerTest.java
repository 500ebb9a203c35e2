package de.eq3.ccu.server.internal.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.measurement.http.service.intern.HttpDiagram;
import de.eq3.lib.datalogging.rrd.RrdDatalogging;
import de.eq3.lib.measurement.DiagramData;
import de.eq3.lib.measurement.IDataSource;
import de.eq3.lib.measurement.MeasurementService;
import de.eq3.lib.measurement.internal.PersistentDiagram;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BidCosMeasurementListenerTest {

	private static final String DEVICE = "0001D3C99C6AB3";
	private static final String CHANNEL = DEVICE + ":1";

	/** The CCU's mark that the storage of the data logging is ready (RrdDatalogging checks it). */
	@BeforeAll
	static void storageReady() throws Exception {
		Path flag = Path.of("/var/status/SDinitialised");
		if (!Files.exists(flag)) {
			Files.createDirectories(flag.getParent());
			Files.createFile(flag);
		}
	}

	@Test
	void measuredValueIsLoggedAndShownAsDiagram(@TempDir Path folder) throws Exception {
		Files.writeString(folder.resolve("InterfacesList.xml"), "<interfaces/>");
		BidCosRpcDispatcher dispatcher = new BidCosRpcDispatcher(folder.toString(), "UTF-8");
		MeasurementService service = new MeasurementService(new RrdDatalogging(folder.resolve("rrd").toString()),
				folder.resolve("diagrams").toString());
		new BidCosMeasurementListener(service, dispatcher);

		BidCosDataSource power = new BidCosDataSource();
		power.setGroupId(DEVICE);
		power.setId(CHANNEL + "_1");
		power.setKey("POWER");
		power.setType(IDataSource.TYPE_ABSOLUTE);
		BidCosDataSourceGroup group = new BidCosDataSourceGroup();
		group.setId(DEVICE);
		group.setName(DEVICE);
		group.setDataSources(new ArrayList<IDataSource>(List.of(power)));
		service.addDataSourceGroup(group);
		File diagramFile = folder.resolve("diagrams").resolve("1.properties").toFile();
		assertTrue(diagramFile.exists());

		// a value that is not measured changes nothing
		dispatcher.event("HmIP-RF_java", CHANNEL, "STATE", true);
		assertEquals(1, folder.resolve("diagrams").toFile().list().length);

		dispatcher.event("HmIP-RF_java", CHANNEL, "POWER", 42.5);

		GregorianCalendar start = new GregorianCalendar();
		start.add(Calendar.HOUR, -1);
		GregorianCalendar end = new GregorianCalendar();
		end.add(Calendar.HOUR, 1);
		DiagramData data = service.getDiagramData(1, start, end, 0);
		assertEquals(CHANNEL + "_1", data.getDataSourceIds()[0]);
		assertTrue(contains(data.getValues()[0], 42.5), "the logged value is read back");

		HttpDiagram diagram = new HttpDiagram(new PersistentDiagram(diagramFile), start, end);
		List<List<Object[]>> series = diagram.getSummarizedDiagramData();
		assertEquals(1, series.size());
		assertFalse(series.get(0).isEmpty());
		assertEquals(42.5, (Double) series.get(0).get(0)[1]);
		@SuppressWarnings("unchecked")
		Map<String, Object> yAxis = (Map<String, Object>) diagram.adjustAxes(new HashMap<String, Object>()).get("yaxis");
		assertEquals(42.0, yAxis.get("min"));
		assertEquals(43.0, yAxis.get("max"));

		// summed up: one point an hour, the hour's values over the measurement points of an hour
		diagram.setDefaultConsolidationFunction(3);
		List<Object[]> hours = diagram.getSummarizedDiagramData().get(0);
		assertEquals(42.5 / HttpDiagram.measurementPointsPerHour, (Double) hours.get(0)[1], 1e-9);
	}

	private static boolean contains(double[] values, double value) {
		for (double v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}
}
