/*
 * Stand-in for IBM MQ's MQQueue: a folder, each message a file in it. A get takes the oldest
 * file and gives its name as message id; a put writes a new file, named after the correlation
 * id (the request file's name) where there is one, and never overwrites a file.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

public class MQQueue {
	File dir;

	MQQueue(File dir) {
		this.dir = dir;
	}

	File[] messageFiles() {
		File[] files = dir.listFiles(File::isFile);
		return files == null ? new File[0] : files;
	}

	public int getCurrentDepth() throws MQException {
		return messageFiles().length;
	}

	public void get(MQMessage message, MQGetMessageOptions getMessageOptions) throws MQException {
		File oldest = Arrays.stream(messageFiles())
				.min(Comparator.comparingLong(File::lastModified).thenComparing(File::getName))
				.orElseThrow(() -> new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NO_MSG_AVAILABLE, dir));
		try {
			byte[] text = Files.readAllBytes(oldest.toPath());
			Files.delete(oldest.toPath());
			message.messageId = oldest.getName().getBytes(StandardCharsets.UTF_8);
			message.data = text;
			message.cursor = 0;
		} catch (IOException ex) {
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_RESOURCE_PROBLEM, ex.getMessage());
		}
	}

	public void put(MQMessage message, MQPutMessageOptions putMessageOptions) throws MQException {
		String prefix = "msg";
		if (message.correlationId != null && !Arrays.equals(message.correlationId, new byte[message.correlationId.length]))
			prefix = new String(message.correlationId, StandardCharsets.UTF_8) + ".reply";
		for (int n = 1; ; n++) {
			Path file = new File(dir, prefix + "-" + n).toPath();
			try {
				Files.write(Files.createFile(file), message.data);
				return;
			} catch (FileAlreadyExistsException ex) {
				continue;
			} catch (IOException ex) {
				throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_RESOURCE_PROBLEM, ex.getMessage());
			}
		}
	}

	public void close() throws MQException {
	}
}
