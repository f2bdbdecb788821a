/*
 * Checks that GlobalServiceImpl reports its settings as taken once it is given a Server built from
 * three strings.
 */
package com.vmware.samples.globalview;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GlobalServiceImplTest {

	@Test
	public void takesTheCallersSettings() {
		GlobalService service = new GlobalServiceImpl();
		service.setSettings(new Server(new String[] { "host", "user", "interval" }));
		assertTrue(service.getSettings());
	}
}
