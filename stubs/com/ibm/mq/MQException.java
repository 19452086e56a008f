/*
 * Stand-in for IBM MQ's MQException (no queue manager can run here).
 */
package com.ibm.mq;

public class MQException extends Exception {
	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source) {
		super("Completion code " + completionCode + ", reason " + reasonCode + " (" + source + ")");
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}
}
