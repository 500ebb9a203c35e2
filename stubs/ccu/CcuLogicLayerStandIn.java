/*
 * Stand-in for the logic layer of a CCU (ReGaHss), the BidCos-RPC client of this server.
 *
 * A CCU's logic layer registers its XML-RPC callback server with the server's init method and then receives
 * listDevices, newDevices, deleteDevices, event and the other callbacks. No CCU is available here, so this
 * single-file program plays that part: it runs an XML-RPC callback server over HTTP, keeps the devices and channels
 * it has been told of with newDevices (removed again by deleteDevices), answers listDevices with their ADDRESS and
 * VERSION, and records every call it receives (event, newDevices, deleteDevices, updateDevice, replaceDevice,
 * readdedDevice, firmwareUpdateStatusChanged; also inside system.multicall).
 *
 * Run:   java stubs/ccu/CcuLogicLayerStandIn.java <port> [<server url> [<interface id>]]
 *        e.g. java stubs/ccu/CcuLogicLayerStandIn.java 9126 http://127.0.0.1:2010 HmIP-RF
 * With a server URL it registers with init(<own url>, <interface id>) (retrying every 5 s until the server
 * answers) and unregisters with init(<own url>, "") when it is stopped.
 * Each received call is printed as one line "CALL <method> <arguments>"; GET / answers the recorded lines,
 * GET /devices the known addresses with their versions.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * POST bodies go through respond, which parses the methodCall with parse, params and value, passes
 * it to the synchronized instance call, and writes the result or a fault struct back with write.
 * GET requests read the same devices map and calls list while holding that same lock, so a GET
 * sees them only between callbacks. system.multicall and system.listMethods are not recorded
 * themselves. Multicall re-enters call for each entry, so the inner calls are recorded, and a
 * failing entry becomes a fault struct in its own slot. The static call overload reuses write and
 * parse as the client that sends init.
 */
public class CcuLogicLayerStandIn {

    /** address -> VERSION of the devices and channels that newDevices reported. */
    private final Map<String, Object> devices = new TreeMap<>();
    private final List<String> calls = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java CcuLogicLayerStandIn.java <port> [<server url> [<interface id>]]");
            System.exit(2);
        }
        CcuLogicLayerStandIn standIn = new CcuLogicLayerStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String ownUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("LISTENING " + ownUrl);
        if (args.length > 1) {
            String serverUrl = args[1];
            String interfaceId = args.length > 2 ? args[2] : "CcuStandIn";
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    call(serverUrl, "init", ownUrl, "");
                    System.out.println("UNREGISTERED");
                } catch (Exception e) {
                    System.out.println("UNREGISTER FAILED " + e.getMessage());
                }
            }));
            while (true) {
                try {
                    call(serverUrl, "init", ownUrl, interfaceId);
                    System.out.println("REGISTERED " + interfaceId + " at " + serverUrl);
                    break;
                } catch (Exception e) {
                    System.out.println("REGISTER FAILED " + e.getMessage() + ", retrying in 5 s");
                    Thread.sleep(5000);
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        String contentType = "text/xml";
        if ("GET".equals(exchange.getRequestMethod())) {
            contentType = "text/plain";
            synchronized (this) {
                answer = String.join("\n", exchange.getRequestURI().getPath().startsWith("/devices")
                        ? devices.entrySet().stream().map(e -> e.getKey() + " " + e.getValue()).toList() : calls).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            answer = respond(exchange.getRequestBody());
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] respond(InputStream body) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodResponse>");
        try {
            Element root = parse(body.readAllBytes());
            String method = text(child(root, "methodName")).trim();
            Object result = call(method, params(root));
            xml.append("<params><param>");
            write(result, xml);
            xml.append("</param></params>");
        } catch (Exception e) {
            Map<String, Object> fault = new LinkedHashMap<>();
            fault.put("faultCode", e instanceof NoSuchMethodException ? -32601 : -1);
            fault.put("faultString", String.valueOf(e.getMessage()));
            xml.append("<fault>");
            write(fault, xml);
            xml.append("</fault>");
        }
        return xml.append("</methodResponse>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Serves one callback and records it. */
    private synchronized Object call(String method, Object[] params) throws Exception {
        if (!"system.multicall".equals(method) && !"system.listMethods".equals(method)) {
            String line = "CALL " + method + " " + format(params);
            calls.add(line);
            System.out.println(line);
        }
        switch (method) {
        case "listDevices":
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Object> device : devices.entrySet()) {
                Map<String, Object> description = new LinkedHashMap<>();
                description.put("ADDRESS", device.getKey());
                description.put("VERSION", device.getValue());
                list.add(description);
            }
            return list.toArray();
        case "newDevices":
            for (Object description : (Object[]) params[1]) {
                Map<?, ?> struct = (Map<?, ?>) description;
                devices.put(String.valueOf(struct.get("ADDRESS")), struct.get("VERSION") == null ? 0 : struct.get("VERSION"));
            }
            return "";
        case "deleteDevices":
            for (Object address : (Object[]) params[1]) {
                devices.remove(String.valueOf(address));
            }
            return "";
        case "replaceDevice":
            Object version = devices.remove(String.valueOf(params[1]));
            devices.put(String.valueOf(params[2]), version == null ? 0 : version);
            return "";
        case "event":
        case "updateDevice":
        case "readdedDevice":
        case "firmwareUpdateStatusChanged":
        case "setReadyConfig":
            return "";
        case "system.listMethods":
            return new Object[] { "deleteDevices", "event", "firmwareUpdateStatusChanged", "listDevices", "newDevices", "readdedDevice",
                    "replaceDevice", "setReadyConfig", "system.listMethods", "system.multicall", "updateDevice" };
        case "system.multicall":
            Object[] batch = (Object[]) params[0];
            Object[] results = new Object[batch.length];
            for (int i = 0; i < batch.length; i++) {
                Map<?, ?> single = (Map<?, ?>) batch[i];
                try {
                    results[i] = new Object[] { call(String.valueOf(single.get("methodName")), (Object[]) single.get("params")) };
                } catch (Exception e) {
                    Map<String, Object> fault = new LinkedHashMap<>();
                    fault.put("faultCode", -1);
                    fault.put("faultString", String.valueOf(e.getMessage()));
                    results[i] = fault;
                }
            }
            return results;
        default:
            throw new NoSuchMethodException("unknown method " + method);
        }
    }

    private static String format(Object value) {
        if (value instanceof Object[]) {
            List<String> parts = new ArrayList<>();
            for (Object part : (Object[]) value) {
                parts.add(format(part));
            }
            return parts.toString();
        }
        if (value instanceof Map) {
            Object address = ((Map<?, ?>) value).get("ADDRESS");
            return address != null ? "{ADDRESS=" + address + "}" : value.toString();
        }
        return String.valueOf(value);
    }

    // ---- XML-RPC client (init) ----

    private static Object call(String url, String method, Object... params) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>").append(method).append("</methodName><params>");
        for (Object param : params) {
            xml.append("<param>");
            write(param, xml);
            xml.append("</param>");
        }
        xml.append("</params></methodCall>");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(60000);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            Element root = parse(in.readAllBytes());
            Element fault = child(root, "fault");
            if (fault != null) {
                throw new IOException("fault " + value(child(fault, "value")));
            }
            Object[] result = params(root);
            return result.length > 0 ? result[0] : null;
        }
    }

    // ---- XML-RPC values ----

    private static Element parse(byte[] data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        return document.getDocumentElement();
    }

    private static Object[] params(Element root) {
        List<Object> values = new ArrayList<>();
        Element params = child(root, "params");
        if (params != null) {
            for (Element param : children(params, "param")) {
                values.add(value(child(param, "value")));
            }
        }
        return values.toArray();
    }

    private static Object value(Element value) {
        List<Element> typed = children(value, null);
        if (typed.isEmpty()) {
            return text(value);
        }
        Element element = typed.get(0);
        String content = text(element).trim();
        switch (element.getTagName()) {
        case "i4":
        case "int":
            return Integer.valueOf(content);
        case "boolean":
            return "1".equals(content) || "true".equalsIgnoreCase(content);
        case "double":
            return Double.valueOf(content);
        case "base64":
            return Base64.getMimeDecoder().decode(content);
        case "struct":
            Map<String, Object> struct = new LinkedHashMap<>();
            for (Element member : children(element, "member")) {
                struct.put(text(child(member, "name")).trim(), value(child(member, "value")));
            }
            return struct;
        case "array":
            List<Object> items = new ArrayList<>();
            for (Element item : children(child(element, "data"), "value")) {
                items.add(value(item));
            }
            return items.toArray();
        case "nil":
            return null;
        default: // string, dateTime.iso8601
            return text(element);
        }
    }

    private static void write(Object value, StringBuilder xml) {
        xml.append("<value>");
        if (value instanceof Integer) {
            xml.append("<i4>").append(value).append("</i4>");
        } else if (value instanceof Boolean) {
            xml.append("<boolean>").append((Boolean) value ? 1 : 0).append("</boolean>");
        } else if (value instanceof Double) {
            xml.append("<double>").append(value).append("</double>");
        } else if (value instanceof Map) {
            xml.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                xml.append("<member><name>").append(escape(String.valueOf(member.getKey()))).append("</name>");
                write(member.getValue(), xml);
                xml.append("</member>");
            }
            xml.append("</struct>");
        } else if (value instanceof Object[]) {
            xml.append("<array><data>");
            for (Object item : (Object[]) value) {
                write(item, xml);
            }
            xml.append("</data></array>");
        } else if (value != null) {
            xml.append(escape(String.valueOf(value)));
        }
        xml.append("</value>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName()))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String text(Element element) {
        return element == null ? "" : element.getTextContent();
    }
}
