/*
 * Drives EventServiceImpl through login, alert monitoring and event history collection against a
 * served vCenter and two CIM hosts listed in stubs/hosts.txt. Results are checked on the servers'
 * side: the registrations each host holds and the user events vCenter received. The servers start
 * once for the class, and before each test the service logs in and the received events are
 * cleared, so each test counts only the events it caused. Clearing the logged-in sessions makes
 * the service's next call fail as unauthenticated, which the renewal tests use.
 */
package com.landarex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landarex.eventing.ServiceLayerRepository;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.metricshub.wbem.javax.cim.CIMDataType;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMObjectPath;
import org.metricshub.wbem.javax.cim.CIMProperty;

import stubs.CimHostStandIn;
import stubs.StandIns;

/**
 * The EventService jobs through EventServiceImpl, as TestServices joins it, against the vCenter
 * stand-in and two hosts' CIM stand-ins (stubs/hosts.txt).
 */
public class EventServiceTest {

	private static StandIns standIns;
	private final EventService service = new EventServiceImpl();

	@BeforeClass
	public static void startStandIns() throws Exception {
		// The trust store named by javax.net.ssl.trustStore doubles as the servers' key store, so
		// the service trusts their certificate; the store is created when missing.
		standIns = StandIns.start(new File("stubs/hosts.txt"), new File(System.getProperty("javax.net.ssl.trustStore")));
	}

	@AfterClass
	public static void stopStandIns() {
		standIns.stop();
	}

	@Before
	public void login() {
		assertTrue(service.validateCredential(standIns.vcenterAddress, standIns.user, standIns.password));
		standIns.vcenter.events.clear();
	}

	@Test
	public void validateCredentialLogsInToVCenter() {
		assertEquals(standIns.vcenterAddress, service.getCredential().getIp());
		assertEquals(standIns.user, service.getCredential().getUname());
		// A wrong password gives false rather than an exception.
		assertFalse(service.validateCredential(standIns.vcenterAddress, standIns.user, "wrong"));
	}

	@Test
	public void monitoringSubscribesEveryHostForwardsAlertsAndStops() throws Exception {
		// The second start finds the first one's subscriptions and removes them.
		assertTrue(service.enableMonitoringService(true));
		assertTrue(service.enableMonitoringService(true));
		assertTrue(service.getMonitoringStatus());
		for (CimHostStandIn host : standIns.cimHosts.values()) {
			for (String cls : new String[] { "CIM_IndicationFilter", "CIM_ListenerDestinationCIMXML", "CIM_IndicationSubscription" }) {
				List<CIMInstance> found = host.instances("root/interop", cls);
				// Each host holds exactly one instance of each class, and its path carries this
				// machine's name, so the repeated start left no duplicates.
				assertEquals(cls, 1, found.size());
				assertTrue(found.get(0).getObjectPath().toString().contains("ems" + ServiceLayerRepository.getLocalIP()));
			}
		}

		CimHostStandIn esx02 = standIns.cimHosts.get("esx-02");
		// Severity 1 is delivered and acknowledged with HTTP 200, but the later count of one shows
		// it is not posted to vCenter.
		assertTrue(esx02.raiseAlert("500605B0000281C0", 1, "Fan 2 speed normal").get(0).endsWith("HTTP 200"));
		esx02.raiseAlert("500605B0000281C0", 6, "Fan 2 failed");
		// Posting to vCenter happens apart from the alert's delivery. The loop waits up to 100 ×
		// 100 ms for the first event, then 500 ms more, so any extra event would arrive before the
		// count is checked.
		for (int i = 0; i < 100 && standIns.vcenter.events.isEmpty(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		assertEquals(1, standIns.vcenter.events.size());
		// Severity 6 is posted as CRITICAL with the alert's date, controller and description, on
		// the host that raised it.
		assertTrue(standIns.vcenter.events.get(0), standIns.vcenter.events.get(0).matches(
				"esx-02: \\[CRITICAL\\]\\[\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\w+ \\d{4}\\] - Ctrl SAS Addr: 500605B0000281C0, Description : Fan 2 failed"));

		assertTrue(service.enableMonitoringService(false));
		assertFalse(service.getMonitoringStatus());
		for (CimHostStandIn host : standIns.cimHosts.values()) {
			// Stopping deletes every registration on every host.
			assertTrue(host.interop.isEmpty());
		}
	}

	@Test
	public void monitoringStartsAndStopsOnceTheExpiredSessionIsRenewed() {
		// Expiring the session before each call forces the service to log in again, for the start
		// and for the stop.
		standIns.vcenter.loggedIn.clear();
		assertTrue(service.enableMonitoringService(true));
		assertTrue(service.getMonitoringStatus());
		standIns.vcenter.loggedIn.clear();
		assertTrue(service.enableMonitoringService(false));
		assertFalse(service.getMonitoringStatus());
	}

	@Test
	public void monitoringLeavesTheRegistrationsOfAMachineWhoseAddressExtendsThisOne() throws Exception {
		// Registrations named ems<this machine's IP>2 begin with this machine's own registration
		// name, so only an exact match on the name leaves them in place.
		CIMProperty<?>[] name = { new CIMProperty<String>("Name", CIMDataType.STRING_T, "ems" + ServiceLayerRepository.getLocalIP() + "2", true, false, null) };
		CIMObjectPath filter = new CIMObjectPath(null, null, null, "root/interop", "CIM_IndicationFilter", name);
		CIMObjectPath destination = new CIMObjectPath(null, null, null, "root/interop", "CIM_ListenerDestinationCIMXML", name);
		CIMProperty<?>[] refs = { new CIMProperty<CIMObjectPath>("Filter", new CIMDataType("CIM_IndicationFilter"), filter, true, false, null),
				new CIMProperty<CIMObjectPath>("Handler", new CIMDataType("CIM_ListenerDestinationCIMXML"), destination, true, false, null) };
		List<CIMInstance> others = Arrays.asList(new CIMInstance(filter, name), new CIMInstance(destination, name),
				new CIMInstance(new CIMObjectPath(null, null, null, "root/interop", "CIM_IndicationSubscription", refs), refs));
		CimHostStandIn esx01 = standIns.cimHosts.get("esx-01");
		esx01.interop.addAll(others);
		try {
			assertTrue(service.enableMonitoringService(true));
			assertTrue(service.enableMonitoringService(false));
			// Start and stop left the other machine's three registrations untouched and in their
			// order.
			assertEquals(others, esx01.interop);
		} finally {
			// Empties esx-01's registrations so later tests start with none there.
			esx01.interop.clear();
		}
	}

	@Test
	public void historyOfAllHostsIsPostedOldestFirstOnItsHost() {
		assertTrue(service.collectEventHistory());
		// The status reads false once collectEventHistory has returned.
		assertFalse(service.getEventHistoryCollectionStatus());
		// Records from both hosts are merged into one time order rather than listed host by host,
		// and each is posted on the host it came from.
		assertEquals(Arrays.asList(
				"esx-02: [INFO][ Tue Oct 27 02:15:30 UTC 2015] - Ctrl SAS Addr: 500605B0000281C0, Description :  Controller started",
				"esx-01: [WARN][ Tue Oct 27 03:21:45 UTC 2015] - Ctrl SAS Addr: 500605B0000272A0, Description :  Disk 3 degraded",
				"esx-01: [INFO][ Tue Oct 27 04:00:00 UTC 2015] - Ctrl SAS Addr: 500605B0000272B0, Description :  Battery learn cycle started",
				"esx-02: [WARN][ Tue Oct 27 04:30:12 UTC 2015] - Ctrl SAS Addr: 500605B0000281C0, Description :  Disk 5 degraded",
				"esx-01: [CRITICAL][ Tue Oct 27 05:10:02 UTC 2015] - Ctrl SAS Addr: 500605B0000272A0, Description :  Volume V1 offline"),
				standIns.vcenter.events);
	}

	@Test
	public void historyIsCollectedOnceTheExpiredSessionIsRenewed() {
		standIns.vcenter.loggedIn.clear();
		assertTrue(service.collectEventHistory());
		assertEquals(5, standIns.vcenter.events.size());
	}

	@Test
	public void historyGoesOnPastAControllerLogThatCannotBeRead() {
		Map<String, List<String>> records = standIns.hosts.get(0).records;
		// A null record list makes GetRecords on that controller fail; put returns the old list,
		// so the finally block can restore it before the count is checked.
		List<String> battery = records.put("500605B0000272B0", null);
		try {
			assertTrue(service.collectEventHistory());
		} finally {
			records.put("500605B0000272B0", battery);
		}
		// The unreadable controller held one of the five records, and the other four still arrive.
		assertEquals(4, standIns.vcenter.events.size());
	}
}
