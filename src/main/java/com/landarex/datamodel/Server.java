package com.landarex.datamodel;

import com.vmware.vim25.mo.HostSystem;

import java.util.HashMap;
import java.util.Map;

public class Server {
	/**
	 * Hosts found through vCenter, keyed by the host of their CIM ticket.
	 */
	public static Map<String, HostSystem> hostMap = new HashMap<String, HostSystem>();

	public String ip;
	public String uname;
	public String pwd;

	public Server(String ip, String uname, String pwd) {
		this.ip = ip;
		this.uname = uname;
		this.pwd = pwd;
	}

	public String getIp() {
		return ip;
	}

	public String getUname() {
		return uname;
	}

	public String getPwd() {
		return pwd;
	}
}
