/*
 * Holds one SIP account's settings as mutable fields with plain getters and setters. isDefined
 * rewrites the fields in place: empty strings become null and, once proxy and userid are present,
 * identity, transport and register interval get defaults. Callers should therefore call isDefined
 * before reading those derived values. Echo cancellation is only stored and returned.
 */
package com.beldanix.amsip;

public class AmsipAccount {
	private String proxy;
	private String registrar;
	private String domain;
	private String identity;
	private String userid;
	private String passwd;
	private String outboundProxy;
	private String transport;
	/**
	 * Adjusted by isDefined; the int default of zero counts as unset there.
	 */
	private int registerInterval;
	private boolean echoCancellation;
	
	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public String getProxy() {
		return proxy;
	}

	public void setRegistrar(String registrar) {
		this.registrar = registrar;
	}

	public String getRegistrar() {
		return registrar;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getDomain() {
		return domain;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUserid() {
		return userid;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getIdentity() {
		return identity;
	}

	public void setOutboundProxy(String outboundProxy) {
		this.outboundProxy = outboundProxy;
	}

	public String getOutboundProxy() {
		return outboundProxy;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public String getTransport() {
		return transport;
	}

	/*
	 * Turns empty fields into null and, when proxy and userid are set,
	 * fills in a default identity, transport and register interval.
	 */
	public boolean isDefined() {
		if (domain!=null && domain.length()==0)
		{
			domain = null;
		}
		if (userid!=null && userid.length()==0)
		{
			userid = null;
		}
		if (passwd!=null && passwd.length()==0)
		{
			passwd = null;
		}
		if (identity!=null && identity.length()==0)
		{
			identity = null;
		}
		if (outboundProxy!=null && outboundProxy.length()==0)
		{
			outboundProxy = null;
		}
		if (transport!=null && transport.length()==0)
		{
			transport = null;
		}
		if (proxy!=null && proxy.length()==0)
		{
			proxy = null;
		}
		if (registrar!=null && registrar.length()==0)
		{
			registrar = null;
		}

		// Returns before any default is applied, so a rejected account keeps a null identity and
		// its unchanged transport and interval.
		if (proxy == null ||  proxy.length()==0 || userid == null || userid.length() == 0)
		{
			return false;
		}
		
		if (identity == null || identity.length() == 0)
		{
			if (registrar!=null)
				identity = "<sip:"+ userid +"@"+registrar+">";
			else
				identity = "<sip:"+ userid +"@"+proxy+">";
		}
		if (transport == null)
		{
			transport = "udp";		
		}
		else if (transport.compareToIgnoreCase("udp") != 0
			&& transport.compareToIgnoreCase("tcp") != 0
			&& transport.compareToIgnoreCase("tls") != 0)
		{
			transport = "udp";		
		}

		// Zero or negative becomes 900, and positive values under 60 are raised to 60, e.g. 30
		// becomes 60, while 900 passes both checks unchanged.
		if (registerInterval <= 0)
			registerInterval = 900;
		if (registerInterval < 60)
			registerInterval = 60;

		return true;
	}

	public void setRegisterInterval(int registerInterval) {
		this.registerInterval = registerInterval;
	}

	public int getRegisterInterval() {
		return registerInterval;
	}
	

	public void setEchoCancellation(boolean echoCancellation) {
		this.echoCancellation = echoCancellation;
	}

	public boolean isEchoCancellation() {
		return echoCancellation;
	}
	
}
