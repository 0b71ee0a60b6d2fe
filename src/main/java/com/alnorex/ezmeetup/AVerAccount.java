/*
 * Holds one account's connection settings as strings that are set only in the constructor: name,
 * protocol, port, user name, password, register server, proxy server and server id. Only getters
 * are exposed. equals and hashCode both depend on the account name alone.
 */
package com.alnorex.ezmeetup;

public class AVerAccount {
	
    private String ACCOUNTNAME; 
    private String PROTOCOL,PORT,USERNAME,PASSWORD,REGISTERSERVER,ProxyServer,SERVERID;    
    
    public AVerAccount(String accountname,String protocol,String port,String username,String password,String registerserver,String ProxyServer,String serverid){
    	this.ACCOUNTNAME=accountname;
    	this.PROTOCOL=protocol;
    	this.PORT=port;
    	this.USERNAME=username;
    	this.PASSWORD=password;
    	this.REGISTERSERVER=registerserver;
    	this.ProxyServer=ProxyServer;
    	this.SERVERID=serverid;
    }
    
    
    public String getACCOUNTNAME(){
    	return this.ACCOUNTNAME;    	
    }    

    public String getPROTOCOL(){
    	return this.PROTOCOL;    	
    }  
    public String getPORT(){
    	return this.PORT;     
    }  
    public String getUSERNAME(){
    	return this.USERNAME;  
    }
    public String getPASSWORD(){
    	return this.PASSWORD;  
    }  
    public String getREGISTERSERVER(){
    	return this.REGISTERSERVER;  
    }
    public String getProxyServer(){
    	return this.ProxyServer;     
    }  
    public String getSERVERID(){
    	return this.SERVERID;  
    }
    
    // Accounts are considered equal when their account names match
    @Override
	public boolean equals(Object obj){
		if(this == obj)return true;
		if(!(obj instanceof AVerAccount))return false;
		AVerAccount other = (AVerAccount) obj;		
		// Two accounts with the same name but different servers or credentials compare equal, so a
		// set or map keeps only one of them. If this account's name is null, this line throws
		// NullPointerException.
		return ACCOUNTNAME.equals(other.getACCOUNTNAME());
	}

	@Override
	public int hashCode(){
		// This hashes the same field that equals compares, so equal accounts get equal hashes. A
		// null name throws here as well.
		return ACCOUNTNAME.hashCode();
	}

}
