/*
 * Runs as a thread that receives CIM indications through a CIM-XML WBEMListener and posts each one
 * at or above a severity threshold as a user event on a vSphere host. The constructor chooses a
 * listener port once, in static state shared by all instances. run registers the indication
 * callback on that port, and stopListening removes it and allows a new probe. The vSphere
 * ServiceInstance is also static: logEvent creates it lazily and rebuilds it when a post fails
 * with a not-authenticated error.
 */
package com.landarex.eventing;

import com.landarex.datamodel.Server;
import com.landarex.utils.CimUtil;
import com.landarex.utils.Constants;
import com.vmware.vim25.mo.EventManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMObjectPath;
import org.metricshub.wbem.javax.wbem.listener.IndicationListener;
import org.metricshub.wbem.javax.wbem.listener.WBEMListener;
import org.metricshub.wbem.javax.wbem.listener.WBEMListenerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventListener extends Thread {

	WBEMListener cListener;
	Server vServer;
	/**
	 * Shared by every EventListener; created on the first posted event and replaced on a retry.
	 */
	public static ServiceInstance si = null;
	/**
	 * Stays 0 until a port in Constants.LISTENER_PORT can be bound.
	 */
	public static int Listener_Port = 0;
	private static Boolean init_Listener_Port_EMS = false;
    private static final Log _logger = LogFactory.getLog(EventListener.class);
	
	public EventListener(Server server) {

		_logger.info("LandaRex: EventListener() init_Listener_Port_EMS : " + init_Listener_Port_EMS);
		cListener = WBEMListenerFactory.getListener("CIM-XML");
		vServer = server;
		// Only the first listener after startup or after stopListening probes ports; later
		// instances reuse Listener_Port.
		if (init_Listener_Port_EMS == false) {
			// Pick the first configured port that can be bound
			for (int port : Constants.LISTENER_PORT) {
				try {
					ServerSocket s = new ServerSocket(port);
					_logger.info("LandaRexEms: listening on port number " + s.getLocalPort());
					Listener_Port = s.getLocalPort();
					init_Listener_Port_EMS = true;
					// The socket is closed at once, so this only tests that the port can be bound;
					// the WBEM listener binds it again in run.
					s.close();
					// Stops at the first port that binds. If none binds, the flag stays false and
					// Listener_Port keeps its previous value.
					return;
				} catch (IOException e) {

					_logger.error("LandaRexEms: Exception in EventListener() for port " + port + " : " + e.getMessage());

				}
			}
		}
	}

	public void run() {
		try {
			// A failure to register is only logged, after which run returns and the thread ends.
			cListener.addListener(new IndicationListener() {
				public void indicationOccured(String pIndicationURL, CIMInstance pIndication) {

					// A first failure whose text contains Constants.EXCEPTION_NOTAUTHENTICATED
					// gets exactly one more attempt with retry 1, which makes logEvent build a
					// fresh ServiceInstance; other failures are only logged.
					int retry = 0;
					try {
						logEvent(pIndication, retry);
					} catch (RemoteException | MalformedURLException | ParseException e) {
						_logger.error("LandaRexEms: Exception in EventListener.run.logevent() " + e.getMessage());
						if (e.toString().contains(Constants.EXCEPTION_NOTAUTHENTICATED)) {
							_logger.info("LandaRexEms: EventListener.run.logevent() retry posting event");
							try {
								retry++;
								logEvent(pIndication, retry);
							} catch (RemoteException | MalformedURLException | ParseException e1) {
								_logger.error("LandaRexEms: Exception in retry EventListener.run.logevent() "
										+ e1.getMessage());
							}
						}
					}
				}
			}, Listener_Port, Constants.ALERT_PROTOCOL, ServiceLayerRepository.getLocalIP());
		} catch (Exception e) {
			_logger.error("LandaRexEms: Exception in EventListener.run() " + e.getMessage());
		}
	}

	public void stopListening() {
		_logger.info("LandaRexEms: Stop Listening... ");
		// Removal is by port. Clearing the flag makes the next EventListener constructed probe the
		// ports again.
		cListener.removeListener(Listener_Port);
		init_Listener_Port_EMS = false;
	}

	private void logEvent(CIMInstance pIndication, int retry) throws RemoteException, MalformedURLException, ParseException {
		Integer severity = new Integer(CimUtil.getProperty(pIndication, "PerceivedSeverity"));
		// Indications whose PerceivedSeverity is below Constants.EVENT_FILTER are dropped without
		// logging.
		if (severity >= Constants.EVENT_FILTER) {
			if(si == null) {
				_logger.info("logEvent : Service Instance is null Creating new Service instance");
				si = new ServiceInstance(new URL("https://" + vServer.getIp() + "/sdk"), vServer.getUname(),
						vServer.getPwd(), false);
			}
			// On a retry the session is rebuilt even when si is not null, replacing the one whose
			// post failed.
			if(retry == 1) {
				_logger.info("logEvent : Creating new Service instance");
				si = new ServiceInstance(new URL("https://" + vServer.getIp() + "/sdk"), vServer.getUname(),
						vServer.getPwd(), false);
			}
			// The host part of the alerting element's object path is the key used to find the
			// HostSystem in Server.hostMap.
			CIMObjectPath objPath = new CIMObjectPath(CimUtil.getProperty(pIndication, Constants.ALERTING_MANAGED_ELEMENT));
			// Produces "[<criticality>][<time>] - Ctrl SAS Addr: <system>, Description : <text>",
			// where the criticality comes from Constants.evtCriticalityMap keyed by the raw
			// severity string.
			String evtStr = "[" + Constants.evtCriticalityMap.get(CimUtil.getProperty(pIndication, "PerceivedSeverity"))
					+ "]" + "[" + getTime(CimUtil.getProperty(pIndication, "IndicationTime")) + "]"
					+ " - Ctrl SAS Addr: " + CimUtil.getProperty(pIndication, Constants.SYSTEM) + ", Description : "
					+ CimUtil.getProperty(pIndication, "Description");
			EventManager ema = si.getEventManager();
			HostSystem hostSys = Server.hostMap.get(objPath.getHost());
			ema.logUserEvent(hostSys, evtStr);
			_logger.info("LandaRexEms: Posted Event : " + evtStr);
		}
	}

	// Converts a CIM datetime such as 20151027032145.8640610 into Date.toString() form,
	// e.g. Tue Oct 27 03:21:45 UTC 2015
	private static String getTime(String time) throws ParseException {
		// The fraction after "." is dropped, and the parse uses the JVM's default time zone, which
		// Date.toString also prints.
		String[] timeList = time.split("[.]");

		SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = dt.parse(timeList[0].trim());
		return date.toString();
	}
}
