/*
 * Answers only the CIM-XML calls listed above, with no check of user credentials, which an ESXi
 * CIM server requires, and keeps root/interop registrations only in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.metricshub.wbem.javax.cim.CIMArgument;
import org.metricshub.wbem.javax.cim.CIMDataType;
import org.metricshub.wbem.javax.cim.CIMDateTimeAbsolute;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMObjectPath;
import org.metricshub.wbem.javax.cim.CIMProperty;
import org.metricshub.wbem.javax.cim.UnsignedInteger16;
import org.metricshub.wbem.javax.cim.UnsignedInteger32;
import org.metricshub.wbem.sblim.cimclient.internal.cimxml.CIMClientXML_HelperImpl;
import org.metricshub.wbem.sblim.cimclient.internal.cimxml.CIMRequest;
import org.metricshub.wbem.sblim.cimclient.internal.cimxml.CIMXMLBuilderImpl;
import org.metricshub.wbem.sblim.cimclient.internal.cimxml.CIMXMLParserImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Stand-in for an ESXi host's CIM server with the storage controllers' STX provider, a device
 * that cannot be had here. It serves CIM-XML over HTTPS on <host address>:5989, read and written
 * with the CIM client library's own parser and builder: EnumerateInstanceNames, EnumerateInstances,
 * CreateInstance and DeleteInstance of the filters, listener destinations and subscriptions in
 * root/interop, kept for real; CIM_ComputerSystem in stx/stx13 (the host's controllers and one
 * non-STX system); GetRecords on STX_EventLog_<controller>. raiseAlert sends an
 * STX_AlertIndication to every destination subscribed on this host.
 */
public class CimHostStandIn implements HttpHandler {

	private static final String INTEROP = "root/interop";
	private static final String STX = "stx/stx13";
	private final StandIns.Host host;
	final HttpsServer server;
	/** Filters, listener destinations and subscriptions created on this host. */
	public final List<CIMInstance> interop = new CopyOnWriteArrayList<CIMInstance>();

	CimHostStandIn(StandIns.Host host, SSLContext ssl) throws IOException {
		this.host = host;
		server = StandIns.https(host.address, 5989, ssl, this);
	}

	public void handle(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int status = 200;
		try {
			CIMClientXML_HelperImpl xml = new CIMClientXML_HelperImpl();
			CIMRequest req = (CIMRequest) CIMXMLParserImpl.parseCIM(xml.parse(new InputSource(ex.getRequestBody())).getDocumentElement());
			CIMArgument<?>[] args = req.getParamValue().isEmpty() ? new CIMArgument<?>[0] : (CIMArgument<?>[]) req.getParamValue().get(0);
			Document doc = xml.newDocument();
			Element msg = CIMXMLBuilderImpl.createMESSAGE(doc, CIMXMLBuilderImpl.createCIM(doc), req.getId(), "1.0");
			if (req.getObjectPath() != null) {
				msg.appendChild(getRecords(doc, req.getMethodName(), req.getObjectPath(), args));
			} else {
				Element ret = CIMXMLBuilderImpl.createIRETURNVALUE(doc,
						CIMXMLBuilderImpl.createIMETHODRESPONSE(doc, CIMXMLBuilderImpl.createSIMPLERSP(doc, msg), req.getMethodName()));
				intrinsic(doc, ret, req.getMethodName(), req.getNameSpace(), args);
			}
			CIMClientXML_HelperImpl.serialize(out, doc);
			ex.getResponseHeaders().add("Content-Type", "application/xml; charset=\"utf-8\"");
			ex.getResponseHeaders().add("CIMOperation", "MethodResponse");
		} catch (Exception e) {
			// Every failure, an unreadable event log or an unserved method included, becomes HTTP
			// 500 with a CIMError header. A CIM server instead reports a failed operation inside
			// the XML answer, as an ERROR element with a CIM status code.
			status = 500;
			ex.getResponseHeaders().add("CIMError", "request-not-valid");
			ex.getResponseHeaders().add("CIMErrorDescription", String.valueOf(e));
		}
		ex.sendResponseHeaders(status, out.size() == 0 ? -1 : out.size());
		try (OutputStream os = ex.getResponseBody()) {
			out.writeTo(os);
		}
	}

	private void intrinsic(Document doc, Element ret, String method, String namespace, CIMArgument<?>[] args) throws Exception {
		if (method.equals("EnumerateInstanceNames") || method.equals("EnumerateInstances")) {
			// A class with no instances here, whether known or not, gives an empty answer; a CIM
			// server rejects an unknown class with CIM_ERR_INVALID_CLASS.
			for (CIMInstance inst : instances(namespace, ((CIMObjectPath) arg(args, "ClassName")).getObjectName())) {
				if (method.equals("EnumerateInstances")) {
					CIMXMLBuilderImpl.createVALUENAMEDINSTANCE(doc, ret, inst);
				} else {
					CIMXMLBuilderImpl.createINSTANCENAME(doc, ret, inst.getObjectPath());
				}
			}
		} else if (method.equals("CreateInstance")) {
			CIMInstance inst = (CIMInstance) arg(args, "NewInstance");
			String[] keyNames = inst.getClassName().equalsIgnoreCase("CIM_IndicationSubscription") ? new String[] { "Filter", "Handler" }
					: new String[] { "SystemCreationClassName", "SystemName", "CreationClassName", "Name" };
			List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
			for (String name : keyNames) {
				CIMProperty<?> p = inst.getProperty(name);
				if (p != null) {
					keys.add(new CIMProperty<Object>(name, p.getDataType(), p.getValue(), true, false, null));
				} else if (name.equals("CreationClassName")) {
					keys.add(new CIMProperty<String>(name, CIMDataType.STRING_T, inst.getClassName(), true, false, null));
				}
			}
			CIMObjectPath path = new CIMObjectPath(null, null, null, INTEROP, inst.getClassName(), keys.toArray(new CIMProperty<?>[0]));
			// Adding a second instance with the same keys keeps both, where a CIM server refuses
			// it with CIM_ERR_ALREADY_EXISTS.
			interop.add(new CIMInstance(path, inst.getProperties()));
			CIMXMLBuilderImpl.createINSTANCENAME(doc, ret, path);
		} else if (method.equals("DeleteInstance")) {
			CIMObjectPath path = (CIMObjectPath) arg(args, "InstanceName");
			// Deleting a path that is not held succeeds silently, where a CIM server answers
			// CIM_ERR_NOT_FOUND.
			interop.removeIf(inst -> inst.getObjectPath().equals(path));
		} else {
			throw new UnsupportedOperationException(method);
		}
	}

	/** Instances of the class named, in the namespace named. */
	public List<CIMInstance> instances(String namespace, String className) {
		List<CIMInstance> found = new ArrayList<CIMInstance>();
		if (namespace.equalsIgnoreCase(INTEROP)) {
			for (CIMInstance inst : interop) {
				if (inst.getClassName().equalsIgnoreCase(className)) {
					found.add(inst);
				}
			}
		} else if (namespace.equalsIgnoreCase(STX) && className.equalsIgnoreCase("CIM_ComputerSystem")) {
			for (String ctrl : host.records.keySet()) {
				found.add(system("STX_ComputerSystem", ctrl));
			}
			found.add(system("OMC_UnitaryComputerSystem", host.name));
		}
		return found;
	}

	private static CIMInstance system(String className, String name) {
		CIMProperty<?>[] props = { new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, className, true, false, null),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true, false, null) };
		return new CIMInstance(new CIMObjectPath(null, null, null, STX, className, props), props);
	}

	/**
	 * GetRecords on STX_EventLog.Name="STX_EventLog_<controller>": at most NumberOfRecords records.
	 * A controller whose records are null has a log that cannot be read: the call fails.
	 */
	private Element getRecords(Document doc, String method, CIMObjectPath path, CIMArgument<?>[] args) throws Exception {
		List<String> records = host.records.get(String.valueOf(path.getKeyValue("Name")).replaceFirst("^STX_EventLog_", ""));
		if (records == null) {
			throw new IllegalStateException(path + " cannot be read");
		}
		if (!method.equals("GetRecords")) {
			return CIMClientXML_HelperImpl.invokeMethod_response(doc, method, path, new UnsignedInteger32(1), null);
		}
		int max = ((UnsignedInteger32) arg(args, "NumberOfRecords")).intValue();
		String[] out = records.subList(0, Math.min(max, records.size())).toArray(new String[0]);
		return CIMClientXML_HelperImpl.invokeMethod_response(doc, method, path, new UnsignedInteger32(0),
				new CIMArgument<?>[] { new CIMArgument<String[]>("EventRecords", CIMDataType.STRING_ARRAY_T, out) });
	}

	private static Object arg(CIMArgument<?>[] args, String name) {
		return Arrays.stream(args).filter(a -> a.getName().equalsIgnoreCase(name)).findFirst().get().getValue();
	}

	/**
	 * Sends an STX_AlertIndication from the controller named to every listener destination
	 * subscribed on this host, and returns and prints the answer of each delivery.
	 */
	public List<String> raiseAlert(String ctrl, int severity, String description) throws Exception {
		CIMInstance alert = new CIMInstance(new CIMObjectPath(null, null, null, STX, "STX_AlertIndication", null), new CIMProperty<?>[] {
				new CIMProperty<UnsignedInteger16>("PerceivedSeverity", CIMDataType.UINT16_T, new UnsignedInteger16(severity)),
				new CIMProperty<String>("AlertingManagedElement", CIMDataType.STRING_T,
						"//" + host.address + "/" + STX + ":STX_ComputerSystem.Name=\"" + ctrl + "\""),
				new CIMProperty<Object>("IndicationTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute()),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, ctrl),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, description) });
		List<String> answers = new ArrayList<String>();
		for (CIMInstance sub : instances(INTEROP, "CIM_IndicationSubscription")) {
			for (CIMInstance dest : interop) {
				if (dest.getObjectPath().equalsModelPath((CIMObjectPath) sub.getPropertyValue("Handler"))) {
					answers.add(host.name + ": alert sent to " + dest.getPropertyValue("Destination") + ", answer " + send(alert, (String) dest.getPropertyValue("Destination")));
				}
			}
		}
		if (answers.isEmpty()) {
			answers.add(host.name + ": alert raised, no destination is subscribed");
		}
		answers.forEach(System.out::println);
		return answers;
	}

	private static String send(CIMInstance alert, String destination) {
		try {
			Document doc = new CIMClientXML_HelperImpl().newDocument();
			Element req = CIMXMLBuilderImpl.createSIMPLEEXPREQ(doc);
			CIMXMLBuilderImpl.createINSTANCE(doc,
					CIMXMLBuilderImpl.createEXPPARAMVALUE(doc, CIMXMLBuilderImpl.createEXPMETHODCALL(doc, req, "ExportIndication"), "NewIndication"), alert);
			CIMXMLBuilderImpl.createMESSAGE(doc, CIMXMLBuilderImpl.createCIM(doc), "1", "1.0").appendChild(req);
			HttpURLConnection c = (HttpURLConnection) new URL(destination).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/xml; charset=\"utf-8\"");
			c.setRequestProperty("CIMExport", "MethodRequest");
			c.setRequestProperty("CIMExportMethod", "ExportIndication");
			try (OutputStream os = c.getOutputStream()) {
				CIMClientXML_HelperImpl.serialize(os, doc);
			}
			return "HTTP " + c.getResponseCode();
		} catch (Exception e) {
			return "failed: " + e;
		}
	}
}
