/*
 * Stand-in for the MQ Workflow API's ProcessInstance (no workflow server can run here):
 * one row of FMC.PROCESS_INST.
 */
package com.ibm.workflow.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ProcessInstance {
	private String name;

	ProcessInstance(String name) {
		this.name = name;
	}

	public String name() throws FmcException {
		return name;
	}

	public void terminate() throws FmcException {
		// Marks the row Terminated in any state, whereas the workflow API reports an error for an
		// instance in the wrong state.
		update("UPDATE FMC.PROCESS_INST SET STATE = 'Terminated' WHERE NAME = ?");
	}

	public void delete() throws FmcException {
		update("DELETE FROM FMC.PROCESS_INST WHERE NAME = ?");
	}

	private void update(String sql) throws FmcException {
		try (Connection con = ExecutionService.connect(); PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, name);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			throw new FmcException(ex.getMessage());
		}
	}
}
