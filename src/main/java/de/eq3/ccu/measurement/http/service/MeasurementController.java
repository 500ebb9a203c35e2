package de.eq3.ccu.measurement.http.service;

import com.google.gson.Gson;

import de.eq3.ccu.http.service.JsonResponseFactory;
import de.eq3.ccu.measurement.http.service.intern.HttpDiagram;
import de.eq3.lib.measurement.IDiagram;
import de.eq3.lib.measurement.MeasurementService;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers the WebUI's calls on the diagrams of the measurement: the list of the diagrams, and one diagram's data
 * for a period as {@link HttpDiagram} prepares it.
 */
public class MeasurementController {

    private final Gson gson = new Gson();

    public String list() {
        return JsonResponseFactory.getInstance().getValidResponse(gson.toJson(MeasurementService.getInstance().getDiagrams())).toJson();
    }

    /**
     * @param start
     *            the period's start in seconds since 1970, null for the diagram's default period
     * @param end
     *            the period's end in seconds since 1970, null for the diagram's default period
     * @return the series (time and value pairs per data source), their colors and labels, and the axes
     */
    public String diagram(int diagramId, String start, String end) {
        for (IDiagram diagram : MeasurementService.getInstance().getDiagrams()) {
            if (diagram.getId() == diagramId) {
                HttpDiagram httpDiagram = new HttpDiagram(diagram, calendar(start), calendar(end));
                Map<String, Object> content = new LinkedHashMap<String, Object>();
                content.put("series", httpDiagram.getSummarizedDiagramData());
                content.put("colors", httpDiagram.getFormattedSeriesColors());
                content.put("seriesSettings", httpDiagram.adjustGeneralSeriesSettings(new ArrayList<Map<String, Object>>()));
                content.put("axes", httpDiagram.adjustAxes(new HashMap<String, Object>()));
                return JsonResponseFactory.getInstance().getValidResponse(gson.toJson(content)).toJson();
            }
        }
        throw new IllegalArgumentException("unknown diagram " + diagramId);
    }

    private static GregorianCalendar calendar(String seconds) {
        if (seconds == null) {
            return null;
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(Long.parseLong(seconds) * 1000);
        return calendar;
    }
}
