/*
 * Stand-in for a UPnP Internet gateway device (a router), which this machine lacks. It answers SSDP
 * searches for an InternetGatewayDevice:1, serves its device and WANIPConnection:1 descriptions over
 * HTTP, and answers GetExternalIPAddress, AddPortMapping and DeletePortMapping from a table that it
 * prints as it changes. Run it only inside a network namespace of its own (see README.md):
 *
 *     java -cp target/classes upnpgateway.StandInGateway EXTERNAL_ADDRESS
 */
package upnpgateway;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInGateway {

    static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    static final String UDN = "uuid:5a7d1e00-0000-4000-8000-00000000000";
    static final String SOAP_HEAD = "<?xml version=\"1.0\"?>\r\n<s:Envelope"
            + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    static final String SOAP_TAIL = "</s:Body></s:Envelope>";

    private final String externalAddress;
    /** "PROTOCOL EXTERNAL_PORT" to "INTERNAL_CLIENT:INTERNAL_PORT (DESCRIPTION)". */
    private final Map<String, String> mappings = new TreeMap<String, String>();
    private final HttpServer http;

    public static void main(String[] args) throws IOException {
        new StandInGateway(args[0]).answerSearches();
    }

    StandInGateway(String externalAddress) throws IOException {
        this.externalAddress = externalAddress;
        http = HttpServer.create(new InetSocketAddress(0), 0);
        http.createContext("/device.xml", new HttpHandler() {

            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, deviceDescription());
            }
        });
        http.createContext("/service.xml", new HttpHandler() {

            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, serviceDescription());
            }
        });
        // Only these three paths are served. The /events URL named in the description has no
        // handler and gets a 404, so event subscriptions that a UPnP gateway accepts fail here.
        http.createContext("/control", new HttpHandler() {

            public void handle(HttpExchange exchange) throws IOException {
                String action = exchange.getRequestHeaders().getFirst("SOAPACTION").replace("\"", "");
                String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                control(exchange, action.substring(action.indexOf('#') + 1), body);
            }
        });
        http.start();
        System.out.println("Stand-in gateway: external address " + externalAddress + ", HTTP port "
                + http.getAddress().getPort());
    }

    /** Answers each SSDP M-SEARCH for an Internet gateway with where its description lies. */
    void answerSearches() throws IOException {
        MulticastSocket ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket search = new DatagramPacket(buffer, buffer.length);
            ssdp.receive(search);
            String request = new String(search.getData(), 0, search.getLength(), "UTF-8");
            // Searches for ssdp:all or upnp:rootdevice, which UPnP devices also answer, are
            // ignored here, and no NOTIFY announcements are ever sent.
            if (!request.startsWith("M-SEARCH") || !request.contains(DEVICE_TYPE)) {
                continue;
            }
            // A device answers within the MX seconds that the search allows, not at once: the
            // library closes the socket it searched from right after sending, and an answer that
            // came before that would be lost with it.
            try {
                // A fixed half second, where UPnP devices wait a random delay of up to MX seconds.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            // The address on which this host reaches the searcher, which the library checks
            // against the LOCATION host.
            DatagramSocket route = new DatagramSocket();
            route.connect(search.getSocketAddress());
            String location = "http://" + route.getLocalAddress().getHostAddress() + ":"
                    + http.getAddress().getPort() + "/device.xml";
            route.close();
            byte[] answer = ("HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "EXT:\r\n"
                    + "LOCATION: " + location + "\r\n"
                    + "SERVER: Linux/1.0 UPnP/1.0 StandInGateway/1.0\r\n"
                    + "ST: " + DEVICE_TYPE + "\r\n"
                    + "USN: " + UDN + "1::" + DEVICE_TYPE + "\r\n\r\n").getBytes("UTF-8");
            ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
        }
    }

    private void control(HttpExchange exchange, String action, String body) throws IOException {
        // Keyed by protocol and external port only, so RemoteHost, Enabled and LeaseDuration are
        // ignored. A port already mapped to another client is overwritten, where WANIPConnection
        // answers error 718, ConflictInMappingEntry.
        String key = argument(body, "NewProtocol") + " " + argument(body, "NewExternalPort");
        if (action.equals("GetExternalIPAddress")) {
            reply(exchange, 200, SOAP_HEAD + "<u:GetExternalIPAddressResponse xmlns:u=\"" + SERVICE_TYPE
                    + "\"><NewExternalIPAddress>" + externalAddress + "</NewExternalIPAddress>"
                    + "</u:GetExternalIPAddressResponse>" + SOAP_TAIL);
            return;
        } else if (action.equals("AddPortMapping")) {
            mappings.put(key, argument(body, "NewInternalClient") + ":" + argument(body, "NewInternalPort")
                    + " (" + argument(body, "NewPortMappingDescription") + ")");
        } else if (action.equals("DeletePortMapping")) {
            if (mappings.remove(key) == null) {
                fault(exchange, 714, "NoSuchEntryInArray");
                return;
            }
        } else {
            fault(exchange, 401, "Invalid Action");
            return;
        }
        System.out.println("Port mappings after " + action + " " + key + ":");
        for (Map.Entry<String, String> mapping : mappings.entrySet()) {
            System.out.println("    " + mapping.getKey() + " -> " + mapping.getValue());
        }
        reply(exchange, 200, SOAP_HEAD + "<u:" + action + "Response xmlns:u=\"" + SERVICE_TYPE + "\"/>"
                + SOAP_TAIL);
    }

    private static String argument(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        reply(exchange, 500, SOAP_HEAD + "<s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError>"
                + "</detail></s:Fault>" + SOAP_TAIL);
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /** The library reads a service list and a device list from every device, empty or not. */
    private static String device(String type, int n, String services, String devices) {
        return "<device><deviceType>urn:schemas-upnp-org:device:" + type + "</deviceType>"
                + "<friendlyName>Stand-in " + type + "</friendlyName>"
                + "<modelName>StandInGateway</modelName><UDN>" + UDN + n + "</UDN>"
                + "<serviceList>" + services + "</serviceList><deviceList>" + devices + "</deviceList></device>";
    }

    private static String deviceDescription() {
        return "<?xml version=\"1.0\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                + device("InternetGatewayDevice:1", 1, "", device("WANDevice:1", 2, "",
                        device("WANConnectionDevice:1", 3, "<service><serviceType>" + SERVICE_TYPE + "</serviceType>"
                        + "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>"
                        + "<SCPDURL>/service.xml</SCPDURL><controlURL>/control</controlURL>"
                        + "<eventSubURL>/events</eventSubURL></service>", "")))
                + "</root>";
    }

    private static String action(String name, String direction, String... arguments) {
        StringBuilder xml = new StringBuilder("<action><name>" + name + "</name><argumentList>");
        for (String argument : arguments) {
            xml.append("<argument><name>New").append(argument).append("</name><direction>").append(direction)
                    .append("</direction><relatedStateVariable>").append(argument)
                    .append("</relatedStateVariable></argument>");
        }
        return xml.append("</argumentList></action>").toString();
    }

    private static String serviceDescription() {
        StringBuilder variables = new StringBuilder();
        for (String name : new String[]{"ExternalIPAddress", "RemoteHost", "ExternalPort", "Protocol",
                "InternalPort", "InternalClient", "Enabled", "PortMappingDescription", "LeaseDuration"}) {
            // Every variable is typed string, where WANIPConnection:1 types the ports as ui2,
            // Enabled as boolean and LeaseDuration as ui4.
            variables.append("<stateVariable sendEvents=\"no\"><name>").append(name)
                    .append("</name><dataType>string</dataType></stateVariable>");
        }
        // Only three actions are described, where the service defines more, such as GetStatusInfo
        // and GetGenericPortMappingEntry.
        return "<?xml version=\"1.0\"?>\r\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>"
                + action("GetExternalIPAddress", "out", "ExternalIPAddress")
                + action("AddPortMapping", "in", "RemoteHost", "ExternalPort", "Protocol", "InternalPort",
                        "InternalClient", "Enabled", "PortMappingDescription", "LeaseDuration")
                + action("DeletePortMapping", "in", "RemoteHost", "ExternalPort", "Protocol")
                + "</actionList><serviceStateTable>" + variables + "</serviceStateTable></scpd>";
    }
}
