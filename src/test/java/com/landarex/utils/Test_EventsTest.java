/*
 * Runs Test_Events.main on a daemon thread, with host.ip set to the first host's address, then
 * raises alerts until the program's listener acknowledges one. It checks that the alert went only
 * to this machine's first listener port and that exactly one subscription exists.
 */
package com.landarex.utils;

import static org.junit.Assert.assertEquals;

import com.landarex.eventing.ServiceLayerRepository;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubs.CimHostStandIn;
import stubs.StandIns;

/**
 * Test_Events run as the program it is, against the first host's CIM stand-in.
 */
public class Test_EventsTest {

	@Test
	public void subscribesTheHostAndListensForItsAlerts() throws Exception {
		StandIns standIns = StandIns.start(new File("stubs/hosts.txt"), new File(System.getProperty("javax.net.ssl.trustStore")));
		System.setProperty("host.ip", standIns.hosts.get(0).address);
		Thread program = new Thread(() -> Test_Events.main(new String[0]));
		program.setDaemon(true);
		program.start();

		CimHostStandIn esx01 = standIns.cimHosts.get("esx-01");
		List<String> answers = null;
		// The loop retries every 200 ms, up to 50 times, because the program subscribes and starts
		// listening some time after it is started.
		for (int i = 0; i < 50 && (answers == null || !answers.get(0).endsWith("HTTP 200")); i++) {
			Thread.sleep(200);
			answers = esx01.raiseAlert("500605B0000272A0", 6, "Disk 3 failed");
		}
		assertEquals(Arrays.asList("esx-01: alert sent to http://" + ServiceLayerRepository.getLocalIP() + ":"
				+ Constants.LISTENER_PORT[0] + ", answer HTTP 200"), answers);
		assertEquals(1, esx01.instances("root/interop", "CIM_IndicationSubscription").size());
	}
}
