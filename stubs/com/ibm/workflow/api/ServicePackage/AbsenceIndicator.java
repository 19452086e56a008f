/*
 * Stand-in for the MQ Workflow API's absence indicator (no workflow server can run here).
 */
package com.ibm.workflow.api.ServicePackage;

public enum AbsenceIndicator {
	LEAVE
}
