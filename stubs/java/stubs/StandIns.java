/*
 * Parses the data file line by line into vCenter credentials, hosts, controllers and their
 * records, skipping lines of any other kind. It then starts every server with one TLS key store,
 * which keytool creates, self-signed, when the store is missing.
 */
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-ins for what cannot be had here, from one data file (stubs/hosts.txt): the
 * vCenter stand-in (VCenterStandIn) and one ESXi CIM stand-in per host (CimHostStandIn). Their key
 * store is made with keytool when it is missing; clients trust it through
 * -Djavax.net.ssl.trustStore. Run as a program, it reads alerts from standard input, one a line:
 * <host name> <controller> <severity> <description>.
 */
public class StandIns {

	public static class Host {
		public String name;
		public String address;
		/** Records of each controller, keyed by its SAS address. */
		public final Map<String, List<String>> records = new LinkedHashMap<String, List<String>>();
	}

	public String vcenterAddress;
	public String user;
	public String password;
	public final List<Host> hosts = new ArrayList<Host>();
	public VCenterStandIn vcenter;
	public final Map<String, CimHostStandIn> cimHosts = new LinkedHashMap<String, CimHostStandIn>();

	public static StandIns start(File data, File keyStore) throws Exception {
		StandIns s = new StandIns();
		Host host = null;
		String ctrl = null;
		for (String line : Files.readAllLines(data.toPath())) {
			String[] f = line.trim().split(" ", 2);
			if (f[0].equals("vcenter")) {
				String[] v = f[1].split(" ");
				s.vcenterAddress = v[0];
				s.user = v[1];
				s.password = v[2];
			} else if (f[0].equals("host")) {
				host = new Host();
				host.name = f[1].split(" ")[0];
				host.address = f[1].split(" ")[1];
				s.hosts.add(host);
			} else if (f[0].equals("ctrl")) {
				ctrl = f[1];
				host.records.put(ctrl, new ArrayList<String>());
			} else if (f[0].equals("record")) {
				host.records.get(ctrl).add(f[1]);
			}
		}
		SSLContext ssl = sslContext(s, keyStore);
		s.vcenter = new VCenterStandIn(s, ssl);
		for (Host h : s.hosts) {
			s.cimHosts.put(h.name, new CimHostStandIn(h, ssl));
		}
		return s;
	}

	public void stop() {
		vcenter.server.stop(0);
		for (CimHostStandIn h : cimHosts.values()) {
			h.server.stop(0);
		}
	}

	private static SSLContext sslContext(StandIns s, File keyStore) throws Exception {
		if (!keyStore.exists()) {
			StringBuilder san = new StringBuilder("SAN=ip:" + s.vcenterAddress);
			for (Host h : s.hosts) {
				san.append(",ip:").append(h.address);
			}
			Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-validity", "3650",
					"-dname", "CN=stand-in", "-ext", san.toString(), "-storetype", "JKS", "-keystore", keyStore.getPath(),
					"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor() != 0) {
				throw new IOException("keytool could not make " + keyStore);
			}
		}
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static HttpsServer https(String address, int port, SSLContext ssl, HttpHandler handler) throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		StandIns s = start(new File(args[0]), new File(args[1]));
		System.out.println("vCenter stand-in at https://" + s.vcenterAddress + "/sdk; CIM stand-ins:");
		for (Host h : s.hosts) {
			System.out.println("  " + h.name + " at https://" + h.address + ":5989, controllers " + h.records.keySet());
		}
		System.out.println("Raise an alert with a line: <host name> <controller> <severity> <description>");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.trim().split(" ", 4);
			if (f.length == 4 && s.cimHosts.containsKey(f[0]) && f[2].matches("\\d+")) {
				s.cimHosts.get(f[0]).raiseAlert(f[1], Integer.parseInt(f[2]), f[3]);
			} else if (!line.isBlank()) {
				System.out.println("Not an alert; write: <host name> <controller> <severity> <description>");
			}
		}
	}
}
