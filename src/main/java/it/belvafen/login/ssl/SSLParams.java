/*
 * Builds the SSL login settings once, in the constructor, from the given connection. It reads a
 * list of procedure targets from the registry under PRODUCTS/SSLLOGIN and its numbered variants,
 * then fills the project names and the certificate issuer names from two named queries.
 * isIssuerTrusted checks certificate issuer names against that issuer list. The getters return the
 * live lists themselves, so callers see and can change the same objects.
 */
package it.belvafen.login.ssl;

import it.belvafen.login.RegistroUtility;
import it.belvafen.login.util.QueryManager;

import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SSLParams {

	private List procedureList = new ArrayList(5);
	private List projects = new ArrayList(10);
	private List issuers = new ArrayList(5);
	
	private static SSLParams instance = null;
	private Connection con = null;
	private static Logger log = Logger.getLogger(SSLParams.class);
		
	private static final String SSL_REGISTRY_STRING = "PRODUCTS/SSLLOGIN";	
	
	/**
	 * The connection must be usable here, because all registry reads and queries run before the
	 * constructor returns.
	 */
	public SSLParams(Connection con) throws SQLException{
		this.con = con;
		readRegistryParams();
	}
	
	/**
	 * Adds the first column of each row of the getEmittentiCRS query to the issuer list. The
	 * statement is closed in this method's finally block.
	 */
	private void getEmittentiCRS(PreparedStatement ps, ResultSet rs) throws SQLException{
    	
    	//recuperiamo emittenti CRS
		ps = con.prepareStatement(QueryManager.getQuery("getEmittentiCRS"));
		try{
	    	rs = ps.executeQuery();
	    	while (rs.next()){
	    		getIssuers().add(rs.getString(1));
	    		log.debug("Aggiunto issuer: " + rs.getString(1));
	    	}
		}
		finally{
			ps.close();
		}
    }
	
	private void getAbilitazioni(PreparedStatement ps, ResultSet rs) throws SQLException{
    	
		ps = con.prepareStatement(QueryManager.getQuery("getAbilitazioni"));
		try{
	    	rs = ps.executeQuery();
	    	while (rs.next()){
	    		// Rows whose first column is "(Predefinito)", in any letter case, are skipped.
	    		// Every other row adds its second column as a project.
	    		if (! rs.getString(1).equalsIgnoreCase("(Predefinito)"))
	    			getProjects().add(rs.getString(2));
	    	}
		}
		finally{
			ps.close();
		}
    }
	
	private void readRegistryParams() throws SQLException{
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	String registryString;
    	try{
	    	//leggiamo registry 
	    	RegistroUtility registro = new RegistroUtility(con);
	    	// The unsuffixed key is always read and added, even when its values come back null.
	    	getProcedureList().add(new SSLProcedure(registro.leggiStringa(SSL_REGISTRY_STRING,"dataSource"), registro.leggiStringa(SSL_REGISTRY_STRING,"procedureName"))); 
	    	// Tries PRODUCTS/SSLLOGIN0 through PRODUCTS/SSLLOGIN9 and stops at the first key whose
	    	// dataSource is null. That gives at most 11 procedures in total.
	    	for (int i=0; i < 10; i++){
	    		registryString = new StringBuffer(SSL_REGISTRY_STRING).append(i).toString();
	    		if (registro.leggiStringa(registryString,"dataSource") == null)
	    			break;
	    		getProcedureList().add(new SSLProcedure(registro.leggiStringa(registryString,"dataSource"), registro.leggiStringa(registryString,"procedureName")));
	    	}
	    	// Runs after the registry reads, so procedures load first, then projects, then
	    	// issuers.
	    	getAbilitazioni(ps, rs);
	    	getEmittentiCRS(ps, rs);
	    	
    	 }
         finally{
         	if (rs != null) rs.close();
         	if (ps != null) ps.close();
         }
    	
    }
	
	public List getProjects() {
		return projects;
	}
	
	public List getIssuers() {
		return issuers;
	}
	
	/**
	 * Verifica se almeno uno dei certificati e' rilasciato da un emittente
	 * presente nella lista degli emittenti.
	 * @param certs
	 * @return vero se l'emittente di almeno un certificato e' nella lista, falso altrimenti
	 * @throws SQLException 
	 */
	public boolean isIssuerTrusted(X509Certificate[] certs) throws SQLException{
		boolean trusted = false;
		// Every certificate is examined, with no early exit, so each issuer is logged. The result
		// is true if any issuer name exactly equals a listed issuer. An empty array returns false.
		for (int i = 0; i < certs.length; i++){
			log.debug("In esame: " + certs[i].getIssuerDN().getName());
    		if (issuers.contains(certs[i].getIssuerDN().getName())){
    			log.debug("Trovato issuer: " + certs[i].getIssuerDN().getName());
    			trusted = true;
    		}else{
    			log.debug("Issuer " + certs[i].getIssuerDN().getName() + " non fidato ");
    		}
		}
		return trusted;
	}

	public List getProcedureList() {
		return procedureList;
	}	
}
