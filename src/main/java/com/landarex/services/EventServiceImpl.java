/*
 * Implements EventService by forwarding every call to the matching static method of
 * OperationHelper. The only added logic is in validateCredential, which turns remote or URL errors
 * into a false result after logging them.
 */
package com.landarex.services;

import com.landarex.datamodel.Server;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventServiceImpl implements EventService{
	
	private static final Log _logger = LogFactory
    		.getLog(EventServiceImpl.class);

	public Server getCredential() {
		return OperationHelper.getCredential();
	}

	/**
	 * A null ip passes a null server to OperationHelper instead of building one. RemoteException
	 * or MalformedURLException is logged and yields false.
	 */
	public Boolean validateCredential(String ip, String uname, String pwd) {
		Server server = null;
        if (ip != null)
            server = new Server(ip, uname, pwd);
        try {
			return OperationHelper.validateCredential(server);
		} catch (RemoteException e) {
			_logger.error("Exception in EventServiceImpl.validateCredential : "+ e.getMessage());
		} catch (MalformedURLException e) {
			_logger.error("Exception in EventServiceImpl.validateCredential : "+ e.getMessage());
		}
		return false;
	}

	public Boolean getMonitoringStatus() {
		return OperationHelper.getMonitoringStatus();
	}

	public Boolean enableMonitoringService(Boolean status) {
		return OperationHelper.enableMonitoringService(status);
		
	}
	
	public Boolean collectEventHistory() {
		return OperationHelper.collectEventHistory();
		
	}

	public Boolean getEventHistoryCollectionStatus() {
		return OperationHelper.getEventHistoryCollectionStatus();
	}

}
