/*
 * Holds the connection details of one CIM-XML endpoint as plain strings. The constructor fills all
 * six fields and the setters replace them one at a time. getPath joins protocol, address and port
 * into a base address.
 */
package com.landarex.datamodel;

public class Host {
	public String cimXmlProtocol;
	public String hostIP;
	public String port;
	public String userName;
	public String password;
	public String nameSpace;

	public Host(String cimXmlProtocol, String iPAdd, String portAdd, String userName, String passWord,
			String nameSpace) {
		super();
		this.cimXmlProtocol = cimXmlProtocol;
		this.hostIP = iPAdd;
		this.port = portAdd;
		this.userName = userName;
		this.password = passWord;
		this.nameSpace = nameSpace;
	}

	public String getCimXmlProtocol() {
		return cimXmlProtocol;
	}

	public void setCimXmlProtocol(String cimXmlProtocol) {
		this.cimXmlProtocol = cimXmlProtocol;
	}

	public String getIp() {
		return hostIP;
	}

	public void setIp(String ipAdd) {
		this.hostIP = ipAdd;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String portAdd) {
		this.port = portAdd;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String passWord) {
		this.password = passWord;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	/**
	 * Returns the same hostIP field as getIp; no scheme or port is added.
	 */
	public String getUrl() {
		return this.hostIP;
	}

	public String getPath() {
		return this.cimXmlProtocol + "://" + this.getUrl() + ":" + this.port;
	}

}
