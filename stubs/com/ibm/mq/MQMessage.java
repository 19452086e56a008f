/*
 * Stand-in for IBM MQ's MQMessage: a descriptor's few fields and a UTF-8 data buffer.
 */
package com.ibm.mq;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MQMessage {
	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];
	public String replyToQueueManagerName = "";
	public String format = "        ";

	byte[] data = new byte[0];
	int cursor;

	/**
	 * This stub always encodes and decodes as UTF-8, whereas IBM MQ's MQMessage uses the message's
	 * characterSet field.
	 */
	public void writeString(String str) throws IOException {
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		data = Arrays.copyOf(data, data.length + bytes.length);
		System.arraycopy(bytes, 0, data, data.length - bytes.length, bytes.length);
	}

	public String readStringOfByteLength(int numberOfBytes) throws IOException, EOFException {
		if (numberOfBytes > getDataLength())
			throw new EOFException();
		String str = new String(data, cursor, numberOfBytes, StandardCharsets.UTF_8);
		cursor += numberOfBytes;
		return str;
	}

	public int getDataLength() throws IOException {
		return data.length - cursor;
	}
}
