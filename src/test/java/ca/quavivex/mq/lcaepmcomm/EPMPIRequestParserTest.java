/*
 * Tests EPMPIRequestParser on examples/request.xml and examples/response.xml, opened by paths
 * relative to the working directory, so the tests must run from the project root. Relation reading
 * and response reading need only the files. Message building also needs the test database, because
 * it checks existing process-instance names in FMC.PROCESS_INST. The malformed-input test edits
 * the request text and expects each step to throw.
 */
package ca.quavivex.mq.lcaepmcomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.quavivex.TestDatabase;
import ca.quavivex.epm.relation.wrappers.GalRelationObject;

import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class EPMPIRequestParserTest {

	@Test
	void relationsAreReadFromTheRequest() throws Exception {
		GalRelationObject[] relations = EPMPIRequestParser.getRelatedObjectsFromDocument(read("examples/request.xml"));

		// These values come from examples/request.xml, whose third relation is the second
		// InputObject.
		assertEquals(3, relations.length);
		assertEquals("InputObject", relations[0].getRelationName());
		assertEquals("55819.37598.14984.43218", relations[0].getObjectPortalUID());
		assertEquals("TTDocument", relations[0].getObjectType());
		assertEquals("ReferenceObject", relations[1].getRelationName());
		assertEquals("TTDrawing", relations[1].getObjectType());
		assertEquals("55819.37598.14984.43219", relations[2].getObjectPortalUID());
	}

	@Test
	void processInstantiationMessageIsBuiltFromTheTemplateAndInputObjects() throws Exception {
		TestDatabase.loadSchema();
		// Deleted first and then inserted, so Claims_1 and Claims_2 exist exactly once. Whatever
		// instance name the parser picks must match no existing row, as checked below.
		TestDatabase.update("DELETE FROM FMC.PROCESS_INST WHERE NAME IN (?, ?)", "Claims_1", "Claims_2");
		TestDatabase.update("INSERT INTO FMC.PROCESS_INST (NAME) VALUES (?), (?)", "Claims_1", "Claims_2");

		String message = EPMPIRequestParser.getMQWFPIMessagefromDocument(read("examples/request.xml"));

		Document doc = EPMPIRequestParser.getDocumentFromMessage(new InputSource(new StringReader(message)));
		// The RelatedObjects block is not copied into the message, while the template's
		// ClaimsInput appears once.
		assertEquals(0, doc.getElementsByTagName("RelatedObjects").getLength());
		assertEquals(1, doc.getElementsByTagName("ClaimsInput").getLength());
		// Filled from relations 0 and 2 only, so the ReferenceObject's TTDrawing is left out. A
		// third element is present but empty, which is why texts() here keeps empty text.
		assertEquals(List.of("55819.37598.14984.43218", "55819.37598.14984.43219", ""), texts(doc, "ENOValue"));
		assertEquals(List.of("TTDocument", "TTPart", ""), texts(doc, "ENOType"));
		String name = texts(doc, "ProcInstName").get(0);
		assertNotEquals("NewClaim", name);
		assertTrue(name.startsWith("Claims"), name);
		assertEquals(0, TestDatabase.count("SELECT COUNT(*) FROM FMC.PROCESS_INST WHERE NAME = ?", name));
	}

	@Test
	void malformedRequestsRaiseErrors() throws Exception {
		String request = Files.readString(Path.of("examples/request.xml"));

		// The first 100 characters cut the document mid-way, so parsing itself throws.
		assertThrows(Exception.class, () -> parse(request.substring(0, 100)));
		// Still parses, but the relation that now lacks ObjectType makes relation reading throw.
		Document noType = parse(request.replace("<ObjectType>TTDrawing</ObjectType>", ""));
		assertThrows(Exception.class, () -> EPMPIRequestParser.getRelatedObjectsFromDocument(noType));
		// A template name that is not known makes message building throw.
		Document noTemplate = parse(request.replace(">Claims</ProcTemplName>", ">Unknown</ProcTemplName>"));
		assertThrows(Exception.class, () -> EPMPIRequestParser.getMQWFPIMessagefromDocument(noTemplate));
	}

	@Test
	void responseGivesTheProcessInstance() throws Exception {
		Document response = read("examples/response.xml");

		// Expected values are those in examples/response.xml.
		assertEquals("84a7e0120000000100000012", EPMPIRequestParser.getProcessInstanceOIDFromResponseMessage(response));
		assertEquals("Running", EPMPIRequestParser.getProcessInstanceStateFromResponseMessage(response));
		assertEquals("Claims_1", EPMPIRequestParser.getProcessInstanceNameFromResponseMessage(response));
	}

	private static Document read(String file) throws Exception {
		return EPMPIRequestParser.getDocumentFromMessage(new InputSource(new FileReader(file)));
	}

	private static Document parse(String xml) throws Exception {
		return EPMPIRequestParser.getDocumentFromMessage(new InputSource(new StringReader(xml)));
	}

	private static List<String> texts(Document doc, String tag) {
		List<String> texts = new ArrayList<>();
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			texts.add(nodes.item(i).getTextContent());
		return texts;
	}
}
