/*
 * Runs the event service once by hand: it validates credentials, enables monitoring, collects
 * event history, waits about ten minutes, then disables monitoring, printing each result.
 * Credentials come from the vcenter.ip, vcenter.user and vcenter.password system properties, with
 * built-in defaults when they are unset.
 */
package com.landarex.utils;

import com.landarex.datamodel.Server;
import com.landarex.eventing.ServiceLayerRepository;
import com.landarex.services.EventService;
import com.landarex.services.EventServiceImpl;

import java.io.IOException;
import java.net.InetAddress;

public class TestServices {
    
    public static void main (String args[]) throws IOException {
		// The two addresses are printed joined with no separator.
		System.out.println(ServiceLayerRepository.getLocalIP() + InetAddress.getLocalHost().getHostAddress());
       
        EventService evtServ = new EventServiceImpl();
        Server ser = evtServ.getCredential();
        
        ser = new Server(System.getProperty("vcenter.ip", "10.201.42.156"), System.getProperty("vcenter.user", "administrator@vsphere.local"),
                System.getProperty("vcenter.password", "<password>"));
        
        System.out.println("Validate Credential : " + evtServ.validateCredential(ser.getIp(), ser.getUname(), ser.getPwd()));
        System.out.println("MonitoringStatus : " + evtServ.getMonitoringStatus());
        long timeStamp = System.currentTimeMillis();
        System.out.println("Return of enableMonitoringService(true) : " + evtServ.enableMonitoringService(true));
        // Measures only the enableMonitoringService call.
        System.out.println("enableMonitoringService took " + (System.currentTimeMillis() - timeStamp) + " milli seconds \n");
        System.out.println("MonitoringStatus : " + evtServ.getMonitoringStatus());
        System.out.println("EventHistoryCollectionStatus : " +evtServ.getEventHistoryCollectionStatus());
        System.out.println("Return of collectEventHistory : " + evtServ.collectEventHistory());
        System.out.println("EventHistoryCollectionStatus : " + evtServ.getEventHistoryCollectionStatus());
        
		// Each pass sleeps 20 s, and the loop breaks right after the 30th sleep, so it prints 1 to
		// 29 and waits about 600 s in all; an interrupted sleep skips the count and adds a pass.
		int i = 0;
		while (true){
			try {
				Thread.sleep (20000);
				i++;
				if (i == 30)
				{
					break;
				}
			} catch (InterruptedException e) {
				 e.printStackTrace();
			}
			System.out.println("After 20 seconds..." + i);
		}
 		System.out.println("Return of enableMonitoringService(false) : " + evtServ.enableMonitoringService(false));
    }

}
