/*
 * Declares the event service operations: reading and validating server credentials, reading and
 * switching monitoring, and starting and checking event history collection.
 */
package com.landarex.services;

import com.landarex.datamodel.Server;

public interface EventService {
	
	 public Server getCredential();
	    
	 public Boolean validateCredential(String ip, String uname, String pwd);
	    
	 public Boolean getMonitoringStatus();
	    
	 public Boolean enableMonitoringService(Boolean status);
	    
	 public Boolean collectEventHistory();

	 public Boolean getEventHistoryCollectionStatus();
	    

}
