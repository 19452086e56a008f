/*
 * Stand-in for the IBM MQ constants: only those that GalQueueManager and this stand-in use.
 */
package com.ibm.mq.constants;

public interface CMQC {
	int MQOO_INPUT_AS_Q_DEF = 1;
	int MQOO_OUTPUT = 16;
	int MQOO_INQUIRE = 32;
	int MQGMO_SYNCPOINT = 2;
	int MQPMO_SYNCPOINT = 2;
	String MQFMT_STRING = "MQSTR   ";
	int MQCC_FAILED = 2;
	int MQRC_NO_MSG_AVAILABLE = 2033;
	int MQRC_RESOURCE_PROBLEM = 2102;
}
