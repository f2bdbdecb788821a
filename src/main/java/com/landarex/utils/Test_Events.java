/*
 * Subscribes one host for indications using a plain user name and password instead of a session
 * ticket, then starts an event listener and keeps the process running without end. Host address
 * and login come from the host.ip, host.user and host.password system properties, with defaults.
 */
package com.landarex.utils;

import com.landarex.datamodel.Host;
import com.landarex.eventing.EventListener;
import com.landarex.eventing.ServiceLayerRepository;

import java.net.URL;

import org.metricshub.wbem.javax.wbem.client.WBEMClient;

public class Test_Events {
    private static ServiceLayerRepository servRepository = new ServiceLayerRepository();
    /**
     * Built once when the class initializes, so the system properties must be set before then.
     */
    private static Host host = new Host(Constants.CIM_PROTOCOL, System.getProperty("host.ip", "10.201.43.141"), Constants.CIM_PROTOCOL_PORT,
            System.getProperty("host.user", "root"), System.getProperty("host.password", "<password>"), Constants.INTERNAL_NAMESPACE);
    
    public static void main (String args[]) {
        URL cimomUrl = null;
        try {
            cimomUrl = new URL(Constants.CIM_PROTOCOL + "://" + host.getIp() + ":" + Constants.CIM_PROTOCOL_PORT);
            // If connect fails, wbemcl is null and is still passed to initialize.
            WBEMClient wbemcl = CimUtil.connect(cimomUrl, host.getUserName(), host.getPassword());
            servRepository.initialize(host, wbemcl);
            System.out.println("Listening.... ");
            // The listener picks its port first: the subscription's destination URL names it.
            EventListener t = new EventListener(null);
            try {
                // A failed cleanup or subscription is only printed; the listener still starts.
                servRepository.cleanExistingSubscriptions();
                servRepository.subscribeForIndications();
            } catch (Exception e) {
                e.printStackTrace();
            }
            t.start ();
            // Never exits on its own; only an outside stop ends the process.
            while (true){
                try {
                    Thread.sleep (20000);
                } catch (InterruptedException e) {
                     e.printStackTrace();
                }
                System.out.println("After 20 seconds...");
            }
        } catch (Exception e) {
            // Any failure before the loop is printed and ends the run.
            e.printStackTrace();
            return;
        }
    }
}
