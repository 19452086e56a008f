/*
 * Stand-in for IBM MQ's MQQueueManager: a queue manager is the folder <mq.dir>/<name>
 * (mq.dir defaults to "queues"), each of its queues a folder in it, made on first access.
 * Gets and puts take effect at once, so commit and disconnect have nothing to do.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.io.File;

public class MQQueueManager {
	String name;

	public MQQueueManager(String queueManagerName) throws MQException {
		name = queueManagerName;
	}

	public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
		return accessQueue(queueName, openOptions, name, null, null);
	}

	public MQQueue accessQueue(String queueName, int openOptions, String queueManagerName,
			String dynamicQueueName, String alternateUserId) throws MQException {
		String qmName = queueManagerName == null || queueManagerName.isBlank() ? name : queueManagerName.trim();
		File dir = new File(new File(System.getProperty("mq.dir", "queues"), qmName), queueName);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_RESOURCE_PROBLEM, dir);
		return new MQQueue(dir);
	}

	public void commit() throws MQException {
	}

	public void disconnect() throws MQException {
	}
}
