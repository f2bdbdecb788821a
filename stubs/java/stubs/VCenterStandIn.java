/*
 * Gives every call outside the five named above a NotSupported fault, and holds sessions and
 * received events only in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for vCenter, a server that commands other machines and cannot be had here. It serves
 * SOAP over HTTPS at https://<address>/sdk and answers only the calls vijava makes for this
 * project: RetrieveServiceContent, Login (user and password from the data file, else an
 * InvalidLogin fault), RetrieveProperties (the HostSystem inventory with names),
 * AcquireCimServicesTicket (the host's CIM address and a new session id) and LogUserEvent, kept
 * and printed as "<host name>: <message>". Any other call needs the session cookie of a Login,
 * else it gets a NotAuthenticated fault.
 */
public class VCenterStandIn implements HttpHandler {

	private final StandIns data;
	final HttpsServer server;
	/** The session cookies logged in; clearing it expires the sessions. */
	public final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
	/** The user events received, as "<host name>: <message>". */
	public final List<String> events = new CopyOnWriteArrayList<String>();

	VCenterStandIn(StandIns data, SSLContext ssl) throws IOException {
		this.data = data;
		server = StandIns.https(data.vcenterAddress, 443, ssl, this);
	}

	public void handle(HttpExchange ex) throws IOException {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null) {
			cookie = "vmware_soap_session=\"" + UUID.randomUUID() + "\"";
			ex.getResponseHeaders().add("Set-Cookie", cookie);
		}
		String body;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Node call = dbf.newDocumentBuilder().parse(ex.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
			while (!(call instanceof Element)) {
				call = call.getNextSibling();
			}
			body = answer((Element) call, cookie);
		} catch (Exception e) {
			body = fault("InvalidRequest", String.valueOf(e));
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
				+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(body.startsWith("<soapenv:Fault>") ? 500 : 200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String answer(Element call, String cookie) {
		String method = call.getLocalName();
		String returnval = "";
		if (method.equals("RetrieveServiceContent")) {
			returnval = "<returnval><rootFolder type=\"Folder\">group-d1</rootFolder>"
					+ "<propertyCollector type=\"PropertyCollector\">propertyCollector</propertyCollector>"
					+ "<about><fullName>vCenter stand-in</fullName><apiVersion>5.1</apiVersion></about>"
					+ "<sessionManager type=\"SessionManager\">SessionManager</sessionManager>"
					+ "<eventManager type=\"EventManager\">EventManager</eventManager></returnval>";
		} else if (method.equals("Login")) {
			if (!data.user.equals(text(call, "userName")) || !data.password.equals(text(call, "password"))) {
				return fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
			}
			loggedIn.add(cookie);
			returnval = "<returnval><key>" + cookie.hashCode() + "</key><userName>" + data.user + "</userName></returnval>";
		} else if (!loggedIn.contains(cookie)) {
			return fault("NotAuthenticated", "The session is not authenticated.");
		} else if (method.equals("RetrieveProperties")) {
			// RetrieveProperties returns only each host's name, and only for HostSystem, whatever
			// properties or object types are asked for; vCenter answers with the property paths
			// requested.
			Element obj = (Element) call.getElementsByTagNameNS("*", "obj").item(0);
			String type = text((Element) call.getElementsByTagNameNS("*", "propSet").item(0), "type");
			for (int i = 0; i < data.hosts.size(); i++) {
				String id = "host-" + (i + 1);
				if (type.equals("HostSystem") && (!obj.getAttribute("type").equals("HostSystem") || obj.getTextContent().equals(id))) {
					returnval += "<returnval><obj type=\"HostSystem\">" + id + "</obj><propSet><name>name</name>"
							+ "<val xsi:type=\"xsd:string\">" + data.hosts.get(i).name + "</val></propSet></returnval>";
				}
			}
		} else if (method.equals("AcquireCimServicesTicket")) {
			returnval = "<returnval><host>" + host(text(call, "_this")).address + "</host><sessionId>" + UUID.randomUUID()
					+ "</sessionId><service>https</service></returnval>";
		} else if (method.equals("LogUserEvent")) {
			String event = host(text(call, "entity")).name + ": " + text(call, "msg");
			events.add(event);
			System.out.println(event);
		} else {
			return fault("NotSupported", method + " is not served by the vCenter stand-in.");
		}
		return "<" + method + "Response xmlns=\"urn:vim25\">" + returnval + "</" + method + "Response>";
	}

	private StandIns.Host host(String id) {
		// An entity that is not a known host-<n> id throws here, and handle turns that into an
		// InvalidRequest fault, where vCenter answers ManagedObjectNotFound.
		return data.hosts.get(Integer.parseInt(id.substring("host-".length())) - 1);
	}

	private static String text(Element call, String name) {
		Node n = call.getElementsByTagNameNS("*", name).item(0);
		return n == null ? "" : n.getTextContent();
	}

	private static String fault(String type, String text) {
		return "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + text + "</faultstring><detail><" + type
				+ "Fault xmlns=\"urn:vim25\" xsi:type=\"" + type + "\"/></detail></soapenv:Fault>";
	}
}
