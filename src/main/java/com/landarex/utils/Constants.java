/*
 * Holds shared values for the CIM eventing code: the namespace and class names used on each host,
 * the CIM and alert protocol settings, severity codes with their labels, GetRecords method
 * parameters, and the exception text that triggers a single re-login.
 */
package com.landarex.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface Constants {
    
    public static final String COMPANY_NAME = "EXAMPLECORP";

    public static final String INTERNAL_NAMESPACE = "stx/stx13";
    
    public static final String CLASS_PREFIX = "STX";
    
    //Alerts
    public static final String CIM_PROTOCOL = "https";

    public static final String CIM_PROTOCOL_PORT = "5989";
    
    public static final String ALERT_PROTOCOL = "http";
    
    public static final String INDICATION_NAMESPACE = "root/interop";
    
    public static final int LISTENER_PORT[] = {53182, 53183, 53184, 53185 , 53186};
    
    public static final String EVENTLOG = "STX_EventLog";

    public static final String ALERTINDICATION = "STX_AlertIndication";

    public static final String COMPUTERSYSTEM = "STX_ComputerSystem";

    /**
     * Resolves to "SELECT * FROM STX_AlertIndication".
     */
    public static final String QUERY = "SELECT * FROM " + ALERTINDICATION;

    public static final String ALERTING_MANAGED_ELEMENT = "AlertingManagedElement";

    public static final String SYSTEM = "SystemName";
	
	/**
	 * Severity codes; evtCriticalityMap turns the string form of each into its label.
	 */
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int CRITICAL = 6;
	public static final int FATAL = 7;
    
    //GetRecords
    public static final String GETRECORDS = "GetRecords";
    public static final String NUMBER_OF_RECORDS = "NumberOfRecords";
    public static final String ITERATION_DIRECTION = "IterationDirection";
    public static final int NO_OF_RECORDS = 32;
    public static final int OLDER_DIRECTION = 1;
    public static final int NEWER_DIRECTION = 0;
    public static final int SUCCESS = 0;
    public static final int UNSUCCESS = 1;
    
    public static final int HISTORY_EVENT_FILTER = 2;
   
    //Event Log Filters
    public static final int EVENT_FILTER = Constants.INFO;
    
    /**
     * OperationHelper and EventListener search for this in an exception's text to decide on one
     * re-login and retry.
     */
    public static final String EXCEPTION_NOTAUTHENTICATED = "NotAuthenticated";
    
    /**
     * Keys are the codes as strings, so looking up "6" gives "CRITICAL" while an Integer key finds
     * nothing. The map is wrapped unmodifiable, so put throws UnsupportedOperationException.
     */
    public static final Map<String, String> evtCriticalityMap = Collections.unmodifiableMap(new HashMap<String, String>(){{
        put(String.valueOf(Constants.INFO), "INFO");
        put(String.valueOf(Constants.WARN), "WARN");
        put(String.valueOf(Constants.CRITICAL), "CRITICAL");
        put(String.valueOf(Constants.FATAL), "FATAL");
    }});
}
