/*
 * Stand-in for the MQ Workflow API's FmcException (no workflow server can run here).
 */
package com.ibm.workflow.api;

public class FmcException extends Exception {

	public FmcException(String message) {
		super(message);
	}
}
