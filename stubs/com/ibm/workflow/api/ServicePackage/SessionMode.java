/*
 * Stand-in for the MQ Workflow API's session mode (no workflow server can run here).
 */
package com.ibm.workflow.api.ServicePackage;

public enum SessionMode {
	PRESENT_HERE
}
