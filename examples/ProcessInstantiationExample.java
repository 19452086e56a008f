/*
 * Command-line demo of EPMPIRequestParser. It parses the request file into a DOM, reads its
 * related objects and builds the process-instantiation message from it, then prints each
 * relation's name, portal UID and type, followed by the message. If a second file is given, it is
 * parsed the same way as a response, and the process instance's OID, state and name are printed.
 */
import ca.quavivex.epm.relation.wrappers.GalRelationObject;
import ca.quavivex.mq.lcaepmcomm.EPMPIRequestParser;

import java.io.FileReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads a process-instantiation request and, if given, the workflow engine's response.
 * Usage: ProcessInstantiationExample request.xml [response.xml]
 */
public class ProcessInstantiationExample {

	public static void main(String[] args) throws Exception {
		// args[0] is required: with no arguments this line throws ArrayIndexOutOfBoundsException
		// before anything is printed.
		Document request = EPMPIRequestParser.getDocumentFromMessage(new InputSource(new FileReader(args[0])));
		GalRelationObject[] relations = EPMPIRequestParser.getRelatedObjectsFromDocument(request);
		// The relations and the message are both obtained before any printing, so an exception
		// from either ends the run with no output.
		String message = EPMPIRequestParser.getMQWFPIMessagefromDocument(request);
		System.out.println("\n== Relations");
		for (GalRelationObject relation : relations)
			System.out.println(relation.getRelationName() + " " + relation.getObjectPortalUID() + " " + relation.getObjectType());
		System.out.println("\n== Process instantiation message\n" + message);
		if (args.length > 1) {
			Document response = EPMPIRequestParser.getDocumentFromMessage(new InputSource(new FileReader(args[1])));
			System.out.println("== Response");
			System.out.println("OID " + EPMPIRequestParser.getProcessInstanceOIDFromResponseMessage(response));
			System.out.println("State " + EPMPIRequestParser.getProcessInstanceStateFromResponseMessage(response));
			System.out.println("Name " + EPMPIRequestParser.getProcessInstanceNameFromResponseMessage(response));
		}
	}
}
