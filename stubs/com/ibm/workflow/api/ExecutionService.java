/*
 * Stand-in for the MQ Workflow API's ExecutionService (no workflow server can run here):
 * process instances are the rows of FMC.PROCESS_INST in the database that IDBConstant names.
 */
package com.ibm.workflow.api;

import ca.quavivex.reporting.IDBConstant;
import com.ibm.workflow.api.ServicePackage.AbsenceIndicator;
import com.ibm.workflow.api.ServicePackage.SessionMode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExecutionService {
	private static final Pattern NAME_FILTER = Pattern.compile("\\s*NAME\\s*=\\s*'((?:[^']|'')*)'\\s*");
	private String user;

	static Connection connect() throws SQLException {
		return DriverManager.getConnection(IDBConstant.DB_URL, IDBConstant.DB_UID, IDBConstant.DB_PASSWORD);
	}

	public void logon2(String userID, String password, SessionMode sessionMode, AbsenceIndicator absence) throws FmcException {
		// The password is not checked here, whereas the workflow API's logon2 authenticates
		// against the server.
		user = userID;
	}

	public boolean isLoggedOn() throws FmcException {
		return user != null;
	}

	public String userID() throws FmcException {
		return user;
	}

	public void refresh() throws FmcException {
	}

	/** Takes the one filter form GalQueueWorker builds: NAME ='value'. */
	public ProcessInstance[] queryProcessInstances(String filter, String sortCriteria, Integer threshold) throws FmcException {
		// sortCriteria and threshold are ignored in this stub, whereas the workflow API sorts by
		// them and caps the result count.
		Matcher m = NAME_FILTER.matcher(filter);
		if (!m.matches())
			throw new FmcException("Filter not supported: " + filter);
		ArrayList<ProcessInstance> found = new ArrayList<>();
		try (Connection con = connect();
				PreparedStatement stmt = con.prepareStatement("SELECT NAME FROM FMC.PROCESS_INST WHERE NAME = ?")) {
			stmt.setString(1, m.group(1).replace("''", "'"));
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
				found.add(new ProcessInstance(rs.getString(1)));
		} catch (SQLException ex) {
			throw new FmcException(ex.getMessage());
		}
		return found.toArray(new ProcessInstance[0]);
	}
}
