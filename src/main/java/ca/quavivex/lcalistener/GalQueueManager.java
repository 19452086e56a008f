/*
 * Holds one IBM MQ queue manager connection, in qMgr, that every method shares. The expected order
 * is construct, then getArrayString fills parallel arrays from the input queue, then
 * replyStringArray puts a reply for each filled slot, then commit ends the unit of work both
 * joined under syncpoint, then disconnect. No method throws: each failure is printed and skipped.
 * If the connection fails, qMgr stays null, and each later call fails inside its own catch.
 */
package ca.quavivex.lcalistener;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;

import java.util.HexFormat;

/**
 * Wraps the IBM MQ calls of GalQueueWorker: one connection to a queue manager,
 * gets and puts under syncpoint until commit.
 */
public class GalQueueManager {

	/**
	 * Also the fallback reply-to queue manager in replyStringArray.
	 */
	String queueManagerName;
	MQQueueManager qMgr;

	public GalQueueManager(String queueManagerName) {
		this.queueManagerName = queueManagerName;
		try {
			qMgr = new MQQueueManager(queueManagerName);
		} catch (Exception ex) {
			System.out.println("Unable to connect to queue manager " + queueManagerName + " : " + ex.getMessage());
		}
	}

	/**
	 * Returns 0 both for an empty queue and when the inquiry fails.
	 */
	public long depth(String queue) {
		try {
			MQQueue q = qMgr.accessQueue(queue, CMQC.MQOO_INQUIRE);
			long depth = q.getCurrentDepth();
			q.close();
			return depth;
		} catch (Exception ex) {
			System.out.println("Unable to read the depth of " + queue + " : " + ex.getMessage());
		}
		return 0;
	}

	/**
	 * The caller sizes msgs, and the other three arrays must be at least as long. Slot i gets the
	 * i-th message, and the returned errs holds "" for each slot that succeeded.
	 */
	public String[] getArrayString(String queue, String[] msgs, byte[][] msgIds, String[] msgIdsStr, String[] msgQMs) {
		String[] errs = new String[msgs.length];
		MQQueue q = null;
		try {
			q = qMgr.accessQueue(queue, CMQC.MQOO_INPUT_AS_Q_DEF);
		} catch (Exception ex) {
			System.out.println("Unable to open " + queue + " : " + ex.getMessage());
		}
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.options = CMQC.MQGMO_SYNCPOINT;
		for (int i = 0; i < msgs.length; i++) {
			// The reset makes a failed slot read "" rather than an earlier value; msgIds[i] and
			// msgQMs[i] are not reset and keep theirs.
			msgs[i] = "";
			errs[i] = "";
			try {
				MQMessage msg = new MQMessage();
				q.get(msg, gmo);
				msgs[i] = msg.readStringOfByteLength(msg.getDataLength());
				msgIds[i] = msg.messageId;
				// Hex form is only for the log lines in replyStringArray.
				msgIdsStr[i] = HexFormat.of().formatHex(msg.messageId);
				msgQMs[i] = msg.replyToQueueManagerName;
			} catch (Exception ex) {
				errs[i] = "Unable to read a message from " + queue + " : " + ex.getMessage();
				System.out.println(errs[i]);
			}
		}
		// Runs even when the open failed, since close ignores null.
		close(q);
		return errs;
	}

	public void replyStringArray(String queue, String[] texts, byte[][] msgIds, String[] msgIdsStr, String[] msgQMs) {
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		pmo.options = CMQC.MQPMO_SYNCPOINT;
		for (int i = 0; i < texts.length; i++) {
			// A null or empty text means no reply for that slot.
			if (texts[i] == null || "".equals(texts[i])) {
				continue;
			}
			// A null or blank reply-to name such as "   " falls back to this manager, while " QM2
			// " becomes "QM2".
			String replyQM = msgQMs[i] == null || msgQMs[i].isBlank() ? queueManagerName : msgQMs[i].trim();
			MQQueue q = null;
			try {
				q = qMgr.accessQueue(queue, CMQC.MQOO_OUTPUT, replyQM, null, null);
				MQMessage msg = new MQMessage();
				msg.format = CMQC.MQFMT_STRING;
				if (msgIds[i] != null)
					msg.correlationId = msgIds[i];
				msg.writeString(texts[i]);
				q.put(msg, pmo);
				System.out.println("Reply to message " + msgIdsStr[i] + " put on " + queue);
			} catch (Exception ex) {
				System.out.println("Unable to put a reply to message " + msgIdsStr[i] + " on " + queue + " : " + ex.getMessage());
			}
			close(q);
		}
	}

	private void close(MQQueue q) {
		try {
			if (q != null)
				q.close();
		} catch (Exception ex) {
			System.out.println("Unable to close the queue : " + ex.getMessage());
		}
	}

	/**
	 * Ends the unit of work of the syncpoint gets and puts, so it must follow replyStringArray.
	 */
	public void commit() {
		try {
			qMgr.commit();
		} catch (Exception ex) {
			System.out.println("Unable to commit : " + ex.getMessage());
		}
	}

	public void disconnect() {
		try {
			qMgr.disconnect();
		} catch (Exception ex) {
			System.out.println("Unable to disconnect from " + queueManagerName + " : " + ex.getMessage());
		}
	}
}
