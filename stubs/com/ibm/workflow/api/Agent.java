/*
 * Stand-in for the MQ Workflow API's Agent: no server is located; locate hands out an
 * ExecutionService that keeps process instances in the database that IDBConstant names.
 */
package com.ibm.workflow.api;

import java.util.Properties;

public class Agent {

	public void setContext(String[] args, Properties properties) {
	}

	public void setLocator(int locator) {
	}

	public void setName(String name) {
	}

	public ExecutionService locate(String system, String systemGroup) throws FmcException {
		return new ExecutionService();
	}
}
