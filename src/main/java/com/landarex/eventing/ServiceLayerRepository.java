/*
 * Registers this machine for CIM indications on a host and reads, parses and time-sorts controller
 * event logs from it over a WBEM client. initialize must run first, because every other instance
 * method uses the stored client, and the cleanup also uses the stored host.
 * subscribeForIndications creates a filter, then a listener destination, then a subscription that
 * joins them. cleanExistingSubscriptions deletes them in the reverse order.
 * getEventHistoryFromHost and sortEventHistory both rebuild the shared static evtHistoryMap
 * through addEventToMap. Each then flattens the map in ascending time order. getLocalIP supplies
 * the "ems"-prefixed name that links creation and cleanup.
 */
package com.landarex.eventing;

import com.landarex.datamodel.Event;
import com.landarex.datamodel.Host;
import com.landarex.utils.CimUtil;
import com.landarex.utils.Constants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.metricshub.wbem.javax.cim.CIMArgument;
import org.metricshub.wbem.javax.cim.CIMDataType;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMObjectPath;
import org.metricshub.wbem.javax.cim.CIMProperty;
import org.metricshub.wbem.javax.cim.UnsignedInteger16;
import org.metricshub.wbem.javax.cim.UnsignedInteger32;
import org.metricshub.wbem.javax.wbem.CloseableIterator;
import org.metricshub.wbem.javax.wbem.client.WBEMClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceLayerRepository {

	private Host host;
	private WBEMClient client;
	private static final Log _logger = LogFactory
    		.getLog(ServiceLayerRepository.class);
	/**
	 * Keyed by event time, so iterating values() yields ascending time order. The map is static
	 * and therefore shared by every instance. getEventHistoryFromHost and sortEventHistory each
	 * clear it first, so one call discards whatever another call built.
	 */
	public static Map<Date, ArrayList> evtHistoryMap = new TreeMap<Date, ArrayList>();
	
	
	/**
	 * Must be called before any other instance method. Without it, client and host are null and
	 * every WBEM call fails.
	 */
	public void initialize(Host hostObj, WBEMClient client) {
		this.host = hostObj;
		this.client = client;
	}
	
	/**
	 * The order of the three creations is required, since the subscription references the object
	 * paths returned for the filter and the destination. Any exception is only logged. Instances
	 * created before the failure are left on the host.
	 */
	public void subscribeForIndications(){
		try{
		    CIMObjectPath cFilterPath = client.createInstance(makeFilter(
		    		Constants.INDICATION_NAMESPACE, Constants.QUERY
		            ));
		    // The destination URL is built from the alert protocol, this machine's address from
		    // getLocalIP and the listener port, with an empty file part.
		    URL hostUrl = new URL(Constants.ALERT_PROTOCOL, getLocalIP(), EventListener.Listener_Port, "");
		    CIMObjectPath cDestinationPath = client.createInstance(makeListenerDestination(
		    		Constants.INDICATION_NAMESPACE, hostUrl.toString()
		            ));
		    client.createInstance(makeSubscription(Constants.INDICATION_NAMESPACE, cDestinationPath, cFilterPath));
		
		}catch(Exception e){
			_logger.error("Exception in subscribeForIndications : "+ e.getMessage());
		}
	}
	
	/**
	 * Only objects named "ems" plus the local IP are deleted, which is the name this class gives
	 * its filter and destination; a subscription goes by the name of its Handler. Subscriptions
	 * go first because they refer to the destination and filter. The first exception stops all
	 * later deletions.
	 */
	public void cleanExistingSubscriptions() {
	    try {
	        // clean existing IndicationSubscription
	        CloseableIterator<CIMObjectPath> iterator = client
	                .enumerateInstanceNames(new CIMObjectPath(host.getPath(),host.getUrl(), host.getPort(), Constants.INDICATION_NAMESPACE,
	                        "CIM_IndicationSubscription", null));
	        while (iterator.hasNext()) {
	            CIMObjectPath objPath = iterator.next();
	            // Handler is a reference to the destination, so the destination's Name key is read
	            // from that nested object path.
	            if(("ems"+getLocalIP()).equals(((CIMObjectPath) objPath.getKeyValue("Handler")).getKeyValue("Name")))
	            	client.deleteInstance(objPath);
	        }

	        // clean existing ListenerDestination
	        CloseableIterator<CIMObjectPath> iterator1 = client
	                .enumerateInstanceNames(new CIMObjectPath(host.getPath(),host.getUrl(), host.getPort(), Constants.INDICATION_NAMESPACE,
	                        "CIM_ListenerDestinationCIMXML", null));
	        while (iterator1.hasNext()) {
	            CIMObjectPath objPath = iterator1.next();
	            if(("ems"+getLocalIP()).equals(objPath.getKeyValue("Name")))
	            	client.deleteInstance(objPath);
	        }

	        // clean existing Filter
	        CloseableIterator<CIMObjectPath> iterator2 = client
	                .enumerateInstanceNames(new CIMObjectPath(host.getPath(),host.getUrl(), host.getPort(), Constants.INDICATION_NAMESPACE,
	                        "CIM_IndicationFilter", null));
	        while (iterator2.hasNext()) {
	            CIMObjectPath objPath = iterator2.next();
	            if(("ems"+getLocalIP()).equals(objPath.getKeyValue("Name")))
	            	client.deleteInstance(objPath);
	        }

	    } catch (Exception e) {
	    	_logger.error("Exception in cleanExistingSubscriptions on Host : "+ host.getUrl() + " : "+ e.getMessage());
	    }
	}
	
	 /**
	  * The Name "ems" plus the local IP is the value cleanExistingSubscriptions matches. The path
	  * carries no host, so the client fills in its own target.
	  */
	 private CIMInstance makeListenerDestination(String pNamespace, String pURL) throws Exception {
		    // Construct the listener destination CIM instance for CIM-XML indications
		    // and set the properties
		    CIMProperty<String> name = new CIMProperty("Name",
		    CIMDataType.STRING_T, "ems"+ getLocalIP());
		    CIMProperty<String> creationClassName = new CIMProperty("CreationClassName",
		    CIMDataType.STRING_T, "CIM_ListenerDestinationCIMXML");
		    CIMProperty<String> destination = new CIMProperty("Destination",
		    CIMDataType.STRING_T, pURL);
		    CIMProperty<String> systemName = new CIMProperty("SystemName",
		    CIMDataType.STRING_T, getLocalIP());
		    CIMProperty<?>[] properties = { systemName, name, creationClassName, destination};
		    CIMObjectPath path = new CIMObjectPath(null, null, null, pNamespace, "CIM_ListenerDestinationCIMXML", null);
		    return new CIMInstance(path, properties);
		  }
		  
		  /**
		   * The filter instance lives in pNamespace, but its WQL query runs against the events of
		   * INTERNAL_NAMESPACE.
		   */
		  private CIMInstance makeFilter(String pNamespace, String pQuery) throws Exception {
		    // Construct the filter CIM instance and set the properties
		    CIMProperty<String> sysCreationClassName = new CIMProperty("SystemCreationClassName",
		    CIMDataType.STRING_T, Constants.COMPUTERSYSTEM);
		    CIMProperty<String> name = new CIMProperty("Name",
		    CIMDataType.STRING_T, "ems"+getLocalIP());
		    CIMProperty<String> query = new CIMProperty("Query",
		    CIMDataType.STRING_T, pQuery);
		    CIMProperty<String> queryLanguage = new CIMProperty("QueryLanguage",
		    CIMDataType.STRING_T, "WQL");
		    CIMProperty<String> sourceNameSpace = new CIMProperty("SourceNamespace",
		    CIMDataType.STRING_T, Constants.INTERNAL_NAMESPACE);
		    CIMProperty<String> systemName = new CIMProperty("SystemName",
		    CIMDataType.STRING_T, getLocalIP());
		    CIMProperty<?>[] properties = { systemName, sysCreationClassName, name, query, queryLanguage, sourceNameSpace };
		    CIMObjectPath path = new CIMObjectPath(null, null, null, pNamespace, "CIM_IndicationFilter", null);
		    return new CIMInstance(path, properties);
		  }

		  /**
		   * Handler and Filter are reference properties typed by the referenced class names,
		   * holding the paths that createInstance returned.
		   */
		  private CIMInstance makeSubscription(String pNamespace, CIMObjectPath pDestinationPath, CIMObjectPath pFilterPath) {
		    // Construct the indication subscription CIM instance and set the properties
		    CIMProperty<CIMObjectPath> handler = new CIMProperty("Handler",
		    new CIMDataType("CIM_ListenerDestinationCIMXML"), pDestinationPath);
		    CIMProperty<CIMObjectPath> filter = new CIMProperty("Filter",
		    new CIMDataType("CIM_IndicationFilter"), pFilterPath);
		    CIMProperty<?>[] properties = { handler, filter };
		    CIMObjectPath path = new CIMObjectPath(null, null, null, pNamespace, "CIM_IndicationSubscription", null);
		    return new CIMInstance(path, properties);
		  }
		  
		  /**
		   * Only computer systems whose CreationClassName contains CLASS_PREFIX count as
		   * controllers. For each controller it calls GETRECORDS on the event log instance named
		   * EVENTLOG_<controller name>. The record count and iteration direction come from
		   * constants. An exception ends the loop, but events already in the map are still
		   * returned.
		   */
		  public EventLog getEventHistoryFromHost(Host host){
			  EventLog evtLog = new EventLog();
			  ArrayList<String> ctrlList = null;
			  evtHistoryMap.clear();
			  try{
				  ctrlList = new ArrayList<String>();
			    CIMObjectPath  objPath = new CIMObjectPath(host.getPath(), host.getUrl(), host.getPort(), host.getNameSpace(),"Cim_ComputerSystem", null);
		    	CloseableIterator<CIMInstance>  iterator = CimUtil.enumerateInstances(client, objPath, false, false, false, null);
			    while (iterator.hasNext()) {
					CIMInstance instance = iterator.next();
					if(CimUtil.getProperty(instance, "CreationClassName").contains(Constants.CLASS_PREFIX)){
						ctrlList.add(CimUtil.getProperty(instance, "Name"));
					}
			    }
			    
			    // The index runs across all controllers and only advances for kept events. For
			    // example, if controller A keeps three events they get indexes 0, 1 and 2, and
			    // controller B's first kept event gets 3.
			    Integer index = 0;
			    for (int i=0; i <ctrlList.size(); i++) {
			    	String ctrlSasAdd = ctrlList.get(i);
					CIMProperty<?>[] names = new CIMProperty[1];
					names[0] = CimUtil.createCIMProperty("Name", CIMDataType.STRING_T, Constants.EVENTLOG + "_" + ctrlSasAdd, true, true, null);
					objPath = CimUtil.createObjectPath(client,host, Constants.EVENTLOG, names);
					CIMArgument<?>[] eventlogs = new CIMArgument[1];
	    			CIMArgument<?>[] inargs = new CIMArgument[3];
	    			inargs[0] = new CIMArgument(Constants.NUMBER_OF_RECORDS, CIMDataType.UINT32_T, new UnsignedInteger32(Constants.NO_OF_RECORDS));
	    			inargs[1] = new CIMArgument(Constants.ITERATION_DIRECTION, CIMDataType.UINT16_T, new UnsignedInteger16(Constants.OLDER_DIRECTION));
	    			Object cv = CimUtil.invokeMethod(client, objPath, Constants.GETRECORDS, inargs, eventlogs);
		    			// A null result skips this controller; the later ones are still queried.
		    			if(null == cv){
		    				_logger.error("getEventHistoryFromHost invoke method return null for ctrl "+ ctrlSasAdd);
		    				continue;
		    			}
	    			System.out.println("Output of Method GetAllRecords: " + cv.toString());
	    			_logger.info("Fetched events for ctrl : "+ ctrlSasAdd);
	    			// Only a return value whose string form is "0" is treated as success and has
	    			// its records read from the output argument. Any other code skips the
	    			// controller without a log entry.
	    			if (cv.toString().equals("0")) {
	    				String[] strEvtArray = (String[])eventlogs[0].getValue();
	    				for(int j=0;j<strEvtArray.length;j++){
	    					// Records below HISTORY_EVENT_FILTER in severity are dropped before
	    					// parsing.
	    					if (findEventSevirity(strEvtArray[j]) >= Constants.HISTORY_EVENT_FILTER){
	    						Event event = new Event();
	    						event.setIndex(index.toString());
	    						event.setCtrlId(ctrlSasAdd);
	    						event.setHost(host.getIp());
	    						populateEventLogObject(event, strEvtArray[j]);
	    						addEventToMap(event);
	    						index = index + 1;
	    					}
	    				}
	    				
	    			}
	    		
				}
			  } catch (Exception e){
				  _logger.error("Exception in getEventHistoryFromHost on Host : "+ host.getUrl() + " : "+ e.getMessage());
			  }
		  
		  //New creation for sorted data
	    	Collection<ArrayList> tempList = evtHistoryMap.values();
	    	Iterator itr = tempList.iterator();
	    	while(itr.hasNext()){
	    		ArrayList obj = (ArrayList) itr.next();
	    		evtLog.addAllEvent(obj);
	    	}
		       
		  return evtLog;
	  }
  
  /**
   * Skips three ';'-separated fields, then takes the fourth field's value from two characters past
   * its first ':' up to the next ';'. For example, "Seq:5;Time:t;Code:9;Severity: WARN;Locale:en"
   * reduces to "Severity: WARN;Locale:en", and the substring yields "WARN". A record with fewer
   * than four ';' makes the last substring throw. Text matching none of INFO, WARN or CRITICAL
   * counts as FATAL.
   */
  public int findEventSevirity(String evtStr){
		int serverity;
		String temp = evtStr.substring(evtStr.indexOf(";")+1);
		temp = temp.substring(temp.indexOf(";")+1);
		temp = temp.substring(temp.indexOf(";")+1);
		temp = temp.substring(temp.indexOf(":")+2, temp.indexOf(";"));
		if(temp.contains("INFO"))
			serverity = Constants.INFO;
		else if(temp.contains("WARN"))
			serverity = Constants.WARN;
		else if(temp.contains("CRITICAL"))
			serverity = Constants.CRITICAL;
		else 
			serverity = Constants.FATAL;
		
		return serverity;
	}
  
  /**
   * Fields are read by position: sequence, time, code, severity, locale and description. Time and
   * description keep everything after their first ':', so colons inside them survive. The other
   * fields take only the text between the first and second ':'. A record with fewer than six
   * fields throws ArrayIndexOutOfBoundsException.
   */
  private static void populateEventLogObject(Event evtLog, String evtStr) {
      int cnt =0;
      evtLog.setSeqNum(evtStr.split(";")[cnt++].split(":")[1]);
      String temp = evtStr.split(";")[cnt++];
      evtLog.setTime(temp.substring(temp.indexOf(":")+1));
      evtLog.setCode(evtStr.split(";")[cnt++].split(":")[1]);
      evtLog.setSeverity(evtStr.split(";")[cnt++].split(":")[1].trim());
      evtLog.setLocale(evtStr.split(";")[cnt++].split(":")[1]);
      String tempDesc = evtStr.split(";")[cnt++];
      evtLog.setDescription(tempDesc.substring(tempDesc.indexOf(":")+1));
  }
	
	 /**
	  * The same list object is cleared, refilled in time order and returned. Events that
	  * addEventToMap rejects disappear from it.
	  */
	 public ArrayList<Event> sortEventHistory(ArrayList<Event> eventList){
	    	evtHistoryMap.clear();
	    	
	    	//Create sorted map on time basis
	    	for(int i=0; i<eventList.size();i++){
	    		addEventToMap(eventList.get(i));
	    	}
	    	eventList.clear();
	    	
	    	//populate sorted data in eventList
	    	Collection<ArrayList> tempList = evtHistoryMap.values();
	    	Iterator itr = tempList.iterator();
	    	while(itr.hasNext()){
	    		ArrayList obj = (ArrayList) itr.next();
	    		eventList.addAll(obj);
	    	}
		       
		  return eventList;
	    }

	   
	    /**
	     * Events with an equal Date land in one list in arrival order. put stores the same list
	     * again, which is harmless.
	     */
	    public void addEventToMap(Event event){
			  ArrayList<Event> tempList = new ArrayList<Event>();
		    	try{
			    	Date date = new Date(event.m_time);
			    	if(evtHistoryMap.containsKey(date)){
			    		tempList = evtHistoryMap.get(date);
			    	}
			    	tempList.add(event);
			    	evtHistoryMap.put(date, tempList);
		    	}catch(Exception e){
		    		// events whose time cannot be parsed are skipped
		    	}
	    }
	    
	    /**
	     * Returns the first address, IPv4 or IPv6, that is neither loopback nor link-local, in the
	     * order the interfaces are enumerated. It returns an empty string if there is none. The
	     * cleanup finds earlier registrations only while this returns the same address as when
	     * they were created.
	     */
	    public static String getLocalIP() throws IOException {
	        Enumeration<NetworkInterface> nets = NetworkInterface
	                .getNetworkInterfaces();
	        for (NetworkInterface netint : Collections.list(nets)) {
	            Enumeration<InetAddress> inetAddresses = netint
	                    .getInetAddresses();
	            for (InetAddress inetAddress : Collections.list(inetAddresses)) {
	                _logger.info("InetAddress : " + inetAddress);
	                if (!inetAddress.isLoopbackAddress()
	                        && !inetAddress.isLinkLocalAddress()) {
	                    return inetAddress.getHostAddress();
	                }

	            }
	        }
	        return "";
	    }

}
