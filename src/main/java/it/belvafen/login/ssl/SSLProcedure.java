/*
 * Pairs a JNDI data source name with a stored procedure name. execute opens a connection, calls
 * the procedure with a tax code and two VARCHAR out parameters, and logs the second parameter. It
 * then closes the statement and the connection.
 */
package it.belvafen.login.ssl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class SSLProcedure {
	private String dataSource;
	private String procedureName;
	private static Logger log = Logger.getLogger(SSLProcedure.class);
	
	public SSLProcedure(String dataSource, String procedureName){
		this.dataSource = dataSource;
		this.procedureName = procedureName;
	}
	
	public void execute(String codiceFiscale) throws Exception{
		Connection appCon = getConnection(getDataSource());
		// For procedure name P the call text is "{call P(?, ?, ?) }". Parameter 1 is the input,
		// and parameters 2 and 3 are outputs.
		CallableStatement cs = appCon.prepareCall(new StringBuffer("{call ")
			.append(getProcedureName())
			.append("(?, ?, ?) }")
			.toString());
		cs.setString(1, codiceFiscale);
		cs.registerOutParameter(2, Types.VARCHAR);
		cs.registerOutParameter(3, Types.VARCHAR);
		try {
            cs.execute();
            // Only out parameter 2 is read; parameter 3 is registered but ignored.
            String nominativo = cs.getString(2);
            log.debug(new StringBuffer("Utente inserito: ").append(nominativo).toString());
		} catch (SQLException e){
			throw e;
		} finally {
			// The nested finally closes the connection even if closing the statement throws.
			try {
				cs.close();
			} finally {
				appCon.close();
			}
		}
	}
	
	public String getDataSource() {
		return dataSource;
	}
	
	public String getProcedureName() {
		return procedureName;
	}
	
	private Connection getConnection(String connectionName) throws NamingException, SQLException {
        InitialContext ic = new InitialContext();
        // The name is resolved under java:comp/env, so "jdbc/app" resolves to
        // java:comp/env/jdbc/app.
        Context context = (Context) ic.lookup("java:comp/env");
        DataSource dataSource = (DataSource) context.lookup(connectionName);
        return dataSource.getConnection();
	}
}
