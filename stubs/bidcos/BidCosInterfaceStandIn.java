/*
 * Stand-in for the BidCos-RF interface of a CCU (its rfd process, the XML-RPC server of the HomeMatic BidCos radio
 * devices), with two HM-CC-RT-DN radiator thermostats.
 *
 * The server's BidCos group service (BidCosRpcDispatcher) talks to the interfaces that the CCU's InterfacesList.xml
 * names: it registers its callback server with init, lists the devices and reads and writes their paramsets and
 * values. No CCU and no radiator thermostat are available here, so this single-file program plays that part: it
 * serves init, listDevices, getDeviceDescription, getParamsetDescription, getParamset, putParamset, getValue, setValue,
 * getLinks, addLink and removeLink over XML-RPC (HTTP on 127.0.0.1), keeps the state of each thermostat (channel 0:
 * MAINTENANCE with the MASTER temperatures, channel 4: CLIMATECONTROL_RT_TRANSCEIVER with the temperatures, control mode
 * and valve) and computes each answer from it. After init it asks the callback for its known devices (listDevices) and
 * reports the others with newDevices; every changed value is sent as event(interface id, address, key, value) to each
 * registered callback. Channel 4 has the link role CLIMATECONTROL_RT as source and as target (the stand-in's own name),
 * so the thermostats of a heating group can be linked with each other; the links are kept (addLink, removeLink; getLinks
 * of a device lists the links of its channels, without paramsets) and a changed link is told to the callbacks as
 * updateDevice(interface id, device, 1).
 *
 * Run:   java stubs/bidcos/BidCosInterfaceStandIn.java <port>     (e.g. 2001, the CCU's BidCos-RF port)
 * Standard input: "actual <serial> <temperature>" (the room temperature a thermostat measures), "state", "quit"
 * (at the end of the input it goes on serving).
 * Output lines: "LISTENING <url>", "CALL <method> <arguments>", "EVENT <address> <key> <value>",
 * "LINKS <device> <all links>".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BidCosInterfaceStandIn {

    private static final String DEVICE_TYPE = "HM-CC-RT-DN";
    private static final String[] SERIALS = { "NEQ1234501", "NEQ1234502" };
    private static final List<String> CONTROL_MODES = Arrays.asList("AUTO-MODE", "MANU-MODE", "PARTY-MODE", "BOOST-MODE");
    private static final int READ = 1, WRITE = 2, EVENT = 4;
    /** The link role of the thermostats' channel 4, as source and as target. */
    private static final String LINK_ROLE = "CLIMATECONTROL_RT";
    /** updateDevice's hint: the links of the device changed. */
    private static final int LINKS_CHANGED = 1;

    /** A parameter of a paramset description. */
    record Parameter(String type, int operations, Object min, Object max, Object defaultValue, String unit, List<String> valueList) {
    }

    /** A device or channel: its description, its paramset descriptions and the current values of its paramsets. */
    static final class Instance {
        final Map<String, Object> description = new LinkedHashMap<>();
        final Map<String, Map<String, Parameter>> paramsets = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> values = new LinkedHashMap<>();

        String address() {
            return (String) description.get("ADDRESS");
        }
    }

    /** address -> device or channel, in the order listDevices reports them. */
    private final Map<String, Instance> nodes = new LinkedHashMap<>();
    /** "sender receiver" -> the link (SENDER, RECEIVER, NAME, DESCRIPTION, FLAGS), in the order they were added. */
    private final Map<String, Map<String, Object>> links = new LinkedHashMap<>();
    /** callback url -> interface id, as init registered them. */
    private final Map<String, String> callbacks = new LinkedHashMap<>();
    /** Events and newDevices go out one after the other, after the answer of the call that caused them. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java BidCosInterfaceStandIn.java <port>");
            System.exit(2);
        }
        BidCosInterfaceStandIn standIn = new BidCosInterfaceStandIn();
        double actual = 20.5;
        for (String serial : SERIALS) {
            standIn.addThermostat(serial, actual);
            actual -= 1.0;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("LISTENING http://127.0.0.1:" + server.getAddress().getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("quit")) {
                    server.stop(0);
                    System.exit(0);
                } else if (words[0].equals("actual") && words.length == 3) {
                    standIn.measure(words[1] + ":4", Double.parseDouble(words[2]));
                } else if (words[0].equals("state")) {
                    standIn.printState();
                } else if (!words[0].isEmpty()) {
                    System.out.println("commands: actual <serial> <temperature>, state, quit");
                }
            } catch (Exception e) {
                System.out.println("ERROR " + e.getMessage());
            }
        }
        // without standard input the stand-in serves until it is stopped
    }

    private void addThermostat(String serial, double actualTemperature) {
        Instance device = node(serial, DEVICE_TYPE, null, -1);
        device.description.put("CHILDREN", new Object[] { serial + ":0", serial + ":4" });
        device.description.put("FIRMWARE", "1.4");
        device.description.put("RX_MODE", 10);
        device.paramsets.put("MASTER", new LinkedHashMap<>());

        Instance maintenance = node(serial + ":0", "MAINTENANCE", device, 0);
        maintenance.description.put("FLAGS", 3);
        Map<String, Parameter> master = new LinkedHashMap<>();
        master.put("TEMPERATURE_COMFORT", new Parameter("FLOAT", READ | WRITE, 5.0, 30.5, 21.0, "°C", null));
        master.put("TEMPERATURE_LOWERING", new Parameter("FLOAT", READ | WRITE, 5.0, 30.5, 17.0, "°C", null));
        maintenance.paramsets.put("MASTER", master);
        Map<String, Parameter> status = new LinkedHashMap<>();
        status.put("UNREACH", new Parameter("BOOL", READ | EVENT, false, true, false, "", null));
        status.put("LOWBAT", new Parameter("BOOL", READ | EVENT, false, true, false, "", null));
        status.put("CONFIG_PENDING", new Parameter("BOOL", READ | EVENT, false, true, false, "", null));
        maintenance.paramsets.put("VALUES", status);

        Instance climate = node(serial + ":4", "CLIMATECONTROL_RT_TRANSCEIVER", device, 4);
        climate.description.put("LINK_SOURCE_ROLES", LINK_ROLE);
        climate.description.put("LINK_TARGET_ROLES", LINK_ROLE);
        Map<String, Parameter> values = new LinkedHashMap<>();
        values.put("ACTUAL_TEMPERATURE", new Parameter("FLOAT", READ | EVENT, -10.0, 56.0, 0.0, "°C", null));
        values.put("SET_TEMPERATURE", new Parameter("FLOAT", READ | WRITE | EVENT, 4.5, 30.5, 20.0, "°C", null));
        values.put("CONTROL_MODE", new Parameter("ENUM", READ | EVENT, 0, 3, 0, "", CONTROL_MODES));
        values.put("AUTO_MODE", new Parameter("ACTION", WRITE, false, true, false, "", null));
        values.put("MANU_MODE", new Parameter("FLOAT", WRITE, 4.5, 30.5, 20.0, "°C", null));
        values.put("BOOST_MODE", new Parameter("ACTION", WRITE, false, true, false, "", null));
        values.put("VALVE_STATE", new Parameter("INTEGER", READ | EVENT, 0, 99, 0, "%", null));
        values.put("BATTERY_STATE", new Parameter("FLOAT", READ | EVENT, 1.5, 4.6, 3.0, "V", null));
        climate.paramsets.put("VALUES", values);

        for (Instance node : List.of(device, maintenance, climate)) {
            node.description.put("PARAMSETS", node.paramsets.keySet().toArray());
            for (Map.Entry<String, Map<String, Parameter>> paramset : node.paramsets.entrySet()) {
                Map<String, Object> state = new LinkedHashMap<>();
                paramset.getValue().forEach((name, parameter) -> state.put(name, parameter.defaultValue()));
                node.values.put(paramset.getKey(), state);
            }
        }
        climate.values.get("VALUES").put("ACTUAL_TEMPERATURE", actualTemperature);
        climate.values.get("VALUES").put("VALVE_STATE", valve(climate.values.get("VALUES")));
    }

    private Instance node(String address, String type, Instance parent, int index) {
        Instance node = new Instance();
        node.description.put("TYPE", type);
        node.description.put("ADDRESS", address);
        node.description.put("PARENT", parent == null ? "" : parent.address());
        node.description.put("PARENT_TYPE", parent == null ? "" : DEVICE_TYPE);
        if (parent != null) {
            node.description.put("INDEX", index);
        }
        node.description.put("FLAGS", 1);
        node.description.put("VERSION", 10);
        node.description.put("LINK_SOURCE_ROLES", "");
        node.description.put("LINK_TARGET_ROLES", "");
        nodes.put(address, node);
        return node;
    }

    // ---- the interface's methods ----

    private synchronized Object call(String method, Object[] params) throws Exception {
        System.out.println("CALL " + method + " " + format(params));
        switch (method) {
        case "init":
            return init(String.valueOf(params[0]), params.length > 1 ? String.valueOf(params[1]) : "");
        case "listDevices":
            List<Object> descriptions = new ArrayList<>();
            nodes.values().forEach(node -> descriptions.add(node.description));
            return descriptions.toArray();
        case "getDeviceDescription":
            return find(params[0]).description;
        case "getParamsetDescription":
            Map<String, Object> description = new LinkedHashMap<>();
            paramset(find(params[0]), params[1]).forEach((name, parameter) -> description.put(name, describe(name, parameter)));
            return description;
        case "getParamset":
            Instance node = find(params[0]);
            Map<String, Object> readable = new LinkedHashMap<>();
            paramset(node, params[1]).forEach((name, parameter) -> {
                if ((parameter.operations() & READ) != 0) {
                    readable.put(name, node.values.get(String.valueOf(params[1])).get(name));
                }
            });
            return readable;
        case "putParamset":
            return putParamset(find(params[0]), String.valueOf(params[1]), (Map<?, ?>) params[2]);
        case "getValue":
            Instance channel = find(params[0]);
            if ((parameter(channel, "VALUES", params[1]).operations() & READ) == 0) {
                throw new Fault(-5, "Parameter not readable: " + params[1]);
            }
            return channel.values.get("VALUES").get(String.valueOf(params[1]));
        case "setValue":
            Instance target = find(params[0]);
            Map<String, Object> set = new LinkedHashMap<>();
            set.put(String.valueOf(params[1]), params[2]);
            return putParamset(target, "VALUES", set);
        case "getLinks":
            String address = find(params[0]).address();
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> link : links.values()) {
                if (belongsTo(link.get("SENDER"), address) || belongsTo(link.get("RECEIVER"), address)) {
                    found.add(link);
                }
            }
            return found.toArray();
        case "addLink":
            return addLink(find(params[0]), find(params[1]), params.length > 2 ? String.valueOf(params[2]) : "",
                    params.length > 3 ? String.valueOf(params[3]) : "");
        case "removeLink":
            Instance sender = find(params[0]);
            Instance receiver = find(params[1]);
            if (links.remove(sender.address() + " " + receiver.address()) == null) {
                throw new Fault(-1, "Unknown link " + sender.address() + " " + receiver.address());
            }
            linksChanged(sender, receiver);
            return "";
        default:
            throw new Fault(-32601, "unknown method " + method);
        }
    }

    /** @return whether the channel address is the address or a channel of the device with the address */
    private static boolean belongsTo(Object channel, String address) {
        return channel.equals(address) || String.valueOf(channel).startsWith(address + ":");
    }

    /**
     * Links the sender channel to the receiver channel if a source role of the sender is a target role of the
     * receiver; a link that exists takes the new name and description.
     */
    private Object addLink(Instance sender, Instance receiver, String name, String description) throws Fault {
        List<String> sources = Arrays.asList(String.valueOf(sender.description.get("LINK_SOURCE_ROLES")).split(" "));
        List<String> targets = Arrays.asList(String.valueOf(receiver.description.get("LINK_TARGET_ROLES")).split(" "));
        if (sources.stream().noneMatch(role -> !role.isEmpty() && targets.contains(role))) {
            throw new Fault(-1, "Link roles do not match: " + sender.address() + " " + receiver.address());
        }
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("SENDER", sender.address());
        link.put("RECEIVER", receiver.address());
        link.put("NAME", name);
        link.put("DESCRIPTION", description);
        link.put("FLAGS", 0);
        links.put(sender.address() + " " + receiver.address(), link);
        linksChanged(sender, receiver);
        return "";
    }

    /** Tells the callbacks that the links of the two channels' devices changed. */
    private void linksChanged(Instance from, Instance to) {
        for (Object device : new LinkedHashSet<>(List.of(from.description.get("PARENT"), to.description.get("PARENT")))) {
            System.out.println("LINKS " + device + " " + links.keySet());
            for (Map.Entry<String, String> callback : new LinkedHashMap<>(callbacks).entrySet()) {
                sender.execute(() -> {
                    try {
                        send(callback.getKey(), "updateDevice", callback.getValue(), device, LINKS_CHANGED);
                    } catch (Exception e) {
                        System.out.println("CALLBACK FAILED " + callback.getKey() + ": " + e.getMessage());
                    }
                });
            }
        }
    }

    /** Registers (or, with an empty interface id, unregisters) a callback; then tells it the devices it lacks. */
    private Object init(String url, String interfaceId) {
        if (interfaceId.isEmpty()) {
            callbacks.remove(url);
            return "";
        }
        callbacks.put(url, interfaceId);
        List<Object> descriptions = new ArrayList<>();
        nodes.values().forEach(node -> descriptions.add(node.description));
        sender.execute(() -> {
            try {
                Set<String> known = new HashSet<>();
                Object listed = send(url, "listDevices", interfaceId);
                for (Object device : listed instanceof Object[] ? (Object[]) listed : new Object[0]) {
                    known.add(String.valueOf(((Map<?, ?>) device).get("ADDRESS")));
                }
                descriptions.removeIf(device -> known.contains(((Map<?, ?>) device).get("ADDRESS")));
                send(url, "newDevices", interfaceId, descriptions.toArray());
            } catch (Exception e) {
                System.out.println("CALLBACK FAILED " + url + ": " + e.getMessage());
            }
        });
        return "";
    }

    /**
     * Checks all values first, then takes them: MASTER values are stored, VALUES act on the thermostat (an action
     * or a mode changes the control mode and the set temperature). Every changed readable value is sent as event.
     */
    private Object putParamset(Instance node, String key, Map<?, ?> set) throws Fault {
        Map<String, Object> converted = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : set.entrySet()) {
            Parameter parameter = parameter(node, key, entry.getKey());
            if ((parameter.operations() & WRITE) == 0) {
                throw new Fault(-5, "Parameter not writable: " + entry.getKey());
            }
            converted.put(String.valueOf(entry.getKey()), convert(parameter, entry.getValue(), entry.getKey()));
        }
        Map<String, Object> state = node.values.get(key);
        Map<String, Object> before = new LinkedHashMap<>(state);
        for (Map.Entry<String, Object> entry : converted.entrySet()) {
            Object value = entry.getValue();
            switch (key.equals("VALUES") ? entry.getKey() : "") {
            case "AUTO_MODE":
                if (Boolean.TRUE.equals(value)) {
                    state.put("CONTROL_MODE", CONTROL_MODES.indexOf("AUTO-MODE"));
                }
                break;
            case "BOOST_MODE":
                if (Boolean.TRUE.equals(value)) {
                    state.put("CONTROL_MODE", CONTROL_MODES.indexOf("BOOST-MODE"));
                }
                break;
            case "MANU_MODE":
                state.put("CONTROL_MODE", CONTROL_MODES.indexOf("MANU-MODE"));
                state.put("SET_TEMPERATURE", value);
                break;
            default:
                state.put(entry.getKey(), value);
            }
        }
        if (key.equals("VALUES")) {
            state.put("VALVE_STATE", valve(state));
        }
        sendChanges(node, key, before, state);
        return "";
    }

    /** The room temperature the thermostat measures. */
    private synchronized void measure(String address, double temperature) throws Fault {
        Instance node = find(address);
        Map<String, Object> state = node.values.get("VALUES");
        Map<String, Object> before = new LinkedHashMap<>(state);
        state.put("ACTUAL_TEMPERATURE", temperature);
        state.put("VALVE_STATE", valve(state));
        sendChanges(node, "VALUES", before, state);
    }

    /** The valve opens 20 % per degree that the room is colder than set, 80 % in boost mode. */
    private static int valve(Map<String, Object> state) {
        if (Integer.valueOf(CONTROL_MODES.indexOf("BOOST-MODE")).equals(state.get("CONTROL_MODE"))) {
            return 80;
        }
        double difference = (Double) state.get("SET_TEMPERATURE") - (Double) state.get("ACTUAL_TEMPERATURE");
        return (int) Math.max(0, Math.min(99, Math.round(difference * 20)));
    }

    private void sendChanges(Instance node, String key, Map<String, Object> before, Map<String, Object> after) {
        if (!key.equals("VALUES")) {
            return;
        }
        for (Map.Entry<String, Object> value : after.entrySet()) {
            Parameter parameter = node.paramsets.get(key).get(value.getKey());
            if ((parameter.operations() & EVENT) != 0 && !value.getValue().equals(before.get(value.getKey()))) {
                String line = "EVENT " + node.address() + " " + value.getKey() + " " + value.getValue();
                for (Map.Entry<String, String> callback : new LinkedHashMap<>(callbacks).entrySet()) {
                    sender.execute(() -> {
                        try {
                            send(callback.getKey(), "event", callback.getValue(), node.address(), value.getKey(), value.getValue());
                        } catch (Exception e) {
                            System.out.println("CALLBACK FAILED " + callback.getKey() + ": " + e.getMessage());
                        }
                    });
                }
                System.out.println(line);
            }
        }
    }

    private synchronized void printState() {
        for (Instance node : nodes.values()) {
            node.values.forEach((key, values) -> System.out.println("STATE " + node.address() + " " + key + " " + values));
        }
        links.keySet().forEach(link -> System.out.println("STATE link " + link));
    }

    private Instance find(Object address) throws Fault {
        Instance node = nodes.get(String.valueOf(address));
        if (node == null) {
            throw new Fault(-2, "Unknown instance " + address);
        }
        return node;
    }

    private static Map<String, Parameter> paramset(Instance node, Object key) throws Fault {
        Map<String, Parameter> paramset = node.paramsets.get(String.valueOf(key));
        if (paramset == null) {
            throw new Fault(-3, "Unknown paramset " + key);
        }
        return paramset;
    }

    private static Parameter parameter(Instance node, String key, Object name) throws Fault {
        Parameter parameter = paramset(node, key).get(String.valueOf(name));
        if (parameter == null) {
            throw new Fault(-5, "Unknown parameter " + name);
        }
        return parameter;
    }

    /** @return the value in the parameter's type, within its range */
    private static Object convert(Parameter parameter, Object value, Object name) throws Fault {
        try {
            switch (parameter.type()) {
            case "FLOAT": {
                double number = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value));
                if (number >= (Double) parameter.min() && number <= (Double) parameter.max()) {
                    return number;
                }
                break;
            }
            case "INTEGER":
            case "ENUM": {
                int number = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
                if (number >= (Integer) parameter.min() && number <= (Integer) parameter.max()) {
                    return number;
                }
                break;
            }
            default: // BOOL, ACTION
                return value instanceof Boolean ? value : "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Fault(-5, "Invalid value for parameter " + name + ": " + value);
    }

    private static Map<String, Object> describe(String name, Parameter parameter) {
        Map<String, Object> description = new LinkedHashMap<>();
        description.put("ID", name);
        description.put("TYPE", parameter.type());
        description.put("OPERATIONS", parameter.operations());
        description.put("FLAGS", 1);
        description.put("MIN", parameter.min());
        description.put("MAX", parameter.max());
        description.put("DEFAULT", parameter.defaultValue());
        description.put("UNIT", parameter.unit());
        if (parameter.valueList() != null) {
            description.put("VALUE_LIST", parameter.valueList().toArray());
        }
        return description;
    }

    /** An XML-RPC fault with the BidCos-RPC fault code. */
    static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---- XML-RPC over HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodResponse>");
        try {
            Element root = parse(exchange.getRequestBody().readAllBytes());
            Object result = call(text(child(root, "methodName")).trim(), params(root));
            xml.append("<params><param>");
            write(result, xml);
            xml.append("</param></params>");
        } catch (Exception e) {
            Map<String, Object> fault = new LinkedHashMap<>();
            fault.put("faultCode", e instanceof Fault ? ((Fault) e).code : -1);
            fault.put("faultString", String.valueOf(e.getMessage()));
            xml.append("<fault>");
            write(fault, xml);
            xml.append("</fault>");
        }
        byte[] answer = xml.append("</methodResponse>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Calls a method of a callback server. */
    private static Object send(String url, String method, Object... params) throws Exception {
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
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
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
        // Typed values other than these six fall to the string case, so dateTime.iso8601 and
        // base64 come back as their raw text, whereas the XML-RPC standard gives them types of
        // their own.
        switch (element.getTagName()) {
        case "i4":
        case "int":
            return Integer.valueOf(content);
        case "boolean":
            return "1".equals(content) || "true".equalsIgnoreCase(content);
        case "double":
            return Double.valueOf(content);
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
        default: // string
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
            // Java's Double.toString writes very large or very small magnitudes in exponent form
            // such as 1.0E-4, which the XML-RPC standard's double syntax does not allow.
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

    private static String format(Object[] params) {
        List<String> parts = new ArrayList<>();
        for (Object param : params) {
            parts.add(param instanceof Object[] ? Arrays.toString((Object[]) param) : String.valueOf(param));
        }
        return parts.toString();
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
        for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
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
