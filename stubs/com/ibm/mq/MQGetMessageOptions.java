/*
 * Stand-in for IBM MQ's MQGetMessageOptions: the folder queues take gets at once, whatever the options.
 */
package com.ibm.mq;

public class MQGetMessageOptions {
	public int options;
}
