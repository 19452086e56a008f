/*
 * Stand-in for IBM MQ's MQPutMessageOptions: the folder queues take puts at once, whatever the options.
 */
package com.ibm.mq;

public class MQPutMessageOptions {
	public int options;
}
