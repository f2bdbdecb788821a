/*
 * Logs in to a management server's /sdk endpoint, finds its hosts, and drives CIM event monitoring
 * and event-history collection on them through static state. validateCredential stores the Server
 * and ServiceInstance that findHosts, the monitoring methods and postHistoricalEvent then use.
 * Server.hostMap, filled by findHosts, is what every per-host loop iterates. The start, stop and
 * history operations report success as a boolean and record progress in a shared
 * EventLogParameter. On a NotAuthenticated failure each logs in again once and repeats itself with
 * retry set to 1. Starting monitoring subscribes each host and restarts the shared listener;
 * stopping removes the subscriptions and stops it.
 */
package com.landarex.services;

import com.landarex.datamodel.Event;
import com.landarex.datamodel.Host;
import com.landarex.datamodel.Server;
import com.landarex.eventing.EventListener;
import com.landarex.eventing.EventLogParameter;
import com.landarex.eventing.ServiceLayerRepository;
import com.landarex.utils.CimUtil;
import com.landarex.utils.Constants;
import com.vmware.vim25.HostServiceTicket;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.EventManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OperationHelper {

    /**
     * Credentials last given to validateCredential; the retry paths pass this back in, so a
     * re-login reuses them.
     */
    public static Server server = null;

    /**
     * Session opened by validateCredential; findHosts and postHistoricalEvent read it, so
     * validateCredential must run first or they fail on null.
     */
    public static ServiceInstance si = null;

    private static final Log _logger = LogFactory.getLog(OperationHelper.class);

    /**
     * Initial listener built with a null server, so the first start or stop can call stopListening
     * and stop on a non-null object; startEventMonitoringService replaces it with one built from
     * the stored server.
     */
    private static EventListener eventListener = new EventListener(null);

    /**
     * Shared status flags behind the get...Status methods: authenticated, indications enabled,
     * history being collected and history collected.
     */
    private static EventLogParameter evtLogPara = new EventLogParameter();

    public static Server getCredential() {
        return server;
    }

    /**
     * A null argument keeps the stored server, which is how the retries log in again with the same
     * credentials; if no server was ever stored, server.getIp throws NullPointerException. A
     * failed login reaches the caller as an exception from the ServiceInstance constructor rather
     * than as false.
     */
    public static boolean validateCredential(Server ser) throws RemoteException, MalformedURLException {

        if (ser != null) {
            server = ser;
        }

        _logger.info("OperationHelper.validateCredential for server : " + server.getIp());

        si = new ServiceInstance(new URL("https://" + server.getIp() + "/sdk"), server.getUname(), server.getPwd(), false);
        if (si == null) {
            _logger.error("OperationHelper.validateCredential Fail");
            return false;
        }
        evtLogPara.setAuthenticate(true);
        return true;
    }

    public static boolean getMonitoringStatus() {
        return evtLogPara.isIndicationEnabled();
    }

    /**
     * status is a Boolean, so passing null unboxes into a NullPointerException.
     */
    public static boolean enableMonitoringService(Boolean status) {
        if (status) {
            return startEventMonitoringService();
        } else {
            return stopEventMonitoringService();
        }
    }

    public static boolean collectEventHistory() {
        return collectEventHistory(0);
    }

    /**
     * retry is 0 on the first call and 1 after one re-login. The collection flag is true while
     * this runs and is set false on every exit, including the empty-host case and every exception.
     * Example: NotAuthenticated on the first pass calls itself with 1, which runs
     * validateCredential(server) before findHosts; a second NotAuthenticated returns false.
     */
    private static boolean collectEventHistory(int retry) {
        try {
            evtLogPara.setEventHistoryCollectionStatus(true);
            if (retry == 1) {
                _logger.info("OperationHelper.collectEventHistory validateCredential");
                // Reuses the stored credentials to open a new session before the hosts are
                // searched again.
                validateCredential(server);
            }
            findHosts();

            // With no hosts it returns true but leaves history not marked as collected.
            if (Server.hostMap.size() == 0) {
                _logger.error("OperationHelper.collectEventHistory : HostMap size is 0");
                evtLogPara.setEventHistoryCollectionStatus(false);
                return true;
            }
            ArrayList<Event> eventList = getEventHistory();
            postHistoricalEvent(eventList);
            evtLogPara.setEventHistoryCollectionStatus(false);
            // Reached only after every host's events were fetched and posted without an exception.
            evtLogPara.setEventHistoryCollected(true);
            return true;
        } catch (Exception e) {
            _logger.error("Exception in OperationHelper.collectEventHistory : " + e.getMessage());
            evtLogPara.setEventHistoryCollectionStatus(false);
            // vijava's NotAuthenticated fault has no message, so the exception's class name and
            // message are checked. Only NotAuthenticated leads to a re-login and a retry.
            if (e.toString().contains(Constants.EXCEPTION_NOTAUTHENTICATED)) {
                _logger.info("OperationHelper.collectEventHistory trying to retry");
                if (retry == 0) {
                    retry++;
                    return collectEventHistory(retry);
                }
            }
            return false;
        }
    }

    public static boolean getEventHistoryCollectionStatus() {
        return evtLogPara.isEventHistoryCollectionStatus();
    }

    /**
     * Searches every HostSystem under the root folder and stores each in Server.hostMap under the
     * host name its CIM services ticket reports, the key postHistoricalEvent later looks up with
     * each event's host. A host whose ticket request fails is logged and left out instead of
     * failing the search. Entries are added or replaced here but never removed, so hosts from
     * earlier calls stay in the map. Returns the map size after the search.
     */
    private static int findHosts() throws RemoteException, MalformedURLException {
        ManagedEntity[] mes = new InventoryNavigator(si.getRootFolder()).searchManagedEntities("HostSystem");
        for (int i = 0; i < mes.length; i++) {
            HostSystem host = (HostSystem) mes[i];
            try {
                HostServiceTicket ticket = host.acquireCimServicesTicket();
                // <key, host>
                Server.hostMap.put(ticket.getHost(), host);
            } catch (Exception e) {
                _logger.error("Exception in OperationHelper.findHosts for " + host.getName() + " : " + e.getMessage());
            }

        }
        _logger.info("OperationHelper.findHosts : Number of Host Found " + Server.hostMap.size());

        return Server.hostMap.size();

    }

    private static boolean startEventMonitoringService() {
        return startEventMonitoringService(0);
    }

    /**
     * Order matters: hosts are found, the running listener is stopped, each host's old
     * subscriptions are removed before new ones are made, and only then is a fresh listener
     * started and the indication flag set. With no hosts it returns true without touching the
     * listener or the flag. An exception partway leaves the old listener stopped and no new one
     * started; a NotAuthenticated one triggers one re-login and retry.
     */
    private static boolean startEventMonitoringService(int retry) {
        _logger.info("OperationHelper.startEventMonitoringService : Enter");
        ServiceLayerRepository servRepository = new ServiceLayerRepository();
        try {
            if (retry == 1) {
                _logger.info("OperationHelper.startEventMonitoringService validateCredential");
                validateCredential(server);
            }

            findHosts();
            if (Server.hostMap.size() == 0) {
                return true;
            }

            eventListener.stopListening();
            eventListener.stop();

            for (Map.Entry<String, HostSystem> entry : Server.hostMap.entrySet()) {
                HostSystem hostSys = entry.getValue();
                // A fresh ticket per host; its session ID serves as both user name and password
                // for the CIM connection, which with the shown constants goes to https on port
                // 5989.
                HostServiceTicket ticket = hostSys.acquireCimServicesTicket();
                URL cimomUrl = new URL(Constants.CIM_PROTOCOL + "://" + ticket.getHost() + ":" + Constants.CIM_PROTOCOL_PORT);
                // The return value is ignored; getCimClient below reads the same static client,
                // which is null if this connect failed.
                CimUtil.connect(cimomUrl, ticket.getSessionId(), ticket.getSessionId());

                Host host = new Host(Constants.CIM_PROTOCOL + "://", ticket.getHost(), Constants.CIM_PROTOCOL_PORT, ticket.getSessionId(),
                        ticket.getSessionId(), Constants.INTERNAL_NAMESPACE);
                // The one repository is re-initialized for each host, so the cleanup and subscribe
                // calls that follow act on the host just connected.
                servRepository.initialize(host, CimUtil.getCimClient());
                _logger.info("OperationHelper.startEventMonitoringService : Cleaning Exisiting Subscription on host " + ticket.getHost());
                servRepository.cleanExistingSubscriptions();
                _logger.info("OperationHelper.startEventMonitoringService : Creating Subscription on host " + ticket.getHost());
                servRepository.subscribeForIndications();
            }

            _logger.info("OperationHelper.startEventMonitoringService : Starting Event Listener Thread");
            // A new listener built with the stored server replaces the one stopped above.
            eventListener = new EventListener(server);
            eventListener.start();

            evtLogPara.setIndicationEnabled(true);
            return true;
        } catch (Exception e) {
            _logger.error("Exception in OperationHelper.startEventMonitoringService : " + e.getMessage());
            if (e.toString().contains(Constants.EXCEPTION_NOTAUTHENTICATED)) {
                _logger.info("OperationHelper.startEventMonitoringService trying to retry");
                if (retry == 0) {
                    retry++;
                    return startEventMonitoringService(retry);
                }
            }
            return false;
        }
    }

    private static boolean stopEventMonitoringService() {
        return stopEventMonitoringService(0);
    }

    /**
     * Unlike start, this uses whatever is already in Server.hostMap; only the retry calls findHosts,
     * since the hosts found before belong to the expired session. With an empty map it returns true
     * without stopping the listener or clearing any flags.
     */
    private static boolean stopEventMonitoringService(int retry) {

        _logger.info("OperationHelper.stopEventMonitoringService : Enter");
        ServiceLayerRepository servRepository = new ServiceLayerRepository();
        try {
            if (retry == 1) {
                _logger.info("OperationHelper.stopEventMonitoringService validateCredential");
                validateCredential(server);
                findHosts();
            }

            if (Server.hostMap.size() == 0) {
                return true;
            }
            // Each host's subscriptions are removed before the listener is stopped and the flags
            // are cleared.
            for (Map.Entry<String, HostSystem> entry : Server.hostMap.entrySet()) {
                HostSystem hostSys = entry.getValue();
                HostServiceTicket ticket = hostSys.acquireCimServicesTicket();
                URL cimomUrl = new URL(Constants.CIM_PROTOCOL + "://" + ticket.getHost() + ":" + Constants.CIM_PROTOCOL_PORT);
                CimUtil.connect(cimomUrl, ticket.getSessionId(), ticket.getSessionId());

                Host host = new Host(Constants.CIM_PROTOCOL + "://", ticket.getHost(), Constants.CIM_PROTOCOL_PORT, ticket.getSessionId(),
                        ticket.getSessionId(), Constants.INTERNAL_NAMESPACE);
                servRepository.initialize(host, CimUtil.getCimClient());
                _logger.info("OperationHelper.startEventMonitoringService : Cleaning Exisiting Subscription on host " + ticket.getHost());
                servRepository.cleanExistingSubscriptions();
            }
            _logger.info("OperationHelper.startEventMonitoringService : Stopping Event Listener Thread");
            eventListener.stopListening();
            eventListener.stop();

            evtLogPara.setIndicationEnabled(false);
            // The authentication flag is cleared too, so after a stop the status reads as not
            // authenticated until validateCredential runs again.
            evtLogPara.setAuthenticate(false);

            return true;
        } catch (Exception e) {
            _logger.error("Exception in OperationHelper.stopEventMonitoringService : " + e.getMessage());
            if (e.toString().contains(Constants.EXCEPTION_NOTAUTHENTICATED)) {
                _logger.info("OperationHelper.startEventMonitoringService trying to retry");
                if (retry == 0) {
                    retry++;
                    return stopEventMonitoringService(retry);
                }
            }
            return false;
        }
    }

    /**
     * Gathers event history from every host in Server.hostMap into one list and returns it as
     * ordered by sortEventHistory. One repository is re-initialized per host with that host's CIM
     * client, so each getEventHistoryFromHost call reads from the host just connected. Any
     * exception ends the loop and propagates to collectEventHistory.
     */
    private static ArrayList<Event> getEventHistory() throws MalformedURLException, RuntimeFault, RemoteException {
        ArrayList<Event> eventList = new ArrayList<Event>();
        ServiceLayerRepository servRepository = new ServiceLayerRepository();
        for (Map.Entry<String, HostSystem> entry : Server.hostMap.entrySet()) {
            HostSystem hostSys = entry.getValue();
            HostServiceTicket ticket = hostSys.acquireCimServicesTicket();
            URL cimomUrl = new URL(Constants.CIM_PROTOCOL + "://" + ticket.getHost() + ":" + Constants.CIM_PROTOCOL_PORT);
            CimUtil.connect(cimomUrl, ticket.getSessionId(), ticket.getSessionId());

            Host host = new Host(Constants.CIM_PROTOCOL + "://", ticket.getHost(), Constants.CIM_PROTOCOL_PORT, ticket.getSessionId(), ticket.getSessionId(),
                    Constants.INTERNAL_NAMESPACE);
            servRepository.initialize(host, CimUtil.getCimClient());
            eventList.addAll(servRepository.getEventHistoryFromHost(host).getEventsList());

        }
        _logger.info("OperationHelper.getEventHistory : eventList.size() is " + eventList.size());
        return servRepository.sortEventHistory(eventList);
    }

    /**
     * Posts each event as a user event on its host through the session's EventManager. If the
     * EventManager is null it returns normally, so collectEventHistory still marks history
     * collected with nothing posted.
     */
    private static void postHistoricalEvent(ArrayList<Event> eventList) throws RuntimeFault, RemoteException {
        _logger.info("OperationHelper.postHistoricalEvent : Getting EventManager");
        // A failure is logged and passed on, so collectEventHistory does not mark history as
        // collected. Events after the failing one are not posted.
        try {
            EventManager ema = si.getEventManager();
            if (ema == null) {
                _logger.error("OperationHelper.postHistoricalEvent : EventManager is null");
                return;
            }
            for (int i = 0; i < eventList.size(); i++) {
                Event evt = eventList.get(i);
                // Example: severity s, time t, controller c and description d give "[s][t] - Ctrl
                // SAS Addr: c, Description : d".
                String evtStr = "[" + evt.getSeverity() + "]" + "[" + evt.getTime() + "]" + " - Ctrl SAS Addr: " + evt.getCtrlId() + ", Description : "
                        + evt.getDescription();
                // Looks up the event's host string in the map that findHosts keyed by ticket host
                // name.
                HostSystem hostSys = Server.hostMap.get(evt.getHost());
                ema.logUserEvent(hostSys, evtStr);
            }
            _logger.info("OperationHelper.postHistoricalEvent : Posted " + eventList.size() + " Events");
        } catch (Exception e) {
            _logger.error("Exception in OperationHelper.postHistoricalEvent : " + e.getMessage());
            throw e;
        }
    }

}
