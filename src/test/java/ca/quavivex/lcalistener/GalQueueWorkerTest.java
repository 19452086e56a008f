/*
 * Tests GalQueueWorker end to end: queues are folders under mqDir/QM1, and messages are files in
 * them. Each test seeds the database and writes request files into IN, calls run() once, then
 * reads the files left in OUT and ERR. A reply to request file "x" is named "x.reply-1", which is
 * how reply() finds it. loadSchema runs once per class and removes rows with "t-" keys left from
 * earlier runs, so the inserts do not collide on a rerun.
 */
package ca.quavivex.lcalistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ca.quavivex.TestDatabase;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class GalQueueWorkerTest {

	@TempDir
	Path mqDir;
	GalQueueWorker worker;

	@BeforeAll
	static void loadSchema() throws Exception {
		TestDatabase.loadSchema();
		for (String table : new String[] {"portal.GWFPreReqIO", "portal.GWFIOController"})
			TestDatabase.update("DELETE FROM " + table + " WHERE objectUUID LIKE ?", "t-obj-%");
		TestDatabase.update("DELETE FROM FMC.AUDIT_TRAIL WHERE PROCESS_ID LIKE ?", "t-ctl-%");
	}

	@BeforeEach
	void startWorker() throws Exception {
		// Each test gets new queue folders under its own temp dir, so no file from one test is
		// seen by another.
		System.setProperty("mq.dir", mqDir.toString());
		worker = new GalQueueWorker("IN", "OUT", "ERR", "QM1");
	}

	@Test
	void whereUsedRequestsAreAnsweredOnTheOutputQueue() throws Exception {
		// t-obj-1 is used by t-proc-a and t-proc-b and controlled by t-ctl-done, and t-obj-2 is
		// controlled by t-ctl-open. t-obj-3 has no rows.
		TestDatabase.update("INSERT INTO portal.GWFPreReqIO VALUES (?, ?), (?, ?)", "t-proc-a", "t-obj-1", "t-proc-b", "t-obj-1");
		TestDatabase.update("INSERT INTO portal.GWFIOController VALUES (?, ?), (?, ?)", "t-ctl-done", "t-obj-1", "t-ctl-open", "t-obj-2");
		// The test expects StatusChangeFlag True for the controller with audit value 21004 and
		// False for the one with 21000.
		TestDatabase.update("INSERT INTO FMC.AUDIT_TRAIL VALUES (?, ?), (?, ?)", 21004, "t-ctl-done", 21000, "t-ctl-open");
		for (int i = 1; i <= 3; i++)
			put("IN", "req" + i, whereUsedRequest("<UUID>t-obj-" + i + "</UUID>"));

		worker.run();

		Document finished = reply("OUT", "req1");
		// Compared as sets, since the order of ProcInstID elements is not asserted.
		assertEquals(Set.of("t-proc-a", "t-proc-b"), new HashSet<>(texts(finished, "ProcInstID")));
		assertEquals(List.of("t-ctl-done"), texts(finished, "ProcessInstanceControlling"));
		assertEquals(List.of("True"), texts(finished, "StatusChangeFlag"));
		Document open = reply("OUT", "req2");
		assertEquals(List.of(), texts(open, "ProcInstID"));
		assertEquals(List.of("t-ctl-open"), texts(open, "ProcessInstanceControlling"));
		assertEquals(List.of("False"), texts(open, "StatusChangeFlag"));
		Document none = reply("OUT", "req3");
		// With no controller there is still exactly one ProcessInstanceControlling element, but it
		// is empty, and texts() drops empty elements, so the next line sees none.
		assertEquals(1, none.getElementsByTagName("ProcessInstanceControlling").getLength());
		assertEquals(List.of(), texts(none, "ProcessInstanceControlling"));
		assertEquals(List.of("True"), texts(none, "StatusChangeFlag"));
		assertEquals(List.of(), files("ERR"));
	}

	@Test
	void bypassMessageTerminatesAndDeletesTheProcessInstance() throws Exception {
		// Removes any leftover row first, so the count below tests only this run.
		TestDatabase.update("DELETE FROM FMC.PROCESS_INST WHERE NAME = ?", "t-p-1");
		TestDatabase.update("INSERT INTO FMC.PROCESS_INST (NAME) VALUES (?)", "t-p-1");
		put("IN", "bypass", "<EPMTaskByPassMessage><ProcessInstanceUUID>t-p-1</ProcessInstanceUUID></EPMTaskByPassMessage>");

		worker.run();

		// A bypass removes the row and puts no reply on OUT or ERR.
		assertEquals(0, TestDatabase.count("SELECT COUNT(*) FROM FMC.PROCESS_INST WHERE NAME = ?", "t-p-1"));
		assertEquals(List.of(), files("OUT"));
		assertEquals(List.of(), files("ERR"));
	}

	@Test
	void unreadableRequestGoesToTheErrorQueueAndEmptyOneIsSkipped() throws Exception {
		// "bad" has an empty ObjectWhereUsed, and "empty" is a zero-length file. Only "bad" must
		// get an error reply, and both must be taken off IN.
		put("IN", "bad", whereUsedRequest(""));
		put("IN", "empty", "");

		worker.run();

		assertEquals(List.of("bad.reply-1"), files("ERR"));
		List<String> messageText = texts(reply("ERR", "bad"), "MessageText");
		assertEquals(1, messageText.size());
		assertFalse(messageText.get(0).isBlank());
		assertEquals(List.of(), files("OUT"));
		assertEquals(List.of(), files("IN"));
	}

	@Test
	void databaseErrorGoesToTheErrorQueue() throws Exception {
		put("IN", "req", whereUsedRequest("<UUID>t-obj-1</UUID>"));
		// Renaming the table makes the worker's query fail; the finally restores it even if run()
		// throws, so later tests still find it.
		TestDatabase.update("ALTER TABLE portal.GWFPreReqIO RENAME TO GWFPreReqIO_away");
		try {
			worker.run();
		} finally {
			TestDatabase.update("ALTER TABLE portal.GWFPreReqIO_away RENAME TO GWFPreReqIO");
		}

		assertEquals(List.of(), files("OUT"));
		assertEquals(List.of("req.reply-1"), files("ERR"));
	}

	private static String whereUsedRequest(String body) {
		return "<EPMMessage><EPMMessageHeader><ResponseRequired>Yes</ResponseRequired>"
				+ "<LCACommandName>ObjectWhereUsed</LCACommandName></EPMMessageHeader>"
				+ "<ObjectWhereUsed>" + body + "</ObjectWhereUsed></EPMMessage>";
	}

	private void put(String queue, String name, String text) throws Exception {
		// Matches the folder layout of queue manager QM1 that the worker opens.
		Path dir = Files.createDirectories(mqDir.resolve("QM1").resolve(queue));
		Files.writeString(dir.resolve(name), text);
	}

	private List<String> files(String queue) throws Exception {
		List<String> names = new ArrayList<>();
		Path dir = mqDir.resolve("QM1").resolve(queue);
		// A folder that has not been created yet, such as OUT before any reply, counts as an empty
		// queue.
		if (Files.isDirectory(dir))
			Files.list(dir).forEach(p -> names.add(p.getFileName().toString()));
		return names;
	}

	private Document reply(String queue, String request) throws Exception {
		// Reads only the first reply to that request, "<request>.reply-1".
		String xml = Files.readString(mqDir.resolve("QM1").resolve(queue).resolve(request + ".reply-1"));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static List<String> texts(Document doc, String tag) {
		List<String> texts = new ArrayList<>();
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			if (!nodes.item(i).getTextContent().isEmpty())
				texts.add(nodes.item(i).getTextContent());
		return texts;
	}
}
